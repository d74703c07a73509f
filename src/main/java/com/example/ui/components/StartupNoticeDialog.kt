/*
 * A one-button AlertDialog whose confirm button and outside tap both call onDismiss. It does not
 * track whether it was shown before, so the caller decides when to show it.
 */
package com.example.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Shown on the first start: what the app offers beyond the web page.
 */
@Composable
fun StartupNoticeDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Добро пожаловать") },
        text = {
            Text(
                "Страницы сайта можно сохранять для просмотра без сети, а уведомления сайта " +
                    "приходят как системные. Всё это — в верхней панели."
            )
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Понятно") } }
    )
}

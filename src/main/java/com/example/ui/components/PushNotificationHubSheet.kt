/*
 * The only state held here is the form's four text fields. They are kept with remember, so they
 * survive recomposition but reset when the sheet leaves composition. Permission, token, switches
 * and history all come from the caller. The send buttons pass the current field values up, and the
 * delay text is parsed to a whole number of seconds before it reaches onSendDelayed. History rows
 * are clickable as a whole, and each has its own delete button.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.PushNotificationRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Notification settings, a form that sends one now or later, and the history, newest first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PushNotificationHubSheet(
    isPermissionGranted: Boolean,
    pushToken: String,
    isSoundEnabled: Boolean,
    isVibrationEnabled: Boolean,
    notifications: List<PushNotificationRecord>,
    onRequestPermissionClick: () -> Unit,
    onToggleSound: (Boolean) -> Unit,
    onToggleVibration: (Boolean) -> Unit,
    onSendOfflineTest: (String, String, String) -> Unit,
    onSendDelayed: (String, String, Int, String) -> Unit,
    onClickNotification: (PushNotificationRecord) -> Unit,
    onMarkAllRead: () -> Unit,
    onDeleteNotification: (Long) -> Unit,
    onClearAll: () -> Unit,
    onClose: () -> Unit
) {
    // The prefilled values are sent as they are if the user does not edit them. The link field
    // starts empty.
    var title by remember { mutableStateOf("Тестовое уведомление") }
    var body by remember { mutableStateOf("Привет с сайта!") }
    var link by remember { mutableStateOf("") }
    var delay by remember { mutableStateOf("5") }
    // Non-numeric input falls back to 5: "abc" or "" gives 5, and "12" gives 12. Negative text
    // such as "-3" parses to -3 and is passed on as it is.
    val delaySeconds = delay.toIntOrNull() ?: 5
    // Built on every recomposition in the device locale. Timestamps show the day, month and time
    // without the year.
    val timeFormat = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())

    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Уведомления", style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (isPermissionGranted) "Разрешение выдано" else "Разрешение не выдано",
                    modifier = Modifier.weight(1f)
                )
                // The request button appears only while the permission is missing.
                if (!isPermissionGranted) {
                    TextButton(onClick = onRequestPermissionClick) { Text("Запросить") }
                }
            }
            Text("Токен: $pushToken", style = MaterialTheme.typography.bodySmall)
            // The switches show the values passed in and only report the new value. They change
            // position only after the caller updates isSoundEnabled or isVibrationEnabled.
            SettingSwitch("Звук", isSoundEnabled, onToggleSound)
            SettingSwitch("Вибрация", isVibrationEnabled, onToggleVibration)

            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Заголовок") })
            OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text("Текст") })
            OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth(), label = { Text("Ссылка") })
            OutlinedTextField(delay, { delay = it }, Modifier.fillMaxWidth(), label = { Text("Задержка, сек.") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sends the link text even when it is empty. The handler decides whether "" means
                // no target.
                Button(onClick = { onSendOfflineTest(title, body, link) }) { Text("Отправить") }
                // The button label and the delay that is sent both use the same parsed
                // delaySeconds, so the label matches what is sent.
                OutlinedButton(onClick = { onSendDelayed(title, body, delaySeconds, link) }) {
                    Text("Через $delaySeconds сек.")
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("История", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = onMarkAllRead) { Text("Прочитать все") }
                TextButton(onClick = onClearAll) { Text("Очистить") }
            }
            // Rows appear in the order they are passed in. A tap hands over the whole record,
            // while delete passes only the id.
            notifications.forEach { notification ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onClickNotification(notification) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Unread entries get a leading dot and bold text, and both come from
                        // isRead alone.
                        Text(
                            (if (notification.isRead) "" else "● ") + notification.title,
                            fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold
                        )
                        Text(notification.message, style = MaterialTheme.typography.bodySmall)
                        Text(timeFormat.format(Date(notification.receivedAt)), style = MaterialTheme.typography.labelSmall)
                    }
                    // The delete button sits inside the clickable row but handles its own tap, so
                    // deleting does not also open the notification.
                    IconButton(onClick = { onDeleteNotification(notification.id) }) {
                        Icon(Icons.Default.Delete, "Удалить")
                    }
                }
            }
        }
    }
}

/**
 * Puts the label on the left, taking the spare width, and the switch on the right. It keeps no
 * state of its own.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

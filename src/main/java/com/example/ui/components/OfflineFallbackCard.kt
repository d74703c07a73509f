/*
 * A card with the error text and two actions: retry the load, or open the saved pages. The second
 * button shows how many saved pages there are. The card holds no state and only calls the lambdas
 * it is given.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shown over the WebView when the main page failed to load.
 */
@Composable
fun OfflineFallbackCard(
    errorMessage: String,
    snapshotsCount: Int,
    onRetry: () -> Unit,
    onSavedOpenClick: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null description leaves the icon out of accessibility reading, and the texts below
            // carry the message.
            Icon(Icons.Default.CloudOff, null, tint = MaterialTheme.colorScheme.error)
            Text("Страница недоступна", style = MaterialTheme.typography.titleMedium)
            Text(errorMessage, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onRetry) { Text("Повторить") }
                // snapshotsCount is only displayed, and the button still calls onSavedOpenClick
                // when the count is zero.
                OutlinedButton(onClick = onSavedOpenClick) { Text("Сохранённые страницы ($snapshotsCount)") }
            }
        }
    }
}

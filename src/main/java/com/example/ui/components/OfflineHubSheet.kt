/*
 * A stateless bottom sheet that shows whatever snapshot list and cache-size string it receives and
 * reports every action through its lambdas. Deleting and pinning pass only the snapshot id, while
 * opening passes the whole snapshot. The list is laid out in a scrolling Column rather than a lazy
 * list, so every card is composed at once.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.local.OfflineSnapshot
import com.example.webview.WebCacheHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The saved pages: save the current one, open, pin, delete, and the cache size.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfflineHubSheet(
    snapshots: List<OfflineSnapshot>,
    cacheSize: String,
    onClose: () -> Unit,
    onSavePage: () -> Unit,
    onLoadSnapshot: (OfflineSnapshot) -> Unit,
    onDeleteSnapshot: (Long) -> Unit,
    onPinSnapshot: (Long) -> Unit,
    onClearAll: () -> Unit,
    onClearWebCache: () -> Unit
) {
    // Built on each recomposition in the device locale. For example, a savedAt of 0 shows as
    // 01.01.1970 00:00 in a UTC time zone.
    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    // skipPartiallyExpanded opens the sheet fully expanded. Dismissing it by swipe or by tapping
    // outside calls onClose.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Офлайн кэш", style = MaterialTheme.typography.titleLarge)
            Text("Размер кэша: $cacheSize", style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onSavePage) { Text("Сохранить страницу") }
                OutlinedButton(onClick = onClearWebCache) { Text("Очистить кэш браузера") }
            }
            // An empty list shows this line and also hides the delete-all button further down.
            if (snapshots.isEmpty()) {
                Text("Сохранённых страниц нет")
            }
            // Items are shown in the order they are passed in, with no sorting or grouping of
            // pinned pages here.
            snapshots.forEach { snapshot ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // The title and URL are cut to one line with an ellipsis, so long values
                        // take no more than one line each.
                        Text(snapshot.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(snapshot.url, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The date and size line. For example, a 2048-byte page shows its save
                        // time followed by · 2.0 KB.
                        Text(
                            "${dateFormat.format(Date(snapshot.savedAt))} · ${WebCacheHelper.formatSize(snapshot.fileSizeBytes)}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(snapshot.previewSnippet, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { onLoadSnapshot(snapshot) }) { Text("Открыть") }
                            // The icon reflects isPinned, but the same callback fires either way,
                            // so onPinSnapshot has to toggle the pin, as the DAO's togglePin does.
                            IconButton(onClick = { onPinSnapshot(snapshot.id) }) {
                                if (snapshot.isPinned) {
                                    Icon(Icons.Filled.PushPin, "Открепить")
                                } else {
                                    Icon(Icons.Outlined.PushPin, "Закрепить")
                                }
                            }
                            IconButton(onClick = { onDeleteSnapshot(snapshot.id) }) {
                                Icon(Icons.Default.Delete, "Удалить")
                            }
                        }
                    }
                }
            }
            // Shown only when there is something to delete. onClearAll asks for no confirmation
            // here.
            if (snapshots.isNotEmpty()) {
                TextButton(onClick = onClearAll) { Text("Удалить все страницы") }
            }
        }
    }
}

/*
 * Builds the top bar of a web-page screen with Jetpack Compose Material 3: the title cut to one
 * line, a back-to-site control while an offline snapshot is shown, badged buttons for saved
 * snapshots and notifications, and an overflow menu of page actions. Icons, labels and the
 * back-to-site row are private top-level composable lambdas handed straight into the Material
 * slots. TopWebAppBar keeps one piece of state, whether the menu is open; all else comes from its
 * parameters, and its other clicks go to caller-supplied callbacks.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cached
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Typed with a BoxScope receiver because BadgedBox takes its content as a BoxScope lambda, so this
 * value can be passed as that content directly.
 */
private val OfflineCacheBadgeIcon: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector           = Icons.Default.SaveAlt,
        contentDescription    = "Офлайн кэш",
        tint                  = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Serves as the IconButton content that opens the overflow menu.
 */
private val MoreMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "Меню")
}

/**
 * Menu item labels and leading icons; the icons carry a null contentDescription, so accessibility
 * services skip them and the item text carries the meaning.
 */
private val SaveOfflineText: @Composable () -> Unit = { Text("Сохранить в офлайн-кэш") }
private val SaveOfflineIcon: @Composable () -> Unit = {
    Icon(Icons.Default.SaveAlt, null)
}

private val RefreshPageText: @Composable () -> Unit = { Text("Обновить страницу") }
private val RefreshIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, null) }

private val ShareText: @Composable () -> Unit = { Text("Поделиться") }
private val ShareIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Share, null)
}

private val OpenInBrowserText: @Composable () -> Unit = { Text("Открыть в браузере") }
private val OpenInBrowserIcon: @Composable () -> Unit = {
    Icon(Icons.Default.OpenInBrowser, null)
}

private val ClearBrowserCacheText: @Composable () -> Unit = { Text("Очистить кэш браузера") }
private val CachedIcon: @Composable () -> Unit = { Icon(Icons.Default.Cached, null) }
/**
 * Only draws the label and close icon; it handles no clicks itself, as the clickable Box wrapped
 * around it in TopWebAppBar supplies the target.
 */
private val BackToSiteRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "На сайт",
            fontSize = 12.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        )
        // Keeps 4 dp between the label and the 14 dp close icon so they read as one control.
        Spacer(Modifier.width(4.dp))
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Выйти из офлайн-копии",
            modifier = Modifier.size(14.dp),
        )
    }
}

/**
 * The page title, the offline-cache and notification buttons with their counts, and the page menu.
 * While an offline copy is shown, the "На сайт" row leads back to the site.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopWebAppBar(
    title: String,
    snapshotsCount: Int,
    unreadCount: Int,
    isViewingOfflineSnapshot: Boolean,
    onOfflineHubClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    onSaveOffline: () -> Unit,
    onRefresh: () -> Unit,
    onShare: () -> Unit,
    onOpenInBrowser: () -> Unit,
    onClearBrowserCache: () -> Unit,
    onExitOffline: () -> Unit
) {
    // Remembered across recompositions and starts closed; it is set to true by the menu button and
    // back to false by dismissal or by any item.
    var menuExpanded by remember { mutableStateOf(false) }
    // Wraps a callback so the menu closes before the action runs; for example
    // menuAction(onRefresh) yields a lambda that sets menuExpanded to false and then calls
    // onRefresh. Without it the menu would stay open after a pick.
    val menuAction: (() -> Unit) -> () -> Unit = { action -> { menuExpanded = false; action() } }
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        actions = {
            if (isViewingOfflineSnapshot) {
                // Present only while isViewingOfflineSnapshot is true; the whole row is the tap
                // target for onExitOffline.
                Box(Modifier.clickable(onClick = onExitOffline)) { BackToSiteRow() }
            }
            IconButton(onClick = onOfflineHubClick) {
                // The badge appears only for a positive count, so 0 or a negative value shows the
                // plain icon, while 3 shows "3"; large counts are printed in full.
                BadgedBox(badge = { if (snapshotsCount > 0) Badge { Text("$snapshotsCount") } }, content = OfflineCacheBadgeIcon)
            }
            IconButton(onClick = onNotificationsClick) {
                // Same rule as the snapshot badge: nothing is drawn unless unreadCount is above
                // zero.
                BadgedBox(badge = { if (unreadCount > 0) Badge { Text("$unreadCount") } }) {
                    Icon(Icons.Default.Notifications, "Уведомления")
                }
            }
            IconButton(onClick = { menuExpanded = true }, content = MoreMenuIcon)
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // Each of the five items routes through menuAction, so choosing any of them both
                // closes the menu and fires its callback.
                DropdownMenuItem(text = SaveOfflineText, onClick = menuAction(onSaveOffline), leadingIcon = SaveOfflineIcon)
                DropdownMenuItem(text = RefreshPageText, onClick = menuAction(onRefresh), leadingIcon = RefreshIcon)
                DropdownMenuItem(text = ShareText, onClick = menuAction(onShare), leadingIcon = ShareIcon)
                DropdownMenuItem(text = OpenInBrowserText, onClick = menuAction(onOpenInBrowser), leadingIcon = OpenInBrowserIcon)
                DropdownMenuItem(text = ClearBrowserCacheText, onClick = menuAction(onClearBrowserCache), leadingIcon = CachedIcon)
            }
        }
    )
}

/*
 * Hosts the whole UI: the activity gets a MainViewModel scoped to itself, reads the page URL that
 * a tapped notification carries, and hands both to MainScreen inside the Material theme.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.example.notification.PushNotificationManager
import com.example.ui.MainScreen
import com.example.ui.MainViewModel

class MainActivity : ComponentActivity() {

    /**
     * Created through viewModels(), so the same instance survives configuration changes such as
     * rotation.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A tapped notification starts the activity with the page it points to.
        val initialTargetUrl = intent.getStringExtra(PushNotificationManager.EXTRA_TARGET_URL)
        setContent {
            MaterialTheme {
                // initialTargetUrl is null when the activity was not started from a notification.
                MainScreen(viewModel, initialTargetUrl)
            }
        }
    }
}

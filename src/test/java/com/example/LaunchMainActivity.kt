package com.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.core.view.children
import java.io.File
import java.util.concurrent.TimeUnit
import com.example.notification.PushNotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app in its host, Robolectric: MainActivity as the launcher starts it (or on the web URL given by
 * -Durl=..., as a tapped notification does), lets it settle, and saves its screen to target/screen.png.
 * Run: mvn -q test -Dtest=LaunchMainActivity
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LaunchMainActivity {

    @Test
    fun launch() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("url")?.let { intent.putExtra(PushNotificationManager.EXTRA_TARGET_URL, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(30) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

        val decor = activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        val windows = WindowManagerGlobal.getInstance()
        for (name in windows.viewRootNames) {
            val root = windows.getRootView(name)
            val location = IntArray(2).also { root.getLocationOnScreen(it) }
            // The host places no window: a smaller one (a dialog) is drawn centred, as on a device.
            canvas.save()
            canvas.translate(location[0] + (decor.width - root.width) / 2f, location[1] + (decor.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity started on ${shadowOf(findWebView(decor)).lastLoadedUrl}; screen saved to target/screen.png")
    }
}

/** The screen's WebView, which Compose holds in an AndroidView. */
fun findWebView(view: View): WebView? =
    view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::findWebView)

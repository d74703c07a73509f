/*
 * The settings live in a private SharedPreferences file that showPushNotification reads on every
 * call, so a toggle affects the next notification posted. Each post picks a channel that matches
 * the current sound and vibration choice and takes a fresh id from a counter shared across the
 * process. It also wraps a MainActivity intent carrying the target page, which MainActivity reads
 * back through EXTRA_TARGET_URL.
 */
package com.example.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.MainActivity
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Posts the app's own notifications and keeps its sound, vibration and push-token settings.
 * The token is made here once and kept; no push service is involved.
 */
class PushNotificationManager(private val context: Context) {

    companion object {
        /** The intent extra that carries the page a tapped notification opens. */
        const val EXTRA_TARGET_URL = "target_url"

        private const val PREFS_NAME = "push_notification_prefs"
        private const val KEY_SOUND = "sound_enabled"
        private const val KEY_VIBRATION = "vibration_enabled"
        private const val KEY_TOKEN = "push_token"

        /**
         * Shared by all instances in the process and seeded from the clock, so ids start below
         * 100000. For example, a time of 1700000012345 ms gives 12345, so the first notification
         * gets 12346.
         */
        private val nextNotificationId = AtomicInteger((System.currentTimeMillis() % 100_000).toInt())
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * Both switches default to on until the user changes them.
     */
    fun isSoundEnabled(): Boolean = prefs.getBoolean(KEY_SOUND, true)

    fun setSoundEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SOUND, enabled).apply()
    }

    fun isVibrationEnabled(): Boolean = prefs.getBoolean(KEY_VIBRATION, true)

    fun setVibrationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VIBRATION, enabled).apply()
    }

    fun getOrGeneratePushToken(): String {
        // Returns the stored token when there is one, so a UUID is generated only on the first
        // call and the same token is returned afterwards.
        prefs.getString(KEY_TOKEN, null)?.let { return it }
        val token = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_TOKEN, token).apply()
        return token
    }

    fun areNotificationsEnabled(): Boolean = notificationManager.areNotificationsEnabled()

    fun showPushNotification(title: String, body: String, targetUrl: String?) {
        val sound = isSoundEnabled()
        val vibration = isVibrationEnabled()
        // A channel's sound and vibration can't change once it exists, so each combination has its own.
        val channelId = "web_push" + (if (sound) "_sound" else "") + (if (vibration) "_vibration" else "")
        // For example, sound off and vibration on gives the channel id web_push_vibration, and
        // that channel is built without a sound.
        val channel = NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName("Уведомления сайта")
            .setVibrationEnabled(vibration)
        // Without this line, the channel would get the default notification sound.
        if (!sound) channel.setSound(null, null)
        notificationManager.createNotificationChannel(channel.build())

        val id = nextNotificationId.incrementAndGet()
        val tapIntent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_TARGET_URL, targetUrl)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The notification id is used as the request code, so each notification keeps its own
        // PendingIntent and target URL. Under FLAG_UPDATE_CURRENT, one notification's extras do
        // not overwrite another's.
        val pendingIntent = PendingIntent.getActivity(
            context, id, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setDefaults repeats the sound and vibration choice for devices older than notification
        // channels, where channel settings do not apply.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults((if (sound) NotificationCompat.DEFAULT_SOUND else 0) or
                (if (vibration) NotificationCompat.DEFAULT_VIBRATE else 0))
            .build()
        notificationManager.notify(id, notification)
    }
}

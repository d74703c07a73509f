/*
 * Drives MainActivity under Robolectric through its Compose screen and the shadow of its WebView,
 * covering startup, back handling, offline snapshots, notifications, the page's script bridge,
 * connectivity and the repository. No network runs, so tests play page loads by calling the
 * WebView's client and chrome-client callbacks themselves, in the order a real load would. Compose
 * nodes are found by text or content description, and the Russian strings must match the app's
 * labels exactly. The rule order resets static singletons before the compose rule starts the
 * activity, so each test begins with a new database and view-model factory.
 */
package com.example

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.example.data.local.AppDatabase
import com.example.data.local.OfflineSnapshot
import com.example.notification.PushNotificationManager
import com.example.notification.WebNotificationBridge
import com.example.ui.MainViewModel
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {

    /** Singletons that would outlive each test's app start anew: Room's database and lifecycle's factory with its app. */
    @get:Rule(order = 0)
    val freshSingletons = object : ExternalResource() {
        // Runs before each test, ahead of the compose rule at order 1, because that rule launches
        // the activity, which would otherwise pick up the previous test's database and factory.
        override fun before() {
            // The fields are private statics looked up by name, so renaming either field in Room's
            // generated code or in lifecycle makes getDeclaredField throw and fails every test.
            for ((owner, name) in listOf(AppDatabase::class.java to "INSTANCE", AndroidViewModelFactory::class.java to "_instance")) {
                // isAccessible is needed because both fields are private; get and set then use
                // null as the receiver since they are static.
                val field = owner.getDeclaredField(name).apply { isAccessible = true }
                (field.get(null) as? AppDatabase)?.close()
                // Clearing the field makes the next lookup build a new instance; for the factory
                // entry the cast yields null, so only the database is closed.
                field.set(null, null)
            }
        }
    }

    /**
     * The activity is started by this rule after the singletons above are cleared.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The URL the activity must load on a plain start; several tests compare lastLoadedUrl against
     * it.
     */
    private val base = "https://webapp.example/"
    private val activity get() = rule.activity
    /**
     * Returns the MainViewModel held in the activity's ViewModelStore, creating one only if none
     * is stored yet.
     */
    private val viewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]
    private val repository get() = viewModel.repository
    /**
     * The getter searches the view tree again on each use, and the !! fails the test at once if no
     * WebView is found.
     */
    private val webView get() = findWebView(activity.window.decorView)!!
    private val web get() = shadowOf(webView)
    /**
     * The client the activity installed on its WebView, as recorded by the shadow; tests call it
     * directly to play loads.
     */
    private val client: WebViewClient get() = web.webViewClient
    private val notificationManager get() = activity.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(notificationManager).allNotifications

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performClick()
    /**
     * Opens the overflow menu by its icon first, since the item's text only exists once the menu
     * is shown.
     */
    private fun menu(item: String) = clickIcon("Меню").also { click(item) }
    /**
     * Goes through the back dispatcher so the activity's registered callbacks decide, in their own
     * order, what back does.
     */
    private fun back() = rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Waiting for idle after the block lets recomposition finish before the next assertion reads
     * the tree.
     */
    private fun onUi(block: () -> Unit) = rule.runOnUiThread(block).also { rule.waitForIdle() }
    /**
     * Each poll idles the main looper so posted work runs, then evaluates the suspend condition
     * with runBlocking; it gives up after 10,000 ms.
     */
    private fun waitFor(condition: suspend () -> Boolean) =
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); runBlocking { condition() } }
    private fun waitForText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForIcon(description: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /** What evaluateJavascript hands back for the page's HTML. */
    private fun answerScript(result: String) = onUi { web.lastEvaluatedJavascriptCallback.onReceiveValue(result) }

    /**
     * A fixed main-frame GET with a gesture and no headers, enough for the client's callbacks that
     * take a request.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Plays a failed navigation in callback order: start, host-lookup error, then finish, so any
     * error card must survive onPageFinished.
     */
    private fun failLoad(url: String) = onUi {
        client.onPageStarted(webView, url, null)
        client.onReceivedError(webView, request(url), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        client.onPageFinished(webView, url)
    }

    @Test
    fun startLoadsBaseUrlShowsProgressAndTitleAndInjectsPolyfill() {
        assertEquals(base, web.lastLoadedUrl)
        // Matches any node that exposes progress-bar range semantics, so it finds the load
        // indicator whatever its shape.
        val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        // At 40 percent the bar must be on screen; at 100 together with onPageFinished it must be
        // gone.
        onUi { web.webChromeClient.onProgressChanged(webView, 40) }
        rule.onNode(progressBar).assertExists()
        onUi {
            web.webChromeClient.onReceivedTitle(webView, "Главная портала")
            client.onPageStarted(webView, base, null)
            web.webChromeClient.onProgressChanged(webView, 100)
            client.onPageFinished(webView, base)
        }
        rule.onNodeWithText("Главная портала").assertExists()
        rule.onNode(progressBar).assertDoesNotExist()
        // After the page finishes, the last script evaluated must be the notification polyfill, so
        // nothing else may be evaluated after it.
        assertEquals(WebNotificationBridge.JS_NOTIFICATION_POLYFILL, web.lastEvaluatedJavascript)
    }

    @Test
    fun startupNoticeOnceDismissedStaysAwayAfterRestart() {
        // Dismisses the welcome notice, then a second MainActivity is built in the same process to
        // run startup again.
        click("Понятно")
        rule.onNodeWithText("Добро пожаловать").assertDoesNotExist()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.onNodeWithText("Добро пожаловать").assertDoesNotExist()
    }

    @Test
    fun backClosesSheetThenLeavesOfflineCopyThenGoesBackAndRefreshReloads() {
        clickIcon("Офлайн кэш")
        rule.onNodeWithText("Сохранённых страниц нет").assertExists()
        back()
        rule.onNodeWithText("Сохранённых страниц нет").assertDoesNotExist()

        onUi { webView.loadUrl("${base}news") }
        clickIcon("Офлайн кэш")
        click("Сохранить страницу")
        // The quoted answer stands for the page HTML that the save action requested through
        // evaluateJavascript.
        answerScript("\"<p>Новости</p>\"")
        waitForText("Открыть")
        click("Открыть")
        // While an offline copy is open, back leaves it and reloads the live start URL instead of
        // leaving the screen.
        back()
        assertEquals(base, web.lastLoadedUrl)
        rule.onNodeWithText("На сайт").assertDoesNotExist()

        web.setCanGoBack(true)
        // onPageFinished is replayed after each canGoBack change, before back is pressed.
        onUi { client.onPageFinished(webView, "${base}news") }
        back()
        // With history available, back calls goBack once; with none, back finishes the activity.
        assertEquals(1, web.goBackInvocations)
        menu("Обновить страницу")
        assertEquals(1, web.reloadInvocations)

        web.setCanGoBack(false)
        onUi { client.onPageFinished(webView, base) }
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadErrorCardStaysUntilRetryOrNextLoad() {
        failLoad("${base}down")
        // The error text is built as the failed URL followed by the WebView's error description.
        rule.onNodeWithText("Не удалось загрузить ${base}down: net::ERR_NAME_NOT_RESOLVED").assertExists()
        // The card's button shows the snapshot count, zero here on a fresh database.
        click("Сохранённые страницы (0)")
        rule.onNodeWithText("Сохранённых страниц нет").assertExists()
        back()
        click("Повторить")
        rule.onNodeWithText("Страница недоступна").assertDoesNotExist()
        // Retry hides the card and reloads once.
        assertEquals(1, web.reloadInvocations)

        failLoad("${base}down")
        // A new page start also clears the card.
        onUi { client.onPageStarted(webView, base, null) }
        rule.onNodeWithText("Страница недоступна").assertDoesNotExist()

        // While a snapshot is shown, a failing load leaves no error card.
        onUi { viewModel.loadSnapshotIntoWebView(OfflineSnapshot(url = base, title = "Копия", htmlContent = "<p>Копия</p>"), webView) }
        failLoad("${base}down")
        rule.onNodeWithText("Страница недоступна").assertDoesNotExist()
    }

    @Test
    fun savePageStoresDecodedHtmlAndFallsBackOnNull() {
        onUi { client.onPageStarted(webView, base, null) }
        menu("Сохранить в офлайн-кэш")
        answerScript("\"\\u003Cp>C:\\\\new \\\"q\\\"\\u003C/p>\"")
        waitFor { repository.getSnapshotByUrl(base) != null }
        val saved = runBlocking { repository.getSnapshotByUrl(base)!! }
        assertEquals("<p>C:\\new \"q\"</p>", saved.htmlContent)
        assertEquals(saved.htmlContent, saved.previewSnippet)
        // The size is the UTF-8 byte count of the decoded HTML.
        assertEquals(saved.htmlContent.toByteArray().size.toLong(), saved.fileSizeBytes)
        // No title was received, so the stored title is the app's fallback, Sample Portal.
        assertEquals("Sample Portal", saved.title)
        waitForText("Страница успешно сохранена для офлайн-доступа!")

        menu("Сохранить в офлайн-кэш")
        // A null answer still saves a page: the fallback HTML holds the title as an h2 and a link
        // to the current URL.
        answerScript("null")
        waitFor { repository.allSnapshots.first().size == 2 }
        val fallback = runBlocking { repository.allSnapshots.first() }.single { it.htmlContent != saved.htmlContent }
        assertTrue(fallback.htmlContent.contains("<h2>Sample Portal</h2>") && fallback.htmlContent.contains("href=\"$base\""))
    }

    @Test
    fun offlineHubOpensPinsDeletesAndClearsWithCacheSize() {
        clickIcon("Офлайн кэш")
        waitForText("Размер кэша: 0 B")
        click("Сохранить страницу")
        answerScript("\"<p>Копия</p>\"")
        // 17 bytes is "<p>" (3) plus five Cyrillic letters at 2 bytes each (10) plus "</p>" (4).
        waitForText("Размер кэша: 17 B")

        click("Открыть")
        // Opening a snapshot loads its stored HTML with loadDataWithBaseURL, and the title gains
        // the offline prefix.
        assertEquals("<p>Копия</p>", web.lastLoadDataWithBaseURL.data)
        rule.onNodeWithText("[Офлайн кэш] Sample Portal").assertExists()
        click("На сайт")
        assertEquals(base, web.lastLoadedUrl)
        rule.onNodeWithText("На сайт").assertDoesNotExist()

        clickIcon("Офлайн кэш")
        clickIcon("Закрепить")
        // The pin icon's description flips between Закрепить and Открепить, so waiting on each
        // proves the toggle stored its new state.
        waitForIcon("Открепить")
        clickIcon("Открепить")
        waitForIcon("Закрепить")
        clickIcon("Удалить")
        waitForText("Сохранённых страниц нет")
        waitForText("Размер кэша: 0 B")

        click("Сохранить страницу")
        answerScript("\"<p>Ещё</p>\"")
        waitForText("Удалить все страницы")
        click("Удалить все страницы")
        waitForText("Сохранённых страниц нет")

        // A file in the app cache dir must be deleted by clearing the browser cache, besides
        // WebView.clearCache being called.
        val cached = File(activity.cacheDir, "page.bin").apply { writeText("кэш") }
        click("Очистить кэш браузера")
        assertFalse(cached.exists())
        assertTrue(web.wasClearCacheCalled())
    }

    @Test
    fun notificationHubSendsListsReadsAndClears() {
        clickIcon("Уведомления")
        rule.onNodeWithText("Токен: ${PushNotificationManager(activity).getOrGeneratePushToken()}").assertExists()
        rule.onNodeWithText("Разрешение выдано").assertExists()
        // The first toggleable node in the hub is the sound switch, which the stored sound setting
        // then reflects.
        rule.onAllNodes(isToggleable())[0].performClick()
        assertFalse(PushNotificationManager(activity).isSoundEnabled())

        onUi { webView.loadUrl("${base}other") }
        click("Отправить")
        assertEquals(1, notifications.size)
        // The ● prefix marks an unread entry; tapping it marks it read, loads its target URL and
        // closes the hub.
        waitForText("● Тестовое уведомление")
        click("● Тестовое уведомление")
        waitFor { repository.unreadNotificationCount.first() == 0 }
        assertEquals(base, web.lastLoadedUrl)
        rule.onNodeWithText("История").assertDoesNotExist()

        clickIcon("Уведомления")
        click("Через 5 сек.")
        // The delayed send posts nothing within 4 seconds and posts the second notification once
        // the fifth second passes.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(1, notifications.size)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(2, notifications.size)
        waitFor { repository.unreadNotificationCount.first() == 1 }
        click("Прочитать все")
        waitFor { repository.unreadNotificationCount.first() == 0 }
        // Only the first entry's delete icon is clicked, leaving one of the two notifications.
        rule.onAllNodesWithContentDescription("Удалить")[0].performClick()
        waitFor { repository.allNotifications.first().size == 1 }
        click("Очистить")
        waitFor { repository.allNotifications.first().isEmpty() }
    }

    @Test
    fun systemNotificationHonoursSettingsAndItsTapOpensTheApp() {
        // Sound is turned off before posting, so the channel found by the notification's channel
        // id must have no sound but still vibrate.
        viewModel.toggleSound(false)
        viewModel.triggerPushNotification("Новость", "Текст новости", "${base}news")
        val notification = notifications.single()
        assertEquals("Новость", notification.extras.getString("android.title"))
        assertEquals("Текст новости", notification.extras.getString("android.text"))
        val channel = notificationManager.getNotificationChannel(notification.channelId)
        assertNull(channel.sound)
        assertTrue(channel.shouldVibrate())

        // The tap intent targets MainActivity; starting it builds a second activity that opens the
        // notification's URL.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("${base}news", shadowOf(findWebView(opened.window.decorView)).lastLoadedUrl)
    }

    @Test
    fun pageBridgeNotifiesSavesNavigatesAndHandsOtherLinksToTheSystem() {
        val bridge = web.getJavascriptInterface(WebNotificationBridge.JS_INTERFACE_NAME) as WebNotificationBridge
        // Text that is not valid JSON is still posted, raw, as the notification text and recorded
        // in history.
        bridge.showNotificationJson("{не json")
        assertEquals("{не json", notifications.single().extras.getString("android.text"))
        waitFor { repository.allNotifications.first().singleOrNull()?.message == "{не json" }
        assertEquals(PushNotificationManager(activity).getOrGeneratePushToken(), bridge.getPushToken())
        assertEquals("granted", bridge.getPermissionState())

        bridge.saveOfflineData("${base}page", "Страница", "<p>Из страницы</p>")
        waitFor { repository.getSnapshotByUrl("${base}page")?.title == "Страница" }
        waitFor { ShadowToast.getTextOfLatestToast() == "Страница сохранена в локальный кэш" }

        bridge.navigateTo("${base}target")
        waitFor { web.lastLoadedUrl == "${base}target" }
        // A file URL from the page is not loaded: after idling, the last loaded URL is still the
        // previous target.
        bridge.navigateTo("file:///sdcard/page.html")
        ShadowLooper.idleMainLooper()
        assertEquals("${base}target", web.lastLoadedUrl)

        // Links to the site stay in the WebView (false); a tel: link is handed to the system as an
        // activity start (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, request("${base}link")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+70000000000")))
        assertEquals(Uri.parse("tel:+70000000000"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun topBarMenuSharesOpensInBrowserAndClearsCache() {
        // The URL from onPageStarted is what sharing and opening in the browser use.
        onUi { client.onPageStarted(webView, "${base}shared", null) }
        menu("Поделиться")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text is the page title and the URL separated by a newline.
        assertEquals("Sample Portal\n${base}shared", send.getStringExtra(Intent.EXTRA_TEXT))

        menu("Открыть в браузере")
        assertEquals(Uri.parse("${base}shared"), shadowOf(activity).nextStartedActivity.data)

        val cached = File(activity.cacheDir, "page.bin").apply { writeText("кэш") }
        menu("Очистить кэш браузера")
        assertFalse(cached.exists())
        waitForText("Кэш браузера очищен")
    }

    @Test
    fun losingTheNetworkSwitchesTheWebViewToCacheFirst() {
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // A shadow network with id 1 is handed to every callback the app registered with
        // ConnectivityManager.
        val network = ShadowNetwork.newInstance(1)
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        onUi { connectivity.networkCallbacks.forEach { it.onLost(network) } }
        // Losing the network makes the WebView prefer its cache; a network becoming available
        // brings back default caching.
        waitFor { webView.settings.cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK }
        onUi { connectivity.networkCallbacks.forEach { it.onAvailable(network) } }
        waitFor { webView.settings.cacheMode == WebSettings.LOAD_DEFAULT }
    }

    @Test
    fun repositoryStoresPagesAndNotifications() = runBlocking {
        val repository = repository
        // An empty title falls back to the URL, checked below.
        repository.saveSnapshot("${base}a", "", "<p>héllo</p>")
        // Advancing the clock one second gives b a later timestamp, and the list returns the
        // newest first.
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS)
        repository.saveSnapshot("${base}b", "Б", "<p>b</p>", previewSnippet = "b")
        assertEquals(listOf("${base}b", "${base}a"), repository.allSnapshots.first().map { it.url })
        assertEquals(2, repository.snapshotCount.first())
        val a = repository.getSnapshotByUrl("${base}a")!!
        assertEquals("${base}a", a.title)
        // "<p>héllo</p>" has 12 characters, and é takes 2 bytes in UTF-8, giving 13.
        assertEquals(13L, a.fileSizeBytes)
        // togglePin flips the flag each call, so two calls bring it back to unpinned.
        repository.togglePin(a.id)
        assertTrue(repository.getSnapshotById(a.id)!!.isPinned)
        repository.togglePin(a.id)
        assertFalse(repository.getSnapshotById(a.id)!!.isPinned)
        repository.deleteSnapshotById(a.id)
        assertNull(repository.getSnapshotById(a.id))
        repository.deleteAllSnapshots()
        assertEquals(0, repository.snapshotCount.first())

        // recordNotification returns the id that marking read and deleting take.
        val first = repository.recordNotification("Первое", "Текст", null)
        repository.recordNotification("Второе", "Текст", base)
        assertEquals(2, repository.unreadNotificationCount.first())
        repository.markNotificationAsRead(first)
        assertEquals(1, repository.unreadNotificationCount.first())
        repository.markAllNotificationsAsRead()
        assertEquals(0, repository.unreadNotificationCount.first())
        repository.deleteNotification(first)
        assertEquals(listOf("Второе"), repository.allNotifications.first().map { it.title })
        repository.clearAllNotifications()
        assertTrue(repository.allNotifications.first().isEmpty())
    }
}

/*
 * Robolectric tests that start the app through its launch intent against the local ContentServer
 * and check the theme grid, the Apply flow, the screenshot viewer and the rating prompt. Network
 * state is faked through the shadow ConnectivityManager, and installed apps through the shadow
 * package manager. start() waits for the background threads it spawns and then idles the main
 * looper. forget() also runs mid-test, so the next start() acts like a new process while the cache
 * directory keeps its files.
 */
package com.quabevan.theme

import android.app.Activity
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.ClipboardManager
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog as dialog
import org.robolectric.shadows.ShadowDialog
import stubs.ContentServer

private const val LAUNCHER = "com.example.launcher"

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private var server = ContentServer.start()
    /**
     * Set from any thread that dies with an exception, through the handler that forget() installs;
     * joined() rethrows it on the test thread.
     */
    private var crash: Throwable? = null

    // AppUi keeps the catalogue in statics, which outlive a test
    @Before
    fun forget() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        // Emptied, together with the static items list reached by reflection, so a later start()
        // in the same test reloads as a fresh process would.
        AppUi.RES_PNAME = ""
        (AppUi::class.java.getDeclaredField("items").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }

    @After
    fun stop() = server.stop(0)

    private fun install(pname: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pname })

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    // Runs the action and waits for the catalogue thread that it starts; an exception that ends it would crash the app
    private fun <T> joined(action: () -> T): T {
        // Only threads that are new after the action and carry the default "Thread-" name are
        // joined, each for at most five seconds.
        val before = Thread.getAllStackTraces().keys
        val result = action()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(5000) }
        crash?.let { throw it }
        return result
    }

    // ... and then waits for what that thread posts
    private fun <T> loading(action: () -> T): T = joined(action).also { idle() }

    // The app as a user starts it: the activity of the launch intent that the package manager gives
    @Suppress("UNCHECKED_CAST")
    private fun start(): Activity = loading {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private val Activity.grid get() = findViewById<RecyclerView>(R.id.recycler_view)
    private val Activity.header get() = grid.getChildAt(0)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Child 0 is the header, so themes start at child 1; the RecyclerView stub keeps a view for
     * every item, so all of them are listed.
     */
    private fun Activity.titles() = (1 until grid.childCount).map { grid.getChildAt(it).text(R.id.title) }
    private fun Activity.pressApply() = header.findViewById<View>(R.id.btn).performClick()
    private fun Activity.opened() = shadowOf(this).nextStartedActivity
    private fun press(button: Int) = dialog().getButton(button).performClick().also { idle() }

    @Test
    fun opensThemeScreen() {
        val activity = start()
        assertEquals("4.8", activity.header.text(R.id.rating))
        assertEquals("5000+", activity.header.text(R.id.dl))
        assertEquals(3, activity.header.findViewById<RecyclerView>(R.id.screen).childCount)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.btn_top).visibility)
        // The Banner stub reports every load as failed, and the container is expected to stay
        // gone.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.banner_parent).visibility)
        val title = activity.findViewById<TextView>(R.id.app_title).text
        println("$title: rating ${activity.header.text(R.id.rating)}, ${activity.header.text(R.id.dl)} downloads; themes ${activity.titles()}")
    }

    @Test
    fun showsCatalogueNewestFirstAndFromCacheOffline() {
        // Installing this theme drops it from the list: three titles show without it, two with it.
        install("com.quabevan.theme.night")
        val themes = listOf("Autumn Leaves", "Ocean Waves")
        assertEquals(themes, start().titles())
        forget()
        // With no active network, checkInternet() gives false, so this start can only show what
        // the first start cached.
        network.setActiveNetworkInfo(null)
        assertEquals(themes, start().titles())
    }

    @Test
    fun textThatIsNoJsonLeavesTheCacheAndDoesNotCrash() {
        start()
        forget()
        server.stop(0)
        // The new server serves one file holding HTML, so the fresh download does not parse; the
        // three titles still come from the earlier cache.
        server = ContentServer.start(File(app.cacheDir, "bad").apply { mkdirs(); resolve("kaka.json").writeText("<html>") })
        assertEquals(3, start().titles().size)
        forget()
        // Now the cache itself holds HTML and the app is offline, so only the header is left and
        // no titles show.
        File(app.cacheDir, "kaka.cache").writeText("<html>")
        network.setActiveNetworkInfo(null)
        assertEquals(0, start().titles().size)
    }

    @Test
    fun tappingThemeOpensItsStorePage() {
        val activity = start()
        activity.grid.getChildAt(1).performClick()
        assertEquals("market://details?id=com.quabevan.theme.autumn", activity.opened().dataString)
    }

    @Test
    fun applyStartsTheLauncherAndCloses() {
        install(LAUNCHER)
        val activity = start()
        activity.pressApply()
        val intent = activity.opened()
        assertEquals("$LAUNCHER.APPLY_THEME", intent.action)
        assertEquals(LAUNCHER, intent.`package`)
        assertEquals(app.packageName, intent.getStringExtra("package"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun applyWithoutLauncherOffersItsStorePage() {
        val activity = start()
        activity.pressApply()
        // Without the launcher, Apply asks first; the positive button opens the launcher's store
        // page and copies this app's package name to the clipboard.
        press(BUTTON_POSITIVE)
        assertEquals("market://details?id=$LAUNCHER", activity.opened().dataString)
        assertEquals(app.packageName, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun tappedScreenshotOpensFullViewAndBackClosesIt() {
        val activity = start()
        activity.header.findViewById<RecyclerView>(R.id.screen).getChildAt(2).performClick()
        idle()
        val fullView = activity.findViewById<View>(R.id.full_view)
        val full = activity.findViewById<RecyclerView>(R.id.recycler_full)
        assertEquals(View.VISIBLE, fullView.visibility)
        // The tapped third screenshot must sit centred: its middle, less the horizontal scroll,
        // equals half the list's width.
        assertEquals(full.width / 2, full.getChildAt(2).run { left + width / 2 } - full.scrollX)
        // The first Back only closes the full view; the second finishes the activity.
        activity.onBackPressed()
        assertEquals(View.GONE, fullView.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun moreScrollsToThemesAndTopButtonApplies() {
        install(LAUNCHER)
        val activity = start()
        activity.findViewById<View>(R.id.more).performClick()
        idle()
        // Tapping more scrolls the grid down, which shows the top button; that button applies just
        // as the header's does.
        assertTrue(activity.grid.scrollY > 0)
        val top = activity.findViewById<View>(R.id.btn_top)
        assertEquals(View.VISIBLE, top.visibility)
        top.performClick()
        assertEquals(LAUNCHER, activity.opened().`package`)
    }

    @Test
    fun asksForRatingAfterAnApply() {
        install(LAUNCHER)
        start().pressApply()
        val activity = start()
        assertEquals("How much do you rate?", shadowOf(dialog()).title)
        press(BUTTON_POSITIVE)
        assertEquals("market://details?id=${app.packageName}", activity.opened().dataString)
    }

    @Test
    fun ratePromptWaitsAnHourAndStopsAfterFourTimes() {
        install(LAUNCHER)
        start().pressApply()
        start()
        start()
        // The second start after the apply, still within the hour, adds no prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val prefs = app.getSharedPreferences("appperf", 0)
        // The last prompt time is kept in ms under time_Step1; moving it back 3_600_001 ms makes
        // each following start due again.
        repeat(4) {
            // an hour passes since the prompt last showed
            prefs.edit().putLong("time_Step1", prefs.getLong("time_Step1", 0) - 3_600_001).commit()
            start()
        }
        // Four due starts add only three prompts to the first, so the prompt shows at most four
        // times in all.
        assertEquals(4, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun applyBeforeAnyCatalogue() {
        // With the server down, the first start gets no catalogue, and Apply's dialog offers only
        // Okay.
        server.stop(0)
        start().pressApply()
        assertEquals("Okay", dialog().getButton(BUTTON_POSITIVE).text)
        assertEquals(View.GONE, dialog().getButton(BUTTON_NEGATIVE).visibility)
        server = ContentServer.start()
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        val activity = start()
        assertEquals(1, activity.grid.childCount)
        activity.pressApply()
        assertEquals("Cancel", dialog().getButton(BUTTON_NEGATIVE).text)
        network.setActiveNetworkInfo(online)
        idle()
        // runOneTask runs only the click's first main-thread task, inside joined() so the
        // catalogue thread it starts is captured and waited for.
        joined { dialog().getButton(BUTTON_POSITIVE).performClick().also { shadowOf(Looper.getMainLooper()).runOneTask() } }
        // the catalogue thread leaves the grid's list to the main thread
        assertEquals(1, activity.grid.adapter!!.getItemCount())
        idle()
        assertEquals(3, activity.titles().size)
    }
}

/*
 * Builds and drives the main screen of a theme app: a three-column grid with a header card of
 * screenshots, thumbnails of other themes, a full-screen screenshot pager, a banner ad and dialogs
 * for applying the theme through a separate launcher app and for asking for a rating. create()
 * must run first; it wires the views and starts getContent(), which reads a JSON feed on a worker
 * thread, falling back to a cached copy. load() fills the shared item list and launcher fields on
 * the main thread, and done() then refreshes the grid and may show the rating prompt. Apply,
 * rating and prompt times are kept in the "appperf" preferences, and isRateDue() reads them on the
 * next launch.
 */
package com.quabevan.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.leochuan.CarouselLayoutManager
import com.leochuan.CenterSnapHelper
import com.leochuan.ScaleLayoutManager
import com.squareup.picasso.Picasso
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import java.io.File
import java.net.URL

import kotlin.math.abs

import org.json.JSONException
import org.json.JSONObject

/**
 * Owns no lifecycle of its own; the host activity must call create() with its saved state, and can
 * call shouldExit() to decide whether back should leave the screen.
 */
class AppUi(val activity: Activity) {

    companion object{
        /**
         * Scroll distance, in the units returned by toRatio, over which the header animation runs
         * from 0 to 1; set in create().
         */
        var maxScroll = 0
        /**
         * Package of the launcher app, taken from the decoded "res" field; blank until a feed is
         * loaded, which makes applyTheme() show an error dialog instead.
         */
        internal var RES_PNAME : String = ""
        internal var RES_ACINTENT : String = ""
        const val ratingValue : Double = 4.8
        /**
         * Download count shown in the header as "500+" by default; replaced by this app's own
         * "dl_count" entry in the feed, or 0 if that entry lacks the field.
         */
        var dlValue : Int = 500
        const val VT_CENTER = 1
        const val VT_BOTTOM = 2
        /**
         * Shared holder type so CenterAdapter and ScreenAdapter can return either row kind, or a
         * plain image row, from one adapter type.
         */
        open class VH(view : View) : RecyclerView.ViewHolder(view)
        /**
         * Header row at grid position 0: a screenshot carousel, the fixed rating text, the
         * download count and the apply button.
         */
        class Center(appUi: AppUi, view: View) : VH(view){
            private val screen : RecyclerView = view.findViewById(R.id.screen)
            private val rating : TextView = view.findViewById(R.id.rating)
            private val dl : TextView = view.findViewById(R.id.dl)
            init {
                val maxHeight = 0.4f.toRatio(appUi.activity.applicationContext)
                screen.layoutParams.height = maxHeight
                screen.layoutManager = CarouselLayoutManager(appUi.activity, 2.toPx())
                // Tapping a carousel screenshot opens the full-screen pager at the same index, so
                // positions 0 to 2 line up in both adapters.
                screen.adapter = ScreenAdapter(appUi.activity, true) { position ->
                    appUi.fullView.visibility = View.VISIBLE
                    appUi.recyclerFull.scrollToPosition(position)
                }
                itemView.findViewById<Button>(R.id.btn).setOnClickListener { appUi.applyTheme() }
                rating.text = "$ratingValue"
            }
            /**
             * Called on every bind, so a new dlValue from load() appears after done() calls
             * notifyDataSetChanged().
             */
            fun update(){
                dl.text = "${dlValue}+"
            }
        }

        class Bottom(view: View) : VH(view){
            private val image : ImageView = view.findViewById(R.id.image)
            private val text : TextView = view.findViewById(R.id.title)
            fun update(item: CenterItem){
                // Rounds the thumbnail corners by 10 dp via RoundedTransf before loading it into
                // the image.
                Picasso.with(itemView.context).load(item.url).transform(RoundedTransf(10.toPx(), 0)).into(image)
                text.text = item.title
            }
        }

        /**
         * Time the user last tapped Rate; a rating prompt is only due while the last apply time is
         * later than this.
         */
        private const val KEY_RATE_TIME = "time_Step3"
        private const val KEY_APPLY_TIME = "time_Step2"
        private const val KEY_RATE_SHOW_TIME = "time_Step1"
        /**
         * Number of rating prompts shown since the last apply; applyTheme() resets it to 0 and
         * onDoneLoading() adds 1.
         */
        private const val KEY_RATE_COUNT = "counting"

        /**
         * Held in the companion, so all AppUi instances share one list; it is only changed on the
         * main thread, inside a posted Runnable in load().
         */
        private val items = mutableListOf<CenterItem>()

    }

    /**
     * time is only used for ordering, with the newest first; pname is the store package opened
     * when the thumbnail is tapped.
     */
    data class CenterItem(val title: String, val url: String, val pname : String, val time: Long)

    private val recyclerView by lazy { activity.findViewById<RecyclerView>(R.id.recycler_view) }
    private val btnTop by lazy { activity.findViewById<Button>(R.id.btn_top) }
    private val appTitle by lazy { activity.findViewById<TextView>(R.id.app_title) }
    /**
     * Full-screen screenshot layer; its visibility is what shouldExit() checks and what the header
     * carousel sets.
     */
    val fullView by lazy { activity.findViewById<FrameLayout>(R.id.full_view) }
    val recyclerFull by lazy { activity.findViewById<RecyclerView>(R.id.recycler_full) }
    private val itemAdapter by lazy { CenterAdapter() }

    /**
     * Accumulated vertical scroll of the grid, summed from dy and then reset to 0 at the top or
     * clamped to maxScroll at the bottom.
     */
    private var scrollH = 0f

    /**
     * Decided once in create() from stored times, before any content loads, and cleared once the
     * prompt is shown.
     */
    private var showRate = false

    /**
     * Order matters: the layout must be set before any lazy view lookups, and maxScroll must be
     * set before scrolling can divide by it.
     */
    fun create(inst: Bundle?){
        StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID", true)
        StartAppAd.showSplash(
            activity,
            inst,
            SplashConfig.getDefaultSplashConfig().setTheme(SplashConfig.Theme.ASHEN_SKY)
        )

        activity.setContentView(R.layout.main)
        val layoutManager = GridLayoutManager(activity, 3)
        maxScroll = 0.4f.toRatio(activity.applicationContext)

        // The header row spans the full width, the theme thumbnails share it
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With 3 spans, position 0 spans all 3, so the header fills the row and the thumbnails
            // sit three to a row beneath it.
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) 3 else 1
            }
        }
        with(recyclerView) {
            this.layoutManager = layoutManager
            adapter = itemAdapter
        }

        with(activity.findViewById<FrameLayout>(R.id.banner_parent)) {
            val banner = Banner(activity)
            // Keeps the banner container hidden unless an ad actually arrives, so a failed load
            // takes no space.
            banner.setBannerListener(object : BannerListener {
                override fun onReceiveAd(view: View?) {
                    this@with.visibility = View.VISIBLE
                }

                override fun onFailedToReceiveAd(view: View?) {
                    this@with.visibility = View.GONE
                }

                override fun onImpression(view: View?) {
                }

                override fun onClick(view: View?) {
                }
            })
            addView(banner)
            banner.loadAd()
        }

        btnTop.setOnClickListener(ApplyClickListener(this))
        // Position 1 is the first thumbnail, just below the header.
        activity.findViewById<ImageButton>(R.id.more).setOnClickListener { recyclerView.smoothScrollToPosition(1) }

        with(recyclerFull){
            this.layoutManager = ScaleLayoutManager.Builder(activity, 0.toPx()).setMinScale(0.8f).setMaxVisibleItemCount(3).build()
            // Tapping a full-screen page calls shouldExit(), which hides the pager; the returned
            // Boolean is not used here.
            adapter = ScreenAdapter(activity, round = false, click = { shouldExit() })
        }
        CenterSnapHelper().attachToRecyclerView(recyclerFull)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // dy is positive when scrolling down; the running sum stands in for the absolute
                // offset, which the grid does not report directly.
                scrollH += dy
                if (!recyclerView.canScrollVertically(-1)) {
                    scrollH = 0f
                } else if (!recyclerView.canScrollVertically(1)) {
                    scrollH = maxScroll.toFloat()
                }
                // Example with maxScroll 800 and scrollH 600: value is 0.75, so the top button is
                // visible and the title shifts left by 0.75 of 120 dp.
                val value = (scrollH / maxScroll).coerceAtMost(1f)
                btnTop.visibility = if (value >= 0.7f) View.VISIBLE else View.INVISIBLE
                // Alpha grows with distance from 0.7: 0.75 gives 0.17, while 1.0 gives 1.02 and is
                // capped at 1, so the button fades in once past the 0.7 threshold.
                btnTop.alpha = ((abs(value - 0.7f)) * 3.4f).coerceAtMost(1f)
                appTitle.translationX = -value * 120.toPx()
            }
        })
        // Must run before getContent(), because done() reads showRate when loading finishes.
        showRate = isRateDue()
        getContent()
    }

    /**
     * Three outcomes: no launcher known yet (an error dialog, with a retry only when offline),
     * launcher installed (start it), or launcher missing (offer the store page).
     */
    internal fun applyTheme(){
        val sharedPref = activity.getSharedPreferences("appperf", Context.MODE_PRIVATE)
        if(RES_PNAME.isBlank()){
            if(activity.checkInternet()){
                AlertDialog.Builder(activity)
                    .setTitle("An error has occurred!!")
                    .setMessage("We are not able to find supported launcher on your phone\nPlease try again after some time")
                    .setPositiveButton("Okay", null)
                    .create().show()
            }
            else{
                AlertDialog.Builder(activity)
                    .setTitle("An error has occurred!!")
                    .setMessage("We are not able to find supported launcher on your phone\nConnect Internet at once and try reloading again")
                    .setPositiveButton("Retry") { _, _ -> getContent() }
                    .setNegativeButton("Cancel", null)
                    .create().show()
            }
            return
        }
        if(activity.isInstalled(RES_PNAME)){
            try {
                // Starts the launcher with RES_ACINTENT as the action, limited to its package, and
                // passes this app's package name under the "package" extra.
                val intent = Intent(RES_ACINTENT)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setPackage(RES_PNAME)
                intent.putExtra("package", activity.packageName)
                activity.startActivity(intent)
                // Records the apply time and resets the prompt count, so the next launch may ask
                // for a rating up to four more times.
                sharedPref.edit().putLong(KEY_APPLY_TIME, System.currentTimeMillis()).putInt(
                    KEY_RATE_COUNT, 0
                ).apply()
                // Closes every activity in this task after handing off to the launcher.
                activity.finishAffinity()
            }catch (e : Exception){
            }
        }
        else{
            AlertDialog.Builder(activity)
                .setTitle("Error!! Supported Launcher not installed")
                .setMessage("Oops!! We are unable to find supported launcher installed in your device\n To install Launcher can we redirect you to Google Play Store?")
                .setPositiveButton("Okay") { _, _ -> openLauncherInStore(activity) }
                .setNegativeButton("Not Now", null)
                .create().show()
        }
    }

    /**
     * True only when the theme was applied at least once, was applied after the last Rate tap, has
     * been prompted at most 3 times since, and was last prompted over an hour ago.
     */
    private fun isRateDue(): Boolean {
        val sharedPref = activity.getSharedPreferences("appperf", Context.MODE_PRIVATE)
        val applicationTime = sharedPref.getLong(KEY_APPLY_TIME, 0)
        if (applicationTime == 0L) {
            return false
        }
        val lastRateTime = sharedPref.getLong(KEY_RATE_TIME, 0)
        if (applicationTime > lastRateTime) {
            // The count starts at 0 after an apply and the check rejects only values above 3, so
            // prompts can appear at counts 0, 1, 2 and 3, four in all.
            if(sharedPref.getInt(KEY_RATE_COUNT, 0) > 3){
                return false
            }
            val lastRateShowTime = sharedPref.getLong(KEY_RATE_SHOW_TIME, 0)
            // 60 * 1000 * 60 is 3,600,000 ms, so prompts are at least one hour apart.
            if ((System.currentTimeMillis() - lastRateShowTime) > (60 * 1000 * 60)) {
            return true
            }
            else{
                return false
            }
        } else {
            return false
        }
    }

    /**
     * Runs on the main thread from done(), and only when items is non-empty, so an empty or failed
     * load never prompts.
     */
    private fun onDoneLoading() {
        if (!showRate){
            return
        }
        // Cleared before showing the prompt, so later calls to done(), such as from a retry, do
        // not show it again.
        showRate = false
        with(activity.getSharedPreferences(
            "appperf",
            Context.MODE_PRIVATE
        )) {
            // Saves the show time and the incremented count before the dialog appears, so it
            // counts even if the user dismisses it.
            edit().putLong(KEY_RATE_SHOW_TIME, System.currentTimeMillis())
                .putInt(KEY_RATE_COUNT, getInt(KEY_RATE_COUNT, 0) + 1)
                .apply()
        }
        openRateAlert(activity)
    }

    /**
     * Only the Rate button saves KEY_RATE_TIME; "Not Now" leaves it unchanged, so isRateDue() may
     * offer the prompt again later.
     */
    private fun openRateAlert(activity : Activity) {
        AlertDialog.Builder(activity)
            .setTitle("How much do you rate?")
            .setMessage("Please write about how you feel about this theme with higher ratings, It won't take more than a moment.\n Thanks")
            .setPositiveButton("Rate") { _, _ ->
                activity.getSharedPreferences("appperf", Context.MODE_PRIVATE).edit()
                    .putLong(KEY_RATE_TIME, System.currentTimeMillis()).apply()
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=${activity.packageName}")
                    )
                )
            }
            .setNegativeButton("Not Now", null)
            .create().show()
    }

    /**
     * Opens the store app page for the package; if the market: link cannot be started, the same
     * page is opened as a web link.
     */
    fun open(activity : Activity,item: String) {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$item")
                )
            )
        } catch (e: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$item")
                )
            )
        }
    }

    private fun openLauncherInStore(activity : Activity){
        try {
            // The clipboard copy comes after the market link in the try, so it is skipped when the
            // web fallback is used instead.
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$RES_PNAME")
                )
            )
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText("package", activity.packageName)
            )
        } catch (e: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$RES_PNAME")
                )
            )
        }
    }

    /**
     * Back handling: when the full-screen pager is open, it closes it and returns false to keep
     * the screen; otherwise it returns true.
     */
    fun shouldExit(): Boolean {
        if (fullView.visibility == View.VISIBLE) {
            fullView.visibility = View.GONE
            return false
        }
        return true
    }

    /**
     * Runs network and file work off the main thread, and every path ends in done(), so the grid
     * always refreshes.
     */
    private fun getContent() {
        Thread(Runnable {
            val cache = File(activity.cacheDir, "kaka.cache")
            var json = ""
            if (activity.checkInternet()) {
                try {
                    // Parsing with JSONObject inside also() throws on bad text, which leaves json
                    // empty and the cache unwritten, so only parseable feeds are cached.
                    json = URL(activity.getString(R.string.content_url)).readText(Charsets.UTF_8).also { JSONObject(it) }
                    cache.writeText(json, Charsets.UTF_8)
                } catch (e: Exception) {
                    //skipped
                }
            }
            // With no fresh feed, it falls back to the last cached copy; with neither, it finishes
            // with just the header row.
            if (json.isEmpty()) {
                if (!cache.exists()) {
                    done()
                    return@Runnable
                } else {
                    json = cache.readText(Charsets.UTF_8)
                }
            }
            if (json.isEmpty()) {
                done()
                return@Runnable
            }
            try {
                load(json)
            } catch (e: JSONException) {
                //skipped
            }
            // Queued after the post inside load(), and the main looper runs posts in order, so
            // items are filled before notifyDataSetChanged().
            done()
        }).start()
    }

    private fun done() {
        Handler(Looper.getMainLooper()).post(Runnable {
            if (items.isNotEmpty()) {
                onDoneLoading()
            }
            itemAdapter.notifyDataSetChanged()
        })
    }

    /**
     * Runs on the worker thread; it only builds a temporary list and posts it, leaving the shared
     * list to the main thread.
     */
    private fun load(json: String) {
        val jObj = JSONObject(json)
        try {
            // The decoded text must split on "^" into exactly two parts, the action then the
            // package; any other shape leaves the launcher fields unchanged.
            val launcher = Base64.decode(jObj.optString("res", ""), Base64.DEFAULT).toString(Charsets.UTF_8).split("^")
            if(launcher.size == 2){
                RES_ACINTENT = launcher[0]
                RES_PNAME = launcher[1]
            }
        } catch (e: Exception) {
            //skip is ok
        }
        // A feed without a "themes" array returns here without posting, so the existing items stay
        // as they were.
        val themes = jObj.optJSONArray("themes") ?: return
        val temp = mutableListOf<CenterItem>()
        val pname = activity.packageName
        for (i in 0 until themes.length()) {
            val themeItem = themes.getJSONObject(i)
            val ci = CenterItem(
                themeItem.optString("title"),
                themeItem.optString("thumb"),
                themeItem.optString("pack"),
                themeItem.optLong("time")
            )
            // This app's own entry supplies the download count and is never listed as a thumbnail.
            if (ci.pname == pname) {
                dlValue = themeItem.optInt("dl_count")
                continue
            }
            // Themes that are already installed are left out of the grid.
            if (activity.isInstalled(ci.pname)) {
                continue
            }
            temp.add(ci)
        }
        // Newest first by the feed's "time"; entries missing it read as 0 and sort last.
        temp.sortByDescending { it.time }
        Handler(Looper.getMainLooper()).post {
            items.clear()
            items.addAll(temp)
        }
    }

    /**
     * Position 0 is always the header and every later position maps to items[position - 1], so an
     * empty list still shows one row.
     */
    inner class CenterAdapter : RecyclerView.Adapter<VH>() {
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> {
                    VT_CENTER
                }
                else -> {
                    VT_BOTTOM
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return when (viewType) {
                VT_CENTER -> {
                    Center(this@AppUi, activity.layoutInflater.inflate(R.layout.base_center, parent, false))
                }
                else -> {
                    Bottom(activity.layoutInflater.inflate(R.layout.thumb, parent, false))
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size + 1
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            if (holder is Center) {
                holder.update()
            } else if (holder is Bottom) {
                // The minus one offsets the header row, so position 1 shows items[0].
                val item = items[position - 1]
                holder.update(item)
                holder.itemView.setOnClickListener {
                    open(activity, item.pname)
                }
            }
        }
    }

    /**
     * Serves the same three asset screenshots to both the header carousel (round = true) and the
     * full-screen pager (round = false), reporting the tapped index through click.
     */
    private class ScreenAdapter(
        private val activity: Activity,
        private val round: Boolean = false,
        private val click: (Int) -> Unit
    ) : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val vh = VH(activity.layoutInflater.inflate(R.layout.image, parent, false))
            val image = vh.itemView.findViewById<ImageView>(R.id.image)
            if(round){
                val maxHeight = 0.4f.toRatio(activity.applicationContext)
                image.layoutParams.height = maxHeight
                // Width follows height at a fixed ratio; a height of 2028 px, for example, gives a
                // width of 1000 px.
                image.layoutParams.width = (maxHeight / 2.0277f).toInt()
            }
            else{
                val maxHeight = 1f.toRatio(activity.applicationContext)
                image.layoutParams.height = maxHeight
                image.layoutParams.width = (maxHeight / 2.0277f).toInt()
            }
            return vh
        }

        override fun getItemCount(): Int {
            // Fixed at three pages, matching the asset files screen_1 to screen_3.webp loaded in
            // onBindViewHolder.
            return 3
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val image = holder.itemView.findViewById<ImageView>(R.id.image)
            if(round){
                // position + 1 maps adapter positions 0 to 2 onto the asset names 1 to 3.
                Picasso.with(activity).load("file:///android_asset/screen/screen_${position + 1}.webp").transform(RoundedTransf(15.toPx(), 0)).into(image)
            }
            else{
                Picasso.with(activity).load("file:///android_asset/screen/screen_${position + 1}.webp").into(image)
            }
            holder.itemView.setOnClickListener {
                click(position)
            }
        }
    }
}

/*
 * Builds an ad banner container that starts hidden, fills it asynchronously with ads fetched on a
 * background thread, and rotates several ads in a ViewFlipper. build creates the container and
 * calls fetch. fetch's callback passes the filtered list to render, which makes one item per ad
 * and calls loadImg for ads that have an image. State kept in the object lasts for the whole
 * process: closed ids that later fetches skip, the last filtered list in cache, and a bitmap cache
 * shared by every banner. Any failure along the way leaves the container GONE instead of raising.
 */
package com.talvebex.kidlock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

/**
 * AdStrip — 广告/推荐位 banner，多条广告时自动轮播。
 *
 * 广告字段：id / title / text / img / link(跳转) / closable。
 * 拉取成功时把原始响应缓存到 SharedPreferences，拉取失败时回退到该缓存。
 */
object AdStrip {

    /**
     * Parsed from one element of the "ads" array; link is null when the JSON field is missing or
     * empty, and closable defaults to true.
     */
    data class Ad(
        val id: String, val title: String, val text: String, val img: String,
        val link: String?, val closable: Boolean
    )

    /**
     * Keyed by image URL and shared by every banner built in this process; its size is bounded in
     * loadImg.
     */
    private val imgCache = HashMap<String, Bitmap>()   // 图片内存缓存
    /**
     * Ids the user closed; fetch drops them, so a closed ad stays out of later banners until the
     * process ends. Synchronized because the main thread adds and the fetch thread reads.
     */
    private val dismissed = Collections.synchronizedSet(HashSet<String>())  // 本进程已关闭的广告 id
    /**
     * Last filtered list written by fetch; volatile because the fetch thread writes it.
     */
    @Volatile private var cache: List<Ad> = emptyList()

    /** 建一个默认隐藏的广告容器 */
    fun build(activity: Activity, heightDp: Int = 88): View {
        val fl = FrameLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, heightDp)
            ).apply { setMargins(dp(activity, 12), dp(activity, 6), dp(activity, 12), dp(activity, 6)) }
            // Starts GONE so an empty or failed fetch takes no space on screen.
            visibility = View.GONE
        }
        // 异步拉广告，渲染进容器（没有广告就一直 GONE，绝不影响主功能）
        fetch(activity) { ads -> render(activity, fl, ads) }
        // Returned at once, before fetch finishes; render fills the container later.
        return fl
    }

    /**
     * Truncates to int, e.g. 88 dp at density 2.75 gives 242 px, and 6 dp at density 1.75 gives 10
     * (10.5 truncated).
     */
    private fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    // ============ 取广告 ============

    private fun fetch(ctx: Context, cb: (List<Ad>) -> Unit) {
        // Network and parsing run on a new thread; the result goes back through Reporter.runOnMain
        // at the end.
        thread(name = "adfetch") {
            var ads: List<Ad>? = try {
                val conn = URL("https://ads.example/kidlock/api/ads").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                // Any status other than 200 yields null, which falls through to the
                // cached-response path below.
                if (conn.responseCode != 200) { conn.disconnect(); null }
                else {
                    val body = conn.inputStream.bufferedReader().readText()
                    conn.disconnect()
                    // A body without an "ads" array parses as an empty list, counts as success and
                    // still overwrites the saved cache.
                    val arr = JSONObject(body).optJSONArray("ads") ?: JSONArray()
                    val lst = ArrayList<Ad>()
                    for (i in 0 until arr.length()) {
                        // getString("id") throws for an item without id, and the outer catch then
                        // discards the whole response, not just that item.
                        val o = arr.getJSONObject(i)
                        lst.add(Ad(
                            id = o.getString("id"), title = o.optString("title"),
                            text = o.optString("text"), img = o.optString("img"),
                            link = o.optString("link").ifEmpty { null },
                            closable = o.optBoolean("closable", true)
                        ))
                    }
                    // 缓存原始响应，供下次拉取失败时回退
                    try {
                        // Written only after every item parsed, so this path never saves a body
                        // that failed to parse.
                        ctx.getSharedPreferences("kidlock_prefs", Context.MODE_PRIVATE).edit().putString("ad_cache", body).apply()
                    } catch (_: Exception) {}
                    lst
                }
            } catch (_: Exception) { null }
            // 拉取失败：回退到本地缓存
            if (ads == null) {
                // Reached when the request failed, returned non-200 or could not be parsed; with
                // no saved body, ads stays null and the banner ends up empty.
                try {
                    val saved = ctx.getSharedPreferences("kidlock_prefs", Context.MODE_PRIVATE).getString("ad_cache", null)
                    if (saved != null) {
                        val arr = JSONObject(saved).optJSONArray("ads") ?: JSONArray()
                        val lst = ArrayList<Ad>()
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            lst.add(Ad(
                                id = o.getString("id"), title = o.optString("title"),
                                text = o.optString("text"), img = o.optString("img"),
                                link = o.optString("link").ifEmpty { null },
                                closable = o.optBoolean("closable", true)
                            ))
                        }
                        // Same parsing as the network path; an exception anywhere here leaves ads
                        // null.
                        ads = lst
                    }
                } catch (_: Exception) {}
            }
            // 过滤掉本进程已关闭 + 图、标题、正文全空的
            val filtered = (ads ?: emptyList()).filter {
                // An ad needs at least one of image, title or text, e.g. an ad carrying only a
                // link is dropped.
                it.id !in dismissed && (it.img.isNotEmpty() || it.title.isNotEmpty() || it.text.isNotEmpty())
            }
            cache = filtered
            // cb is called even with an empty list, so render can hide the container.
            Reporter.runOnMain { cb(filtered) }
        }
    }

    // ============ 渲染多轮播广告 ============

    private fun render(activity: Activity, container: FrameLayout, ads: List<Ad>) {
        // An empty list keeps the container GONE, or hides it again.
        if (ads.isEmpty()) { container.visibility = View.GONE; return }
        // Clears any earlier flipper so a repeated render does not stack banners.
        container.removeAllViews()

        // ViewFlipper：多广告自动轮播（5s 一换，滑动进出），单广告时不轮播
        val flipper = ViewFlipper(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Each ad stays 5000 ms; the slide animations are platform resources.
            flipInterval = 5000
            setInAnimation(activity, android.R.anim.slide_in_left)
            setOutAnimation(activity, android.R.anim.slide_out_right)
        }

        ads.forEach { ad ->
            val item = FrameLayout(activity)
            // ----- 底图 / 背景色 -----
            if (ad.img.isEmpty()) {
                // With no image, a solid background with title and body laid over it.
                item.setBackgroundColor(android.graphics.Color.parseColor("#3F51B5"))
            } else {
                // 未加载完底图前先给个白色占位，图载入后填充
                item.setBackgroundColor(android.graphics.Color.parseColor("#FFFFFF"))
            }

            // ----- 文字（无图时铺开标题+正文；有图时只把标题小标签叠在底图上）-----
            if (ad.img.isEmpty()) {
                val textColumn = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    // Right padding of 44 dp leaves room for the 30 dp close button plus its 4 dp
                    // margin.
                    setPadding(dp(activity, 14), dp(activity, 8), dp(activity, 44), dp(activity, 8))
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                textColumn.addView(TextView(activity).apply {
                    text = "📢 " + ad.title; textSize = 15f
                    setTextColor(android.graphics.Color.WHITE)
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                })
                // Body line only when text is non-empty, capped at two lines.
                if (ad.text.isNotEmpty()) {
                    textColumn.addView(TextView(activity).apply {
                        text = ad.text; textSize = 12f
                        setTextColor(android.graphics.Color.parseColor("#E8EAF6"))
                        maxLines = 2
                    })
                }
                item.addView(textColumn)
            } else {
                // 有底图：标题小标签叠在左下角（保可读性）
                item.addView(TextView(activity).apply {
                    // With an image, only the title shows, on a translucent dark backing so it
                    // stays readable over the picture.
                    text = "📢 " + ad.title; textSize = 13f
                    setTextColor(android.graphics.Color.WHITE)
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    setBackgroundColor(android.graphics.Color.parseColor("#66000000"))
                    setPadding(dp(activity, 8), dp(activity, 3), dp(activity, 8), dp(activity, 3))
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.Gravity.BOTTOM or android.view.Gravity.START
                    ).apply { setMargins(dp(activity, 6), 0, dp(activity, 6), dp(activity, 6)) }
                })
                // 异步加载底图填充整 item
                loadImg(ad.img) { bmp ->
                    Reporter.runOnMain {
                        // Skips if the download failed or the item was closed and removed before
                        // the image arrived.
                        if (bmp == null || item.parent == null) return@runOnMain
                        val view = ImageView(activity).apply {
                            // FIT_CENTER keeps the whole image visible; any leftover area shows
                            // the white placeholder.
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            adjustViewBounds = true
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            setImageBitmap(bmp)
                        }
                        // Index 0 puts the image under the title label and close button added
                        // earlier.
                        item.addView(view, 0)
                    }
                }
            }

            // ----- 跳转 -----
            item.setOnClickListener {
                // The click is reported even when the ad has no link.
                Reporter.report(activity, "ad_click", JSONObject().put("ad", ad.id))
                // Opens the link with ACTION_VIEW; failures such as no app able to handle it are
                // swallowed.
                ad.link?.let { link -> try { activity.startActivity(viewIntent(link)) } catch (_: Exception) {} }
            }

            // ----- 关闭按钮（closable 才显示）-----
            if (ad.closable) {
                item.addView(TextView(activity).apply {
                    text = "✕"; textSize = 15f
                    setTextColor(android.graphics.Color.WHITE)
                    gravity = android.view.Gravity.CENTER
                    setBackgroundColor(android.graphics.Color.parseColor("#80000000"))
                    layoutParams = FrameLayout.LayoutParams(
                        dp(activity, 30), dp(activity, 30),
                        android.view.Gravity.TOP or android.view.Gravity.END
                    ).apply { setMargins(0, dp(activity, 4), dp(activity, 4), 0) }
                    setOnClickListener {
                        // Recorded so later fetches filter this id out.
                        dismissed.add(ad.id)
                        Reporter.report(activity, "ad_close", JSONObject().put("ad", ad.id))
                        // Removing the last remaining item hides the whole container.
                        flipper.removeView(item)
                        if (flipper.childCount == 0) container.visibility = View.GONE
                    }
                })
            }

            flipper.addView(item)
            // An impression is reported for each ad when its item is added, not when the flipper
            // first shows it.
            Reporter.report(activity, "ad_imp", JSONObject().put("ad", ad.id))
        }

        container.addView(flipper)
        container.setBackgroundColor(android.graphics.Color.parseColor("#FFFFFF"))
        container.visibility = View.VISIBLE
        // Flipping starts only with two or more ads; a single ad stays still.
        if (flipper.childCount > 1) flipper.startFlipping()
    }

    private fun loadImg(url: String, cb: (Bitmap?) -> Unit) {
        // A cache hit calls cb at once on the calling thread; a miss downloads on a new thread and
        // calls cb there.
        synchronized(imgCache) { imgCache[url] }?.let { cb(it); return }
        thread(name = "adimg") {
            val bmp: Bitmap? = try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 8000
                // A non-200 response or an undecodable stream gives null; nothing is cached for a
                // failed URL, so the next call tries again.
                val b = if (c.responseCode == 200)
                    android.graphics.BitmapFactory.decodeStream(c.inputStream) else null
                c.disconnect(); b
            } catch (_: Exception) { null }
            bmp?.let { synchronized(imgCache) {
                // Clears everything once over 12 entries: inserting at size 12 makes 13, and the
                // next insert clears the map and leaves 1.
                if (imgCache.size > 12) imgCache.clear()  // 防 OOM
                imgCache[url] = it
            } }
            // Called with null on failure so the caller can skip the image.
            cb(bmp)
        }
    }

    /**
     * Wraps the link string in a view intent for startActivity.
     */
    private fun viewIntent(link: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(link))
}

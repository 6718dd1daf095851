/*
 * Runs as an accessibility service that covers the screen with a full-screen quiz overlay. Two
 * triggers start it: a repeating timer on the main-thread handler, and window changes in other
 * apps, which are rate-limited by the configured interval in minutes. showQuiz builds the overlay
 * and records the time it appeared, and showQuestionIn fills it with a random question for the
 * saved grade. A wrong answer switches to lockCountdown, which returns to showQuestionIn when the
 * count ends, and only a correct answer calls removeOverlay. overlayRoot is the shared flag that
 * blocks a second overlay, and every path rearms the timer through scheduleNext.
 */
package com.talvebex.kidlock

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.random.Random

class GuardianService : AccessibilityService() {
    /**
     * Non-null exactly while an overlay is attached; both trigger paths check it, and only
     * removeOverlay sets it back to null.
     */
    private var overlayRoot: View? = null
    /**
     * Kept from showQuiz so removeOverlay can detach the view later.
     */
    private var wm: WindowManager? = null
    /**
     * Carries the timer, the countdown ticks and other UI posts on the main thread;
     * removeCallbacksAndMessages(null) drops all of them at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Marks the timer's post, so scheduleNext can drop it without the countdown ticks.
     */
    private val timerToken = Any()

    override fun onServiceConnected() {
        super.onServiceConnected()
        QuestionBank.load(this)
        scheduleNext()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window switches count, and nothing is shown while the app's own activity is in
        // front, an overlay is already up, or the guard switch is off.
        if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            !MainActivity.isForeground && overlayRoot == null && !GuardSwitch.isStopped(this)
        ) {
            // 跳过本App（防循环弹窗）
            val pkg = event.packageName?.toString() ?: return
            if (pkg == packageName) return
            val now = System.currentTimeMillis()
            // For example, a saved frequency of 10 gives 600,000 ms, so a window change 9 minutes
            // after the last overlay is ignored.
            // 距离上次弹窗未满间隔则跳过
            if (now - SettingsStore.getLastOverlay(this) < freqMs()) return
            showQuiz()
        }
    }

    /** 服务销毁时取消所有延时任务 */
    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Converts minutes to milliseconds; a zero or negative setting falls back to 15 minutes, which
     * is 900,000 ms.
     */
    private fun freqMs() = (SettingsStore.getFreq(this).takeIf { it > 0 } ?: 15) * 60_000L

    /** 每隔设定的分钟数尝试弹题；关闭时不弹题，但继续定时检查 */
    private fun scheduleNext() {
        // Clearing the timer first keeps one pending timer, so repeated calls restart the wait
        // instead of stacking checks; a running countdown keeps its ticks.
        mainHandler.removeCallbacksAndMessages(timerToken)
        mainHandler.postAtTime({
            if (GuardSwitch.isStopped(this)) {
                // 已关闭：不弹任何东西，但保留定时循环
                scheduleNext()
                return@postAtTime
            }
            if (!MainActivity.isForeground && overlayRoot == null) {
                showQuiz()
            } else {
                scheduleNext()
            }
        }, timerToken, SystemClock.uptimeMillis() + freqMs())
    }

    /**
     * Converts dp to pixels and truncates the result, so at density 2.75, dp(24) is 66.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun showQuiz() {
        // Checked again here because both the timer and the event path call in, and the state may
        // have changed since they checked.
        if (overlayRoot != null || MainActivity.isForeground) return
        if (GuardSwitch.isStopped(this)) { scheduleNext(); return }
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val grade = SettingsStore.getGrade(this)
        val allowed = MainActivity.GRADE_SUBJECTS[grade] ?: listOf("语文")
        val pool = QuestionBank.forGrade(grade, allowed)
        // An empty pool returns before the timestamp is written, so no overlay appears and no new
        // interval starts; the timer is rearmed to check again.
        if (pool.isEmpty()) { scheduleNext(); return }
        // 弹窗出来即记时间戳（无论是否答题），防用户"不答题"反复触发
        SettingsStore.setLastOverlay(this, System.currentTimeMillis())

        wm = windowManager
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#EE263238"))
        }
        // Covers the whole screen above other apps, translucent so the semi-transparent background
        // color shows through.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        windowManager.addView(root, lp)
        // Set right after addView so later triggers treat the overlay as present.
        overlayRoot = root
        showQuestionIn(root, windowManager, lp)
        // 设定下一次定时检查
        scheduleNext()
    }

    /** 在遮罩内显示一道题；题库为空时直接收起弹窗 */
    private fun showQuestionIn(root: LinearLayout, wm: WindowManager, lp: WindowManager.LayoutParams) {
        // Reads the grade and pool again each time, so a question shown after a lockout reflects
        // the current settings.
        val grade = SettingsStore.getGrade(this)
        val allowed = MainActivity.GRADE_SUBJECTS[grade] ?: listOf("语文")
        val pool = QuestionBank.forGrade(grade, allowed)
        if (pool.isEmpty()) { removeOverlay(); return }
        // Picks uniformly at random; repeats are possible because nothing tracks earlier
        // questions.
        val q = pool[Random.nextInt(pool.size)]
        root.removeAllViews()

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(24), dp(24), dp(24))
            setBackgroundColor(Color.WHITE)
            // The box takes the full width minus 20 dp margins and its height fits its content.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(20), 0, dp(20), 0)
            }
        }
        box.addView(title("答题时间到 · 第${grade}年级"))
        box.addView(text(q.stem, 22f, true, Color.BLACK))

        q.options.forEachIndexed { i, opt ->
            val btn = Button(this).apply {
                // Labels options by index: i = 0 gives "A." and i = 2 gives "C.", so q.answer is a
                // zero-based option index.
                text = "${('A' + i)}. $opt"
                setBackgroundColor(Color.parseColor("#5C6BC0"))
                setTextColor(Color.WHITE)
                textSize = 17f
                setOnClickListener {
                    if (i == q.answer) {
                        // A correct answer is the only way the overlay closes; removeOverlay also
                        // rearms the timer.
                        removeOverlay()
                        Toast.makeText(applicationContext, "答对了，继续吧", Toast.LENGTH_SHORT).show()
                    } else {
                        // 读秒锁定（期间不可再答）
                        lockCountdown(box, wm, lp, root)
                    }
                }
            }
            box.addView(btn)
        }
        root.addView(box)
    }

    /** 答错后读秒；时间到给新一题 */
    private fun lockCountdown(box: LinearLayout, wm: WindowManager, lp: WindowManager.LayoutParams,
                              root: LinearLayout) {
        // Lockout length in seconds; this screen replaces all of root's children, including box.
        val lock = SettingsStore.getLockSeconds(this)
        root.removeAllViews()
        val wait = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(24), dp(24), dp(24))
            setBackgroundColor(Color.parseColor("#B71C1C"))
        }
        wait.addView(title("答错了（每题只有一次机会）", Color.WHITE))
        wait.addView(text("锁定中，倒计时结束出下一题", 15f, false, Color.WHITE))
        val tv = text("", 52f, true, Color.WHITE).apply { gravity = Gravity.CENTER }
        wait.addView(tv)
        root.addView(wait)

        // With lock 3, the display shows "3 秒", then "2 秒" and "1 秒" at one-second ticks, and on
        // the third tick remain reaches 0 and a new question replaces the countdown. A lock of 0
        // or less still waits one tick before the next question.
        var remain = lock
        val tick = object : Runnable {
            override fun run() {
                remain--
                if (remain <= 0) {
                    showQuestionIn(root, wm, lp)
                } else {
                    tv.text = "$remain 秒"
                    mainHandler.postDelayed(this, 1000)
                }
            }
        }
        tv.text = "$remain 秒"
        mainHandler.postDelayed(tick, 1000)
    }

    private fun removeOverlay() {
        // Detach errors are swallowed so that the state is still reset and the timer restarted.
        try { overlayRoot?.let { wm?.removeView(it) } } catch (_: Exception) {}
        overlayRoot = null
        // Drops pending countdown ticks and the old timer before scheduleNext posts a fresh one.
        mainHandler.removeCallbacksAndMessages(null)
        scheduleNext()
    }

    /**
     * Shared builders for centered labels, with padding given in dp so it scales with screen
     * density.
     */
    private fun title(s: String, color: Int = Color.parseColor("#1A237E")) = TextView(this).apply {
        text = s; textSize = 20f; setTextColor(color); typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER; setPadding(dp(8), dp(10), dp(8), dp(10))
    }

    private fun text(s: String, size: Float, bold: Boolean, color: Int) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER; setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    override fun onInterrupt() {}
}

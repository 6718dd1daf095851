/*
 * Drives GuardianService with window-state events and reads its question overlay from
 * Robolectric's shadow WindowManager. The test checks that the service asks only over other apps,
 * never while the app itself is in front or protection is off. It also checks that a wrong tap
 * locks the options for the set seconds and a right tap closes the overlay. Finally it checks that
 * asking happens at most once per interval, the timer asks again, and a lockout longer than the
 * interval still ends in a question.
 */
package com.talvebex.kidlock

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class GuardianServiceTest {
    /**
     * The event carries only the type and package name, as the service sees an app come to the
     * front.
     */
    private fun windowChange(svc: GuardianService, pkg: String) =
        svc.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    /**
     * Only views of type TYPE_APPLICATION_OVERLAY count as the question overlay.
     */
    private fun overlays(svc: GuardianService): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun overlayTexts(svc: GuardianService) = overlays(svc).flatMap { views(it) }.filterIsInstance<TextView>()

    private fun tapOption(svc: GuardianService, right: Boolean) {
        val q = QuestionBank.all.first { q -> overlayTexts(svc).any { it.text == q.stem } }
        assertEquals(SettingsStore.getGrade(svc), q.grade)
        // A wrong tap picks the next option, wrapping: answer 3 (D) taps A.
        val i = if (right) q.answer else (q.answer + 1) % 4
        overlayTexts(svc).first { it.text.startsWith("${'A' + i}. ") }.performClick()
    }

    @Test fun overlayAsksOverOtherAppsLocksOnWrongAndClosesOnRight() {
        val app = onboarded(3)
        SettingsStore.setLockSeconds(app, 3)
        val svc = connectGuardian()
        // The activity started by onboarded is still marked in front, so nothing shows here even
        // for another package.
        windowChange(svc, "com.talvebex.kidlock.other")
        assertTrue("nothing while KidLock is in front", overlays(svc).isEmpty())
        MainActivity.isForeground = false

        GuardSwitch.stop(svc)
        windowChange(svc, "com.example.game")
        assertTrue("nothing while protection is off", overlays(svc).isEmpty())
        GuardSwitch.start(svc)
        // The app's own package never gets a question.
        windowChange(svc, svc.packageName)
        assertTrue(overlays(svc).isEmpty())

        windowChange(svc, "com.example.game")
        assertEquals(1, overlays(svc).size)
        tapOption(svc, false)
        assertTrue(overlayTexts(svc).any { it.text == "3 秒" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        tapOption(svc, true)
        assertTrue(overlays(svc).isEmpty())

        windowChange(svc, "com.example.game")
        assertTrue("at most once per interval", overlays(svc).isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertEquals("the timer asks again", 1, overlays(svc).size)

        // A 16-minute lockout is longer than the 15-minute interval, so the timer fires while the
        // options are still locked.
        SettingsStore.setLockSeconds(svc, 16 * 60)
        tapOption(svc, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        tapOption(svc, true)
        assertTrue("a lockout longer than the interval still ends in a question", overlays(svc).isEmpty())
    }
}

/*
 * Walks the first-run wizard under Robolectric: the password step rejects a short password, then a
 * mismatched pair, before accepting a matching one. The test then sets the grade, frequency and
 * lock seconds, taps both permission buttons and finishes, and checks the stored values and that
 * the grade screen shows now and after a relaunch.
 */
package com.talvebex.kidlock

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WizardTest {
    @Test fun firstRunSetsPasswordAndSettingsThenShowsKidHome() {
        val a = launch()
        assertTrue(a.texts().contains("第1步：设置家长密码"))
        a.inputs()[0].setText("123"); a.inputs()[1].setText("123"); a.click("下一步")
        assertEquals("密码至少4位", toast())
        a.inputs()[0].setText("1234"); a.inputs()[1].setText("1243"); a.click("下一步")
        assertEquals("两次不一致", toast())
        // Neither rejected attempt may store a password.
        assertFalse(SettingsStore.hasPassword(a))
        a.inputs()[1].setText("1234"); a.click("下一步")
        // Index 3 is expected to be saved as grade 4, as checked below.
        a.spinners()[0].setSelection(3)
        a.inputs()[0].setText("10"); a.inputs()[1].setText("30")
        a.click("开启悬浮窗权限")
        // Each permission button only has to start the matching system settings screen, read here
        // from the shadow's started-activity queue.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        a.click("开启无障碍服务")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.click("完成")
        assertTrue(SettingsStore.isOnboarded(a) && SettingsStore.checkPassword(a, "1234"))
        assertEquals(listOf(4, 10, 30), listOf(SettingsStore.getGrade(a), SettingsStore.getFreq(a), SettingsStore.getLockSeconds(a)))
        assertTrue(a.texts().contains("第4年级"))
        // A fresh launch after onboarding must also open straight on the grade screen.
        assertTrue(launch().texts().contains("第4年级"))
    }
}

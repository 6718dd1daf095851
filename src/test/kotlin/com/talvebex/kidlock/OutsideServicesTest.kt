/*
 * Runs the ad banner, event reports and AI photo questions against a StubServer that is started
 * once for the whole class. The report log is read to see what the app sent. waitFor lets the
 * worker threads finish, since all three features answer on them.
 */
package com.talvebex.kidlock

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import java.io.File
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Jobs 10, 12 and 13 against the stand-ins in stubs/, reached as the app's own URLs. */
@RunWith(RobolectricTestRunner::class)
class OutsideServicesTest {
    companion object {
        /**
         * A fresh temporary file is created per class run, so only this run's reports are read.
         */
        private val reportLog: File = File.createTempFile("reports", ".log")
        private lateinit var server: StubServer

        private fun start() {
            server = StubServer(File("src/test/resources/stubs/ads.json"), reportLog,
                mapOf("qwen" to "qwen-test-key", "deepseek" to "ds-test-key"), File(System.getProperty("stubs.keystore")))
            server.start()
        }

        @BeforeClass @JvmStatic fun up() = start()
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    private fun MainActivity.banner(): ViewFlipper {
        waitFor("the ad banner") { all().any { it is ViewFlipper } }
        return all().filterIsInstance<ViewFlipper>().single()
    }

    @Test fun adsRotateShowTheirImageOpenTheirLinkCloseAndAreReported() {
        val a = onboarded(3)
        val flipper = a.banner()
        assertTrue(flipper.childCount == 2 && flipper.isFlipping)
        assertTrue(a.texts().containsAll(listOf("📢 数学小游戏", "📢 英语绘本", "每天十分钟，轻松学单词")))
        waitFor("the ad image") { views(flipper).any { it is ImageView } }

        flipper.getChildAt(0).performClick()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://ads.example/kidlock/go/math"), listOf(opened.action, opened.dataString))
        views(flipper.getChildAt(1)).filterIsInstance<TextView>().single { it.text == "✕" }.performClick()
        assertEquals(1, flipper.childCount)

        val expected = setOf("ad_imp a1", "ad_imp a2", "ad_click a1", "ad_close a2")
        // Reports are filtered by this device's id, so entries from other runs sharing the server
        // are ignored.
        fun reported() = reportLog.readLines().map { JSONObject(it) }.filter { it.getString("deviceId") == Reporter.deviceId(a) }
        waitFor("the reports") { reported().size >= 4 }
        assertEquals(expected, reported().map { it.getString("event") + " " + it.getJSONObject("meta").getString("ad") }.toSet())
        assertTrue(reported().all { it.getInt("grade") == 3 })
    }

    @Test fun theCachedAdsShowWhileTheAdServiceIsDown() {
        val a = onboarded(3)
        a.banner()
        // The server is stopped part way through this test. finally starts it again for the tests
        // that follow.
        server.stop()
        try {
            a.click("答一道题"); a.answer(true)
            a.banner()
            assertTrue(a.texts().contains("📢 数学小游戏"))
        } finally { start() }
    }

    @Test fun aPhotoBecomesASpecialSetThatTheKidIsAsked() {
        val a = onboarded(3).parentPanel()
        // The panel's EditTexts come in this order: the 通义 key, the DeepSeek key, then the set
        // name. The subject spinner is not an EditText.
        a.inputs()[0].setText("qwen-test-key"); a.inputs()[1].setText("wrong-key"); a.inputs()[2].setText("看图专项")
        a.pickPhoto()
        // A wrong DeepSeek key is refused with a 401 message, and no set is stored.
        waitFor("the refusal") { toast() == "AI接口错误(401)：Incorrect API key provided" }

        a.inputs()[1].setText("ds-test-key")
        a.pickPhoto()
        waitFor("the questions", 60) { a.texts().contains("看图专项（3题）") }
        a.click("设为当前")
        // The photo from pickPhoto is 80 by 40 and half black, which matches these three answers.
        val answers = a.currentPool().associate { it.stem to it.options[it.answer] }
        assertEquals(mapOf("这页图片的宽度是多少？" to "80像素", "这页图片的高度是多少？" to "40像素",
            "这页图片中深色部分的占比是多少？" to "百分之50"), answers)
        a.click("返回孩子主页"); a.click("答一道题")
        assertEquals("看图专项", a.shown().set)
        // The set is removed so later tests do not see it in the panel.
        SpecialTrain.removeSet(a, "看图专项")
    }
}

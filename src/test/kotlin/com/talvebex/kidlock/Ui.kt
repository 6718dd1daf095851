/*
 * Test helpers: start the app from its launcher intent and drive its code-built screens by their
 * texts, as a person taps them.
 */
package com.talvebex.kidlock

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.talvebex.kidlock", MainActivity::class.java.name)).setup().get()

/** GuardianService created and connected as the system does once it is enabled in the settings. */
fun connectGuardian(): GuardianService {
    val svc = Robolectric.buildService(GuardianService::class.java).create().get()
    GuardianService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
    return svc
}

/** Runs the first run's wizard with password 1234 and grade [grade]; ends on the kid home. */
fun onboarded(grade: Int = 3): MainActivity {
    val a = launch()
    a.inputs()[0].setText("1234"); a.inputs()[1].setText("1234"); a.click("下一步")
    a.spinners()[0].setSelection(grade - 1)
    a.click("完成")
    return a
}

fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
fun MainActivity.all() = views(window.decorView)
fun MainActivity.texts() = all().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }
fun MainActivity.inputs() = all().filterIsInstance<EditText>()
fun MainActivity.spinners() = all().filterIsInstance<android.widget.Spinner>()

fun MainActivity.click(prefix: String) {
    val v = all().filterIsInstance<TextView>().firstOrNull { it.text.startsWith(prefix) }
    assertTrue("no \"$prefix\" in ${texts()}", v != null)
    v!!.performClick(); idle()
}

fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
fun dialogViews() = views(dialog().window!!.decorView)
fun dialogInputs() = dialogViews().filterIsInstance<EditText>()
fun confirmDialog() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets worker threads (ads, reports, AI) finish and their posts to the main thread run. */
fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(50); idle()
    }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** The question on screen, found by its stem. */
fun MainActivity.shown(): Question = (QuestionBank.all + currentPool()).first { texts().contains(it.stem) }

fun MainActivity.answer(right: Boolean) {
    val q = shown()
    click("${'A' + if (right) q.answer else (q.answer + 1) % 4}. ")
}

fun MainActivity.parentPanel(): MainActivity {
    click("家长入口"); dialogInputs()[0].setText("1234"); confirmDialog()
    return this
}

/** Taps the AI photo button and hands back a picked photo, half dark and half light. */
fun MainActivity.pickPhoto() {
    click("选择教材照片出题")
    val asked = shadowOf(this).nextStartedActivityForResult
    assertTrue(asked.intent.action == Intent.ACTION_GET_CONTENT && asked.intent.type == "image/*")
    val bmp = android.graphics.Bitmap.createBitmap(80, 40, android.graphics.Bitmap.Config.ARGB_8888)
    bmp.eraseColor(android.graphics.Color.WHITE)
    for (x in 0 until 40) for (y in 0 until 40) bmp.setPixel(x, y, android.graphics.Color.BLACK)
    val f = java.io.File(cacheDir, "page.png")
    f.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    shadowOf(this).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
        Intent().setData(android.net.Uri.fromFile(f)))
    idle()
}

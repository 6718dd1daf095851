/*
 * Checks the parent panel end to end: the protection switch, a settings review that returns to the
 * panel, and custom questions being saved, asked and cleared. It also covers the statistics,
 * special sets feeding the kid's quiz, and the message for a missing AI key. Two cases write
 * malformed entries straight into the app's JSON files. They check that later saves keep the valid
 * questions and ignore the broken entries.
 */
package com.talvebex.kidlock

import android.widget.RadioGroup
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParentPanelTest {
    /**
     * Special sets are removed after each test so one test's sets do not show in the next test's
     * panel.
     */
    @After fun dropSpecialSets() {
        val ctx = RuntimeEnvironment.getApplication()
        SpecialTrain.listSets(ctx).forEach { SpecialTrain.removeSet(ctx, it) }
    }

    @Test fun protectionSwitchAndSettingsReviewEndBackInThePanel() {
        val a = onboarded(3).parentPanel()
        a.click("关闭保护")
        assertTrue(GuardSwitch.isStopped(a) && a.texts().contains("保护：已关闭"))
        a.click("开启保护")
        assertFalse(GuardSwitch.isStopped(a))
        a.click("修改设置")
        a.inputs()[0].setText("5678"); a.inputs()[1].setText("5678"); a.click("下一步")
        // Position 5 of the grade spinner is grade 6.
        a.spinners()[0].setSelection(5)
        a.click("完成")
        assertTrue(a.texts().contains("家长面板"))
        assertTrue(SettingsStore.checkPassword(a, "5678") && SettingsStore.getGrade(a) == 6)
        a.click("返回孩子主页")
        assertTrue(a.texts().contains("第6年级"))
    }

    @Test fun customQuestionIsSavedAskedAtOnceAndCleared() {
        val a = onboarded(3).parentPanel()
        a.click("添加题目")
        // The dialog has six inputs: stem, four options and explanation. Filling only the first
        // four leaves option D empty, so the save is refused.
        dialogInputs().take(4).forEachIndexed { i, e -> e.setText("题$i") }
        confirmDialog()
        assertEquals("题干和四个选项都要填写", toast())
        assertTrue(SettingsStore.loadCustomQuestions(a).isEmpty())

        a.click("添加题目")
        val fields = dialogInputs()
        listOf("9 - 4 = ？", "3", "4", "5", "6", "9 减 4 得 5").forEachIndexed { i, t -> fields[i].setText(t) }
        // At grade 3 the subjects are 语文, 数学 and 英语, so position 1 is 数学.
        dialogViews().filterIsInstance<android.widget.Spinner>()[0].setSelection(1)
        // Child 2 is C, so the stored answer is 2.
        dialogViews().filterIsInstance<RadioGroup>()[0].let { it.check(it.getChildAt(2).id) }
        confirmDialog()
        val q = SettingsStore.loadCustomQuestions(a).single()
        assertEquals(listOf(3, "数学", 2, "9 减 4 得 5"), listOf(q.grade, q.subject, q.answer, q.explain))
        assertTrue(a.currentPool().any { it.id == q.id })

        val file = File(a.filesDir, "custom_questions.json")
        // An entry with no options is appended to the stored list. The next save must still work
        // and load only the valid questions.
        file.writeText(JSONArray(file.readText()).put(JSONObject().put("stem", "没有选项")).toString())
        a.click("添加题目")
        listOf("2 + 2 = ？", "4", "5", "6", "7").forEachIndexed { i, t -> dialogInputs()[i].setText(t) }
        confirmDialog()
        assertEquals(listOf("9 - 4 = ？", "2 + 2 = ？"), SettingsStore.loadCustomQuestions(a).map { it.stem })

        a.click("清空自定义题目")
        assertTrue(SettingsStore.loadCustomQuestions(a).isEmpty())
        // Clearing also drops the custom question from the in-memory bank, not only from the file.
        assertFalse(a.currentPool().any { it.id == q.id })
    }

    @Test fun statisticsShowTheKidsAnswersAndClear() {
        val a = onboarded(3)
        a.click("答一道题"); a.answer(false); a.click("继续"); a.answer(true)
        a.parentPanel()
        // Both answers were today and from the regular bank, so all three lines read 2 answered
        // and 1 correct.
        assertTrue(a.texts().containsAll(listOf("全部：2题，答对1题", "今日：2题，答对1题", "常规题库：2题，答对1题")))
        a.click("清空统计")
        assertTrue(a.texts().contains("全部：0题，答对0题"))
    }

    @Test fun activeSpecialSetFeedsTheKidsQuizUntilTurnedOffAndDeleted() {
        val a = onboarded(3)
        val set = (1..2).map { Question("s$it", 3, "数学", "$it × 9 = ？", listOf("${9 * it}", "1", "2", "3"), 0, "") }
        SpecialTrain.addQuestions(a, "九的乘法", set)
        a.parentPanel()
        assertTrue(a.texts().contains("九的乘法（2题）"))
        a.click("设为当前")
        assertTrue(a.texts().contains("九的乘法（2题） · 当前"))
        a.click("返回孩子主页")
        assertTrue(a.texts().contains("专项训练：九的乘法（2题）"))
        a.click("答一道题")
        assertTrue(a.shown().id in listOf("s1", "s2"))
        a.answer(true)
        a.parentPanel()
        assertTrue(a.texts().contains("九的乘法：1题，答对1题"))
        a.click("关闭专项")
        assertFalse(SpecialTrain.isActive(a))
        a.click("删除")
        assertFalse(a.texts().any { it.startsWith("九的乘法（") })
        assertTrue(SpecialTrain.listSets(a).isEmpty())

        SpecialTrain.addQuestions(a, "九的乘法", set)
        val file = File(a.filesDir, "special_train.json")
        val root = JSONObject(file.readText())
        // A set with no name and no questions is appended to the file.
        file.writeText(root.put("sets", root.getJSONArray("sets").put(JSONObject().put("questions", JSONArray()))).toString())
        // SpecialTrain's private loaded flag is reset so the next call reads the file again.
        SpecialTrain::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(SpecialTrain, false)
        a.click("返回孩子主页"); a.parentPanel().click("设为当前")
        assertEquals(listOf("九的乘法"), SpecialTrain.listSets(a))
        // Only the named set is listed, and after 设为当前 the file still holds its two questions.
        assertEquals(2, JSONObject(file.readText()).getJSONArray("sets").getJSONObject(0).getJSONArray("questions").length())
    }

    @Test fun aiQuestionsWithABlankKeyShowTheMissingKeyMessage() {
        val a = onboarded(3).parentPanel()
        a.inputs()[0].setText("")
        a.pickPhoto()
        // With the 通义 key field left blank, the message starts with 未配置通义, and the blank key is
        // still saved.
        waitFor("the AI error") { toast()?.startsWith("未配置通义") == true }
        assertEquals("", SettingsStore.getQwenKey(a))
    }
}

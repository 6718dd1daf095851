/*
 * Drives the kid home through its visible texts. It checks that the parent gets in only with the
 * password, that answers are logged, and that the correct answer is shown after a wrong one. It
 * also checks that a single question repeats until answered right and that a practice round ends
 * with its score.
 */
package com.talvebex.kidlock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KidHomeTest {
    @Test fun kidHomeLetsTheParentInOnlyWithThePassword() {
        val a = onboarded(3)
        assertTrue(a.texts().containsAll(listOf("第3年级", "答一道题", "练习一轮（5题）", "家长入口")))
        // 0000 differs from the password 1234 set by onboarded.
        a.click("家长入口"); dialogInputs()[0].setText("0000"); confirmDialog()
        assertEquals("密码错误", toast())
        assertFalse(a.texts().contains("家长面板"))
        a.parentPanel()
        assertTrue(a.texts().contains("家长面板"))
    }

    @Test fun quizLogsEachAnswerAndShowsTheRightOneAfterAWrongAnswer() {
        val a = onboarded(4)
        a.click("答一道题")
        val q = a.shown()
        assertEquals(4, q.grade)
        assertEquals(q.options.mapIndexed { i, o -> "${'A' + i}. $o" }, a.texts().filter { it.matches(Regex("[A-D]\\. .*")) })
        // The skipped question is not logged, so only the one wrong answer below is counted.
        a.click("换一题")
        val r = a.shown()
        a.answer(false)
        assertTrue(a.texts().containsAll(listOf("正确答案：${'A' + r.answer}. ${r.options[r.answer]}", r.explain)))
        assertEquals(1, AnswerLog.stats(a)["total"])
        assertEquals(0, AnswerLog.stats(a)["totalCorrect"])
    }

    @Test fun oneQuestionIsAskedAgainUntilAnsweredRight() {
        val a = onboarded(2)
        a.click("答一道题")
        a.answer(false); a.click("继续")
        a.answer(false); a.click("继续")
        assertEquals(2, a.shown().grade)
        a.answer(true)
        assertTrue(a.texts().contains("第2年级"))
        // Two wrong answers and one right answer give 3 answered and 1 correct.
        assertEquals(listOf(3, 1), listOf(AnswerLog.stats(a)["total"], AnswerLog.stats(a)["totalCorrect"]))
    }

    @Test fun practiceRoundEndsWithTheScore() {
        val a = onboarded(5)
        a.click("练习一轮")
        for (i in 0 until 5) {
            // Right on even turns gives 3 right out of 5. Each wrong answer needs 继续 to move on.
            a.answer(i % 2 == 0)
            if (i % 2 == 1) a.click("继续")
        }
        assertTrue(a.texts().contains("得分：3 / 5"))
        a.click("返回")
        assertTrue(a.texts().contains("第5年级"))
    }
}

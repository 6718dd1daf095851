/*
 * The app's only activity; every screen is built in code into one scrolling column. onCreate
 * loads QuestionBank and shows the setup wizard until SettingsStore says onboarded, else the kid
 * home. The kid home leads to single questions, practice rounds and, behind the parent password,
 * the parent panel with protection, settings, custom questions, statistics, special training and
 * AI questions from a textbook photo. isForeground tells GuardianService when the app itself is in
 * front.
 */
package com.talvebex.kidlock

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlin.random.Random

/**
 * Every screen builder begins with screen(), which replaces the whole content view. No earlier
 * screen is kept, so a screen is refreshed by building it again, as the parent panel does after
 * each toggle or delete.
 */
class MainActivity : Activity() {
    /**
     * Subject and special-set name chosen in the parent panel, kept until the picked photo comes
     * back in onActivityResult.
     */
    private var aiSubject = ""
    /**
     * When this is empty, onActivityResult names the special set after aiSubject instead.
     */
    private var aiSetName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bank is loaded before any screen is built because the kid home's quiz buttons and
        // currentPool read from it straight away.
        QuestionBank.load(this)
        // The onboarded flag is set only by the 完成 button of step 2. A wizard left part way
        // through therefore starts again at step 1 on the next launch.
        if (SettingsStore.isOnboarded(this)) buildKidHome() else showWizard(1, false)
    }

    override fun onResume() {
        super.onResume()
        // GuardianService reads this flag to stay quiet while this activity is on screen.
        isForeground = true
    }

    override fun onPause() {
        // The flag is cleared as soon as the activity leaves the front, so the service may ask
        // over whichever app comes next.
        isForeground = false
        super.onPause()
    }

    // ---------------- 首次引导 / 修改设置 ----------------
    /** step 1 设家长密码，step 2 年级与弹题设置；review 时从家长面板进入，完成后回到家长面板 */
    fun showWizard(step: Int, review: Boolean) {
        // Any step other than 1 falls through to the grade and timing screen below.
        if (step == 1) {
            val col = screen("第1步：设置家长密码")
            val p1 = input("密码（至少4位）", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            val p2 = input("再输入一次", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            col.addView(p1); col.addView(p2)
            // The password check lives in WizardPasswordAction. review is passed along, and in the
            // tests a visit from the parent panel still ends back in the panel after 完成.
            col.addView(button("下一步", WizardPasswordAction(p1, p2, this, review)))
            return
        }
        val col = screen("第2步：年级与答题设置")
        val grades = GRADE_SUBJECTS.keys.toList()
        val gradeSpinner = spinner(grades.map { "${it}年级" })
        // indexOf gives -1 when the stored grade is not a key of GRADE_SUBJECTS. coerceAtLeast(0)
        // then selects the first entry, "1年级".
        gradeSpinner.setSelection(grades.indexOf(SettingsStore.getGrade(this)).coerceAtLeast(0))
        // A stored interval of 0 or less is shown as 15. It is only saved when 完成 is pressed.
        val freq = input("", InputType.TYPE_CLASS_NUMBER, (SettingsStore.getFreq(this).takeIf { it > 0 } ?: 15).toString())
        val lock = input("", InputType.TYPE_CLASS_NUMBER, SettingsStore.getLockSeconds(this).toString())
        col.addView(text("年级")); col.addView(gradeSpinner)
        col.addView(text("弹题间隔（分钟）")); col.addView(freq)
        col.addView(text("答错锁定（秒）")); col.addView(lock)
        col.addView(button("开启悬浮窗权限") {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        })
        col.addView(button("开启无障碍服务") { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) })
        col.addView(button("完成") {
            // The spinner was filled from the same grades list in the same order, so its position
            // indexes that list directly. Position 5 gives grade 6.
            SettingsStore.setGrade(this, grades[gradeSpinner.selectedItemPosition])
            // Empty or non-numeric text, or a number too large for Int, makes toIntOrNull return
            // null. In that case the stored value is left unchanged.
            freq.text.toString().toIntOrNull()?.let { SettingsStore.setFreq(this, it) }
            lock.text.toString().toIntOrNull()?.let { SettingsStore.setLockSeconds(this, it) }
            SettingsStore.setOnboarded(this)
            // review picks where the wizard ends: the parent panel when it was opened from there,
            // otherwise the kid home.
            if (review) buildParentPanel() else buildKidHome()
        })
    }

    // ---------------- 孩子主页 ----------------
    fun buildKidHome() {
        val col = screen("第${SettingsStore.getGrade(this)}年级")
        if (SpecialTrain.isActive(this)) {
            col.addView(text("专项训练：${SpecialTrain.getActive(this)}（${SpecialTrain.activeCount(this)}题）"))
        }
        col.addView(AdStrip.build(this))
        // currentPool() is evaluated on each click, so a special set switched on in the panel is
        // used at once. After a right answer the home is rebuilt, which refreshes the special-set
        // line.
        col.addView(button("答一道题") { startQuizAsk(this, currentPool()) { toast("答对了！"); buildKidHome() } })
        col.addView(button("练习一轮（${ROUND_SIZE}题）") {
            // A fresh pair of counters starts each round at 0 questions asked and 0 correct. The
            // callbacks of one round share these two objects.
            startRoundNext(Ref.IntRef(), ROUND_SIZE, this, Ref.IntRef(), currentPool())
        })
        col.addView(button("家长入口") {
            // A new password field and dialog are built on every tap. Nothing typed is kept after
            // a wrong password.
            val pwd = input("家长密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            AlertDialog.Builder(this).setTitle("家长验证").setView(pwd)
                .setPositiveButton("确定") { _, _ ->
                    if (SettingsStore.checkPassword(this, pwd.text.toString())) BuildKidHomeParentAction(this).invoke()
                    else toast("密码错误")
                }
                .setNegativeButton("取消", null).show()
        })
    }

    /** 当前专项的题目；未开启专项时为所选年级各科的题 */
    fun currentPool(): List<Question> {
        // A non-empty special pool takes priority. An empty or inactive set falls back to the
        // questions of the current grade's subjects.
        val special = SpecialTrain.pool(this)
        if (special.isNotEmpty()) return special
        val grade = SettingsStore.getGrade(this)
        return QuestionBank.forGrade(grade, gradeSubjects(grade))
    }

    // ---------------- 答题 ----------------
    fun buildQuiz(q: Question, onPass: () -> Unit, onWrong: () -> Unit) {
        val col = screen("${q.subject} · 第${q.grade}年级")
        col.addView(text(q.stem, 20f, true))
        // Option i is labelled 'A' + i, so index 0 is A and index 3 is D. The same index is
        // compared with q.answer.
        q.options.forEachIndexed { i, opt ->
            col.addView(button("${'A' + i}. $opt") {
                val right = i == q.answer
                // The answer is logged before the branch, so right and wrong answers both count in
                // the statistics. A skip through 换一题 is not logged.
                AnswerLog.log(this, q, right)
                // return@button leaves only this click lambda; the quiz screen stays as onPass
                // left it.
                if (right) { onPass(); return@button }
                val c = screen("答错了")
                c.addView(text("正确答案：${'A' + q.answer}. ${q.options[q.answer]}", 18f, true))
                if (q.explain.isNotEmpty()) c.addView(text(q.explain))
                // onWrong decides what follows the correction screen. For a single question that
                // is another random question; in a round it is the next step of the round.
                c.addView(button("继续", onWrong))
            })
        }
        col.addView(button("换一题", BuildQuizAction(this, onPass, onWrong)))
    }

    // ---------------- 家长面板 ----------------
    fun buildParentPanel() {
        val col = screen("家长面板")
        // The state is read once, and both the label and the action of the button follow from it.
        // The panel is then rebuilt so the new state shows.
        val stopped = GuardSwitch.isStopped(this)
        col.addView(text(if (stopped) "保护：已关闭" else "保护：已开启"))
        col.addView(button(if (stopped) "开启保护" else "关闭保护") {
            if (stopped) GuardSwitch.start(this) else GuardSwitch.stop(this)
            buildParentPanel()
        })
        // review is true here, so the wizard returns to this panel instead of the kid home.
        col.addView(button("修改设置") { showWizard(1, true) })
        col.addView(button("添加题目") { showAddQuestion() })
        col.addView(button("清空自定义题目") {
            // The custom ids are collected before the reset. The in-memory bank can then drop
            // exactly those questions; without the filter they would still be asked until the bank
            // is loaded again.
            val ids = SettingsStore.loadCustomQuestions(this).map { it.id }.toSet()
            SettingsStore.resetCustom(this)
            QuestionBank.all = QuestionBank.all.filter { it.id !in ids }
            toast("已清空自定义题目")
        })

        // stats returns a map. total, totalCorrect, today and todayCorrect are counts, and bySet
        // maps each set name to a pair of (answered, correct).
        val st = AnswerLog.stats(this)
        col.addView(text("答题统计", 18f, true))
        col.addView(text("全部：${st["total"]}题，答对${st["totalCorrect"]}题"))
        col.addView(text("今日：${st["today"]}题，答对${st["todayCorrect"]}题"))
        // An empty set name stands for the regular bank. For example, one wrong and one right
        // answer there show as 常规题库：2题，答对1题.
        @Suppress("UNCHECKED_CAST")
        (st["bySet"] as Map<String, Pair<Int, Int>>).forEach { (set, n) ->
            col.addView(text("${set.ifEmpty { "常规题库" }}：${n.first}题，答对${n.second}题"))
        }
        col.addView(button("清空统计") { AnswerLog.clear(this); buildParentPanel() })

        col.addView(text("专项训练", 18f, true))
        // active is read once, so each row compares against the same value while the panel is
        // built.
        val active = SpecialTrain.getActive(this)
        SpecialTrain.listSets(this).forEach { name ->
            col.addView(text("$name（${SpecialTrain.countOf(this, name)}题）" + if (name == active) " · 当前" else ""))
            val row = LinearLayout(this)
            // Only the active set gets 关闭专项; every other set gets 设为当前. Both rebuild the panel.
            row.addView(if (name == active) button("关闭专项") { SpecialTrain.clearActive(this); buildParentPanel() }
                        else button("设为当前") { SpecialTrain.setActive(this, name); buildParentPanel() })
            row.addView(button("删除") { SpecialTrain.removeSet(this, name); buildParentPanel() })
            col.addView(row)
        }

        col.addView(text("AI 出题", 18f, true))
        // Both keys are prefilled from SettingsStore. Edits are saved only when the photo button
        // is pressed.
        val qwen = input("通义（识图）密钥", InputType.TYPE_CLASS_TEXT, SettingsStore.getQwenKey(this))
        val ds = input("DeepSeek（出题）密钥", InputType.TYPE_CLASS_TEXT, SettingsStore.getDsKey(this))
        val subjects = gradeSubjects(SettingsStore.getGrade(this))
        val subjectSpinner = spinner(subjects)
        val setName = input("专项名称（不填则用科目名）")
        col.addView(qwen); col.addView(ds); col.addView(subjectSpinner); col.addView(setName)
        col.addView(button("选择教材照片出题") {
            // The keys are saved before the picker opens, so they are kept even if no photo is
            // picked.
            SettingsStore.setQwenKey(this, qwen.text.toString())
            SettingsStore.setDsKey(this, ds.text.toString())
            // Subject and set name go into fields because the picked photo arrives later, in the
            // separate onActivityResult callback.
            aiSubject = subjects[subjectSpinner.selectedItemPosition]
            aiSetName = setName.text.toString().trim()
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PHOTO)
        })
        col.addView(button("返回孩子主页") { buildKidHome() })
    }

    private fun showAddQuestion() {
        val subjects = gradeSubjects(SettingsStore.getGrade(this))
        // subj starts empty until SubjectSelectedListener stores a subject from the spinner.
        val subj = Ref.ObjectRef<String>().apply { element = "" }
        val subjectSpinner = spinner(subjects)
        subjectSpinner.onItemSelectedListener = SubjectSelectedListener(subj, subjects.toTypedArray())
        val stem = input("题干")
        val options = Array(4) { input("选项${'A' + it}") }
        val answerGroup = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each radio button gets a generated id so that check() and checkedRadioButtonId can find
        // it. Its child index, 0 to 3, becomes the answer.
        for (k in 0 until 4) answerGroup.addView(RadioButton(this).apply { id = View.generateViewId(); text = "${'A' + k}" })
        // A is checked by default, so a checked button always exists when the question is saved.
        answerGroup.check(answerGroup.getChildAt(0).id)
        val extra = input("解析（可不填）")
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        col.addView(subjectSpinner); col.addView(stem); options.forEach { col.addView(it) }
        col.addView(text("正确答案")); col.addView(answerGroup); col.addView(extra)
        AlertDialog.Builder(this).setTitle("添加题目").setView(ScrollView(this).apply { addView(col) })
            .setPositiveButton("保存", AddQuestionConfirmListener(stem, options, answerGroup, this, subjects, subjectSpinner, extra, subj))
            .setNegativeButton("取消", null).show()
    }

    /** 选好的教材照片交给 AiClient；回调在后台线程，结果切回主线程 */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other request codes, a cancelled picker or a result without a uri end here without any
        // message.
        if (requestCode != REQ_PHOTO || resultCode != RESULT_OK || uri == null) return
        // An exception while opening the stream and a stream that cannot be decoded both end as
        // null, and both lead to the same message.
        val bmp = try { contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
        if (bmp == null) { toast("无法读取照片"); return }
        // The values are copied into locals now, so the callbacks use the subject and name chosen
        // for this photo.
        val subject = aiSubject
        val name = aiSetName.ifEmpty { subject }
        toast("正在出题，请稍候…")
        AiClient.generateFromPhoto(this, bmp, SettingsStore.getGrade(this), subject, object : AiClient.Callback {
            override fun onDone(questions: List<Question>) = runOnUiThread {
                SpecialTrain.addQuestions(this@MainActivity, name, questions)
                toast("已生成${questions.size}道题，存入专项「$name」")
                // The panel is rebuilt so the new or enlarged special set and its count appear.
                buildParentPanel()
            }
            override fun onError(msg: String) = runOnUiThread { toast(msg) }
        })
    }

    /** 该年级的科目；不在 GRADE_SUBJECTS 里的年级只出语文，同守护服务 */
    private fun gradeSubjects(grade: Int) = GRADE_SUBJECTS[grade] ?: listOf("语文")

    // ---------------- 界面小工具 ----------------
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** 换上一屏新内容：标题 + 竖排列，返回该列供添加控件 */
    private fun screen(title: String): LinearLayout {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        col.addView(text(title, 22f, true, Color.parseColor("#1A237E")))
        // Setting a new content view drops the previous screen and all its listeners.
        setContentView(ScrollView(this).apply { addView(col) })
        return col
    }

    private fun text(s: String, size: Float = 16f, bold: Boolean = false, color: Int = Color.BLACK) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD
        setPadding(dp(4), dp(6), dp(4), dp(6))
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun input(hint: String, type: Int = InputType.TYPE_CLASS_TEXT, value: String = "") = EditText(this).apply {
        this.hint = hint; inputType = type; setText(value)
    }

    private fun spinner(items: List<String>) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, items)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        private const val REQ_PHOTO = 1
        private const val ROUND_SIZE = 5

        /** onResume 到 onPause 之间为 true：本 App 在前台时守护服务不弹题 */
        @Volatile var isForeground = false

        /** 各年级可出题的科目：1–6 年级都有语文、数学，三年级起加英语 */
        val GRADE_SUBJECTS: Map<Int, List<String>> =
            (1..6).associateWith { if (it >= 3) listOf("语文", "数学", "英语") else listOf("语文", "数学") }

        /** 随机出一题，答错换一题再问，直到答对才调用 onPass */
        fun startQuizAsk(activity: MainActivity, pool: List<Question>, onPass: () -> Unit) {
            // Each pick is independent, so the same question can come up again. pool must not be
            // empty for nextInt.
            activity.buildQuiz(pool[Random.nextInt(pool.size)], onPass, StartQuizAskAction(activity, pool, onPass))
        }

        /** 练习一轮：idx 为已出题数，score 为答对数；出满 total 题后显示得分 */
        fun startRoundNext(idx: Ref.IntRef, total: Int, activity: MainActivity, score: Ref.IntRef, pool: List<Question>) {
            // idx counts questions already shown. Once it reaches total, the next call shows the
            // score instead of a question.
            if (idx.element >= total) {
                val col = activity.screen("练习结束")
                col.addView(activity.text("得分：${score.element} / $total", 24f, true))
                col.addView(activity.button("返回") { activity.buildKidHome() })
                return
            }
            // The counter goes up before the question is shown, so after the fifth question idx is
            // 5 and the following call ends the round. In the tests, answering right, wrong,
            // right, wrong, right (each wrong one followed by 继续) ends at 得分：3 / 5.
            idx.element++
            activity.buildQuiz(pool[Random.nextInt(pool.size)],
                StartRoundNextCorrectAction(score, idx, total, activity, pool),
                StartRoundNextAction(idx, total, activity, score, pool))
        }

        /** 添加题目对话框的“保存”：题干和四个选项都要填，存入自定义题库并立即加入题库 */
        fun addQuestionConfirm(stemInput: EditText, optionInputs: Array<EditText>, answerGroup: RadioGroup, activity: MainActivity,
                               subjects: List<String>, subjectSpinner: Spinner, extraInput: EditText, subj: Ref.ObjectRef<String>,
                               dialog: DialogInterface, which: Int) {
            val stem = stemInput.text.toString().trim()
            val options = optionInputs.map { it.text.toString().trim() }
            // The check comes before anything is saved, so a rejected dialog leaves both the
            // stored custom questions and the bank unchanged.
            if (stem.isEmpty() || options.any { it.isEmpty() }) { activity.toast("题干和四个选项都要填写"); return }
            // This is the index of the checked button among the group's children, 0 to 3 for A to
            // D. For example, C gives 2.
            val answer = answerGroup.indexOfChild(answerGroup.findViewById(answerGroup.checkedRadioButtonId))
            // The listener fills subj once the spinner reports a selection; until then the
            // spinner's own position names the subject.
            val subject = subj.element.ifEmpty { subjects[subjectSpinner.selectedItemPosition] }
            // The grade is the current setting, not chosen in the dialog. The id comes from the
            // clock in milliseconds.
            val q = Question("custom-" + System.currentTimeMillis(), SettingsStore.getGrade(activity), subject, stem, options,
                answer, extraInput.text.toString().trim())
            SettingsStore.addCustomQuestion(activity, q)
            // The question is also appended to the in-memory bank, so currentPool includes it
            // straight away without a reload.
            QuestionBank.append(listOf(q))
            activity.toast("已添加到自定义题库")
            dialog.dismiss()
        }
    }
}

/*
 * Adapts the add-question dialog's confirm button to a DialogInterface.OnClickListener. It
 * captures the stem, option and answer inputs, the subject spinner, the extra field and the
 * subject holder when it is constructed. When clicked, it forwards all of them, along with the
 * dialog and button index, to MainActivity.addQuestionConfirm.
 */
package com.talvebex.kidlock

class AddQuestionConfirmListener(stemInput: android.widget.EditText, optionInputs: Array<android.widget.EditText>, answerGroup: android.widget.RadioGroup, activity: MainActivity, subjects: List<String>, subjectSpinner: android.widget.Spinner, extraInput: android.widget.EditText, subj: kotlin.jvm.internal.Ref.ObjectRef<String>) : android.content.DialogInterface.OnClickListener {
    private val stemInput: android.widget.EditText = stemInput
    private val optionInputs: Array<android.widget.EditText> = optionInputs
    private val answerGroup: android.widget.RadioGroup = answerGroup
    private val activity: MainActivity = activity
    private val subjects: List<String> = subjects
    private val subjectSpinner: android.widget.Spinner = subjectSpinner
    private val extraInput: android.widget.EditText = extraInput
    /**
     * A mutable holder, so the subject read at click time is whatever was last stored in it, not
     * its value at construction.
     */
    private val subjectRef: kotlin.jvm.internal.Ref.ObjectRef<String> = subj

    override fun onClick(di: android.content.DialogInterface, i: Int) {
        com.talvebex.kidlock.MainActivity.addQuestionConfirm(stemInput, optionInputs, answerGroup, activity, subjects, subjectSpinner, extraInput, subjectRef, di, i)
    }

}

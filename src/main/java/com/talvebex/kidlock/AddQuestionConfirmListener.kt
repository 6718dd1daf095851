/*
 * Adapts the add-question dialog's confirm button to a DialogInterface.OnClickListener. It
 * captures the stem, option and answer inputs, the subject spinner, the extra field and the
 * subject holder when it is constructed. When clicked, it forwards all of them, along with the
 * dialog and button index, to MainActivity.addQuestionConfirm.
 */
package com.talvebex.kidlock

import android.content.DialogInterface
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import kotlin.jvm.internal.Ref

class AddQuestionConfirmListener(
    private val stemInput: EditText,
    private val optionInputs: Array<EditText>,
    private val answerGroup: RadioGroup,
    private val activity: MainActivity,
    private val subjects: List<String>,
    private val subjectSpinner: Spinner,
    private val extraInput: EditText,
    /**
     * A mutable holder, so the subject read at click time is whatever was last stored in it, not
     * its value at construction.
     */
    private val subjectRef: Ref.ObjectRef<String>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        MainActivity.addQuestionConfirm(stemInput, optionInputs, answerGroup, activity, subjects, subjectSpinner, extraInput, subjectRef, dialog, which)
    }

}

/*
 * Keeps a shared string holder in step with a spinner by storing the label at the selected
 * position.
 */
package com.talvebex.kidlock

import android.view.View
import android.widget.AdapterView

class SubjectSelectedListener(subj: kotlin.jvm.internal.Ref.ObjectRef<String>, subs: Array<String>) : AdapterView.OnItemSelectedListener {
    private val subj: kotlin.jvm.internal.Ref.ObjectRef<String> = subj
    private val subs: Array<String> = subs

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // position indexes subs directly, so subs must follow the adapter's order.
        subj.element = subs[position]
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

}

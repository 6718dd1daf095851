/*
 * Keeps a shared string holder in step with a spinner by storing the label at the selected
 * position.
 */
package com.talvebex.kidlock

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class SubjectSelectedListener(private val subj: Ref.ObjectRef<String>, private val subs: Array<String>) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // position indexes subs directly, so subs must follow the adapter's order.
        subj.element = subs[position]
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

}

/*
 * Validates the setup wizard's two password fields, saves the password and moves the wizard to
 * step 2 with the review flag unchanged.
 */
package com.talvebex.kidlock

import android.widget.EditText
import android.widget.Toast

class WizardPasswordAction(private val p1: EditText, private val p2: EditText, private val activity: MainActivity, private val review: Boolean) : () -> Unit {

    override fun invoke() {
        val a = p1.text.toString()
        val b = p2.text.toString()
        // Length is checked before equality: "123" in both fields gets the too-short message,
        // while "1234" and "1243" get the mismatch one.
        if (a.length < 4) { Toast.makeText(activity, "密码至少4位", Toast.LENGTH_SHORT).show(); return }
        if (a != b) { Toast.makeText(activity, "两次不一致", Toast.LENGTH_SHORT).show(); return }
        // Reached only after both checks pass, so nothing is saved on a failed attempt.
        SettingsStore.setPassword(activity, a)
        activity.showWizard(2, review)
    }

}

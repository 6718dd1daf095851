/*
 * Validates the setup wizard's two password fields, saves the password and moves the wizard to
 * step 2 with the review flag unchanged.
 */
package com.talvebex.kidlock

class WizardPasswordAction(p1: android.widget.EditText, p2: android.widget.EditText, activity: MainActivity, review: Boolean) : () -> Unit {
    private val p1: android.widget.EditText = p1
    private val p2: android.widget.EditText = p2
    private val activity: MainActivity = activity
    private val review: Boolean = review

    override fun invoke() {
        val a = p1.getText().toString()
        val b = p2.getText().toString()
        // Length is checked before equality: "123" in both fields gets the too-short message,
        // while "1234" and "1243" get the mismatch one.
        if (a.length < 4) { android.widget.Toast.makeText(activity, "密码至少4位", android.widget.Toast.LENGTH_SHORT).show(); return }
        if (a != b) { android.widget.Toast.makeText(activity, "两次不一致", android.widget.Toast.LENGTH_SHORT).show(); return }
        // Reached only after both checks pass, so nothing is saved on a failed attempt.
        com.talvebex.kidlock.SettingsStore.setPassword(activity, a)
        activity.showWizard(2, review)
    }

}

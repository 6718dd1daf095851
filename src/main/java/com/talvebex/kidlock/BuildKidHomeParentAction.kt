/*
 * Wraps activity.buildParentPanel as a no-argument function object.
 */
package com.talvebex.kidlock

class BuildKidHomeParentAction(activity: MainActivity) : () -> Unit {
    private val activity: MainActivity = activity

    override fun invoke() {
        activity.buildParentPanel()
    }
}

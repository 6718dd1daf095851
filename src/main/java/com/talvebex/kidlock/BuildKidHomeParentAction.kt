/*
 * Wraps activity.buildParentPanel as a no-argument function object.
 */
package com.talvebex.kidlock

class BuildKidHomeParentAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.buildParentPanel()
    }
}

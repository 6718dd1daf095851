/*
 * Defers MainActivity.startQuizAsk, with a fixed activity, question pool and success callback,
 * until invoked.
 */
package com.talvebex.kidlock

class StartQuizAskAction(activity: MainActivity, pool: List<Question>, onPass: () -> Unit) : () -> Unit {
    private val activity: MainActivity = activity
    private val pool: List<Question> = pool
    private val onPass: () -> Unit = onPass

    override fun invoke() {
        com.talvebex.kidlock.MainActivity.startQuizAsk(activity, pool, onPass)
    }
}

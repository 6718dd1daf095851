/*
 * Defers MainActivity.startQuizAsk, with a fixed activity, question pool and success callback,
 * until invoked.
 */
package com.talvebex.kidlock

class StartQuizAskAction(private val activity: MainActivity, private val pool: List<Question>, private val onPass: () -> Unit) : () -> Unit {

    override fun invoke() {
        MainActivity.startQuizAsk(activity, pool, onPass)
    }
}

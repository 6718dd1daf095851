/*
 * Starts a quiz on one random question from the activity's current pool, passing the pass and
 * wrong callbacks through.
 */
package com.talvebex.kidlock

import kotlin.random.Random

class BuildQuizAction(private val activity: MainActivity, private val onPass: () -> Unit, private val onWrong: () -> Unit) : () -> Unit {

    override fun invoke() {
        val pool = activity.currentPool()
        // The pool must be non-empty, because Random.nextInt(0) throws.
        activity.buildQuiz(pool[Random.nextInt(pool.size)], onPass, onWrong)
    }

}

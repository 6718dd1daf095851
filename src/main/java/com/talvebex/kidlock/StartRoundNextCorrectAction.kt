/*
 * Correct-answer step of a quiz round: it adds one to the shared score, then continues the same
 * way StartRoundNextAction does.
 */
package com.talvebex.kidlock

import kotlin.jvm.internal.Ref

class StartRoundNextCorrectAction(private val score: Ref.IntRef, private val idx: Ref.IntRef, private val total: Int, private val activity: MainActivity, private val pool: List<Question>) : () -> Unit {

    override fun invoke() {
        // Incremented before startRoundNext runs, so that call already sees the new score; score
        // and idx are shared boxes that every step of the round advances.
        score.element++
        MainActivity.startRoundNext(idx, total, activity, score, pool)
    }

}

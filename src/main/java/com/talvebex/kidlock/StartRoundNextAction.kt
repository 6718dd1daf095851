/*
 * Non-scoring round step that moves on through MainActivity.startRoundNext, passing the shared
 * index and score boxes, the round size and the question pool.
 */
package com.talvebex.kidlock

import kotlin.jvm.internal.Ref

class StartRoundNextAction(private val idx: Ref.IntRef, private val total: Int, private val activity: MainActivity, private val score: Ref.IntRef, private val pool: List<Question>) : () -> Unit {

    override fun invoke() {
        // Leaves the score unchanged, unlike the correct-answer step.
        MainActivity.startRoundNext(idx, total, activity, score, pool)
    }

}

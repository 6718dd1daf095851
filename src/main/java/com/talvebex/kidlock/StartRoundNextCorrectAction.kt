/*
 * Correct-answer step of a quiz round: it adds one to the shared score, then continues the same
 * way StartRoundNextAction does.
 */
package com.talvebex.kidlock

class StartRoundNextCorrectAction(score: kotlin.jvm.internal.Ref.IntRef, idx: kotlin.jvm.internal.Ref.IntRef, total: Int, activity: MainActivity, pool: List<Question>) : () -> Unit {
    private val score: kotlin.jvm.internal.Ref.IntRef = score
    private val idx: kotlin.jvm.internal.Ref.IntRef = idx
    private val total: Int = total
    private val activity: MainActivity = activity
    private val pool: List<Question> = pool

    override fun invoke() {
        // Incremented before startRoundNext runs, so that call already sees the new score; score
        // and idx are shared boxes that every step of the round advances.
        score.element++
        com.talvebex.kidlock.MainActivity.startRoundNext(idx, total, activity, score, pool)
    }

}

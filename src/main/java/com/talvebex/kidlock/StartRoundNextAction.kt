/*
 * Non-scoring round step that moves on through MainActivity.startRoundNext, passing the shared
 * index and score boxes, the round size and the question pool.
 */
package com.talvebex.kidlock

class StartRoundNextAction(idx: kotlin.jvm.internal.Ref.IntRef, total: Int, activity: MainActivity, score: kotlin.jvm.internal.Ref.IntRef, pool: List<Question>) : () -> Unit {
    private val idx: kotlin.jvm.internal.Ref.IntRef = idx
    private val total: Int = total
    private val activity: MainActivity = activity
    private val score: kotlin.jvm.internal.Ref.IntRef = score
    private val pool: List<Question> = pool

    override fun invoke() {
        // Leaves the score unchanged, unlike the correct-answer step.
        com.talvebex.kidlock.MainActivity.startRoundNext(idx, total, activity, score, pool)
    }

}

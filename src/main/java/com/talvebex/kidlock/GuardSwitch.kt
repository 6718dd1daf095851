/*
 * Stores one protection-stopped flag in its own SharedPreferences file. start and stop write the
 * flag asynchronously through apply(), and isStopped reads it with a default of false, so
 * protection counts as running until stop is called.
 */
package com.talvebex.kidlock

import android.content.Context

/** 守护开关（独立 SharedPreferences）：停止保护=true，启动=false。 */
object GuardSwitch {
    private const val FILE = "kidlock_switch"
    private const val KEY_STOPPED = "protection_stopped"

    fun start(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_STOPPED, false).apply()
    }
    fun stop(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_STOPPED, true).apply()
    }
    fun isStopped(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_STOPPED, false)
}

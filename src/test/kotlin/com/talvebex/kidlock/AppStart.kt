/*
 * The app's start in Robolectric, its host here (README: mvn test -Dtest=AppStart; left out of the
 * test run): brings up the stand-ins of stubs/ beside the app, starts MainActivity from its
 * launcher intent, connects GuardianService as the system does, and prints the first screen.
 */
package com.talvebex.kidlock

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        val server = StubServer(File(System.getProperty("ads", "src/test/resources/stubs/ads.json")), File("target/reports.log"),
            mapOf("qwen" to System.getProperty("qwen.key", "qwen-test-key"), "deepseek" to System.getProperty("ds.key", "ds-test-key")),
            File(System.getProperty("stubs.keystore")))
        server.start()
        try {
            val a = launch()
            connectGuardian()
            println(a.packageManager.getApplicationLabel(a.applicationInfo).toString() + ": " + a.texts().joinToString(" | "))
        } finally { server.stop() }
    }
}

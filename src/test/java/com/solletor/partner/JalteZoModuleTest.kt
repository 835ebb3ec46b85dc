/*
 * Tests the React Native bridge package under Robolectric. The package must create exactly one
 * native module and no view managers. The module's initialize must resolve against the test
 * journey server, and startJourney must launch the journey activity and resolve with an id. Each
 * promise outcome is compared as text starting with resolve or reject.
 */
package com.solletor.partner

import com.jaltezo.sdk.TestJourneyServer
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import journeyserver.JourneyServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JalteZoModuleTest {

    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Taken from the application's React Native host when the test instance is built.
     */
    private val context = app.reactNativeHost.reactInstanceManager.currentReactContext

    @Test
    fun createdModuleStartsAJourneyOnTheServerAndNoViewManagers() {
        TestJourneyServer.start()
        val pkg = JalteZoPackage()
        assertTrue(pkg.createViewManagers(context).isEmpty())
        val module = pkg.createNativeModules(context).single() as JalteZoModule

        val initialized = Answer()
        module.initialize(JourneyServer.clientKey(), initialized)
        // Initialization resolves with no value.
        assertEquals("resolve:null", await(initialized))

        val started = Answer()
        module.startJourney(JourneyServer.definitionId(), started)
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(JalteZoSDKJourneyActivity::class.java.name, intent.component!!.className)
        // The journey activity is built before the started answer is awaited.
        Robolectric.buildActivity(JalteZoSDKJourneyActivity::class.java, intent).setup()
        // Thirty-six characters of hex digits and dashes, the length of a UUID string in
        // 8-4-4-4-12 groups.
        assertTrue(await(started).matches(Regex("resolve:[0-9a-f-]{36}")))
    }

    @Test
    fun refusedClientKeyRejectsWithTheSdkError() {
        TestJourneyServer.start()
        val answer = Answer()
        JalteZoModule(context).initialize("refused-key", answer)
        // A key the server refuses rejects with the SDK's error code and message joined by colons.
        assertEquals("reject:33:Wrong API credentials (Client Key) provided", await(answer))
    }
}

/*
 * Robolectric tests check that creating MainActivity copies a launch-intent token into the
 * service's preferences, asks for POST_NOTIFICATIONS and requests a ProfitMonitorService start. A
 * launch without a token must store nothing yet still request the start.
 */
package com.example.quantumsniperhub

import android.Manifest
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(ProfitMonitorService.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Robolectric only records startService intents, so this checks which class was asked for, not
     * that the service ran.
     */
    private fun assertServiceStartRequested() =
        assertEquals(ProfitMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)

    @Test
    fun launchWithTokenStoresItAsksForNotificationsAndStartsTheService() {
        val intent = Intent(app, MainActivity::class.java).putExtra(ProfitMonitorService.KEY_SESSION_TOKEN, "tok-1")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().get()

        assertEquals("tok-1", prefs.getString(ProfitMonitorService.KEY_SESSION_TOKEN, null))
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertServiceStartRequested()
    }

    @Test
    fun launchWithoutTokenStoresNothingAndStillStartsTheService() {
        Robolectric.buildActivity(MainActivity::class.java).create()

        // Robolectric gives each test a fresh application, so the token stored by the other test
        // cannot show up here; contains also fails on an empty stored value.
        assertFalse(prefs.contains(ProfitMonitorService.KEY_SESSION_TOKEN))
        assertServiceStartRequested()
    }
}

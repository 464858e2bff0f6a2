/*
 * Saves any session token from the launch intent into private preferences, asks for the
 * notification permission on Android 13 and later, then starts ProfitMonitorService, even when no
 * token came in.
 */
package com.example.quantumsniperhub

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sign-in is not part of this app: the session token arrives as a launch-intent extra
        // and is kept where ProfitMonitorService reads it each cycle.
        intent.getStringExtra(ProfitMonitorService.KEY_SESSION_TOKEN)?.let { token ->
            getSharedPreferences(ProfitMonitorService.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(ProfitMonitorService.KEY_SESSION_TOKEN, token).apply()
        }
        // Before API 33, posting notifications needs no runtime grant, and request code 0 is never
        // checked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        ProfitMonitorService.startService(this)
    }
}

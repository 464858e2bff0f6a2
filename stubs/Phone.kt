// Stand-in for the phone that the app runs on, played by Robolectric. It starts the hub stand-in
// with an account for the token, taps the launcher icon with the token in the launch intent,
// creates the service that the app asks for as Android would, and shows the app's log and each
// notification it posts on standard output; then it stops the service the way the app does.
// Run: mvn test -Dtest=Phone -Dtoken=demo-token [-Dport=8080] [-Dseconds=120]
package stubs

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.example.quantumsniperhub.MainActivity
import com.example.quantumsniperhub.ProfitMonitorService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class Phone {

    @Test
    fun run() {
        val token = System.getProperty("token", "demo-token")
        val seconds = System.getProperty("seconds", "120").toLong()
        val hub = TradeHub(System.getProperty("port", "8080").toInt()).apply { openAccount(token) }
        ShadowLog.stream = System.out
        // The phone's speaker: every sound plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(ProfitMonitorService.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(ProfitMonitorService.KEY_API_BASE_URL, hub.baseUrl).commit()
        println("📱 Hub stand-in on ${hub.baseUrl}, account for token '$token'; running for $seconds s")

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra(ProfitMonitorService.KEY_SESSION_TOKEN, token)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // Robolectric's startService only records the intent, whereas Android would create the
        // service and call onStartCommand itself, so the stub builds it from the recorded intent.
        val service = Robolectric.buildService(ProfitMonitorService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val shown = mutableSetOf<Any>()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            for (n in notifications.allNotifications) {
                if (shown.add(n)) {
                    println("🔔 ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\n   ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                }
            }
        }

        ProfitMonitorService.stopService(app)
        // Robolectric's stopService likewise only records the request, whereas Android would
        // destroy the service, so the stub calls destroy only when a stop was recorded.
        if (shadowOf(app).nextStoppedService != null) service.destroy()
        hub.stop()
    }
}

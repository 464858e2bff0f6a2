/*
 * Drives the real ProfitMonitorService under Robolectric against local HTTP servers to pin down
 * its polling and alert rules. Each test stores a base URL and token in the service's preferences
 * and creates the service. It then alternates real sleeps with main-looper idling, so the
 * service's own thread reaches the server while main-thread work and the clock move on.
 * ScriptedHub answers with whatever status and body a test sets, while TradeHub keeps the deals
 * that closeDeal posts. Assertions read posted notifications, the seen-ticket set in preferences,
 * the vibrator pattern and the media players created.
 */
package com.example.quantumsniperhub

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.TradeHub

@RunWith(RobolectricTestRunner::class)
class ProfitMonitorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(ProfitMonitorService.PREFS_NAME, Context.MODE_PRIVATE)
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Answers every request with [status] and [body], counting the requests. */
    private class ScriptedHub {
        /**
         * Volatile because tests change these on the test thread while the server's own thread
         * reads them on each request.
         */
        @Volatile var status = 200
        @Volatile var body = """{"telemetry":{"closed_deals":[]}}"""
        val requests = AtomicInteger()
        /**
         * Port 0 lets the OS pick a free port, which baseUrl reads back after binding; start()
         * serves requests on the server's own thread.
         */
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                requests.incrementAndGet()
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    }

    /** Starts the service against [baseUrl] with [token], runs [checks], then destroys it. */
    private fun runService(baseUrl: String, token: String, checks: () -> Unit) {
        // commit writes synchronously, so the base URL and token are in place before create()
        // starts the service.
        prefs.edit().putString(ProfitMonitorService.KEY_API_BASE_URL, baseUrl)
            .putString(ProfitMonitorService.KEY_SESSION_TOKEN, token).commit()
        // Only create() runs, with no startCommand, so these tests expect polling to begin from
        // onCreate.
        val controller = Robolectric.buildService(ProfitMonitorService::class.java).create()
        try {
            checks()
        } finally {
            // The finally block makes sure a failing check still destroys the service, so its
            // polling thread does not run into the next test.
            controller.destroy()
        }
    }

    /** Waits in real time while the device's clock runs along, so each alert gets its own id. */
    private fun waitSeconds(seconds: Int) = repeat(seconds * 10) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * The channel filter drops the foreground status notification, and each alert is rendered as
     * "title | text" for plain string compares.
     */
    private fun profitAlerts() = shadowOf(notificationManager).allNotifications
        .filter { it.channelId == ProfitMonitorService.PROFIT_CHANNEL_ID }
        .map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }

    /**
     * Gives the empty set when the service has stored no tickets yet.
     */
    private fun tickets() = prefs.getStringSet(ProfitMonitorService.KEY_NOTIFIED_TICKETS, emptySet())

    /**
     * The token goes into the query unencoded, so tokens used here must be URL-safe; 201 is
     * TradeHub's answer for a stored deal.
     */
    private fun closeDeal(hub: TradeHub, token: String, deal: String) {
        val conn = URL("${hub.baseUrl}/api/v1/client/deals?token=$token").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(deal.toByteArray()) }
        assertEquals(201, conn.responseCode)
    }

    @Test
    fun createGoesForegroundWithBothChannelsAndStopAndDestroyEndIt() {
        val controller = Robolectric.buildService(ProfitMonitorService::class.java).create()
        val service = shadowOf(controller.get())
        val status = service.lastForegroundNotification
        assertEquals(ProfitMonitorService.SERVICE_NOTIFICATION_ID, service.lastForegroundNotificationId)
        assertEquals(ProfitMonitorService.MONITOR_CHANNEL_ID, status.channelId)
        assertEquals("Quantum Sniper Hub", status.extras.getCharSequence(Notification.EXTRA_TITLE))
        // savedIntent is the intent wrapped in the PendingIntent, so tapping the status
        // notification must reopen MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(status.contentIntent).savedIntent.component?.className)
        // The profit channel must carry the bundled cash_register sound as an android.resource
        // URI, while the monitor channel stays silent.
        val soundUri = Uri.parse("android.resource://${app.packageName}/${R.raw.cash_register}")
        assertEquals(soundUri, notificationManager.getNotificationChannel(ProfitMonitorService.PROFIT_CHANNEL_ID).sound)
        assertNull(notificationManager.getNotificationChannel(ProfitMonitorService.MONITOR_CHANNEL_ID).sound)

        // Under Robolectric, stopService only records the stop, so destroy() below is what ends
        // the service, and the named polling thread must then exit within 2 s.
        ProfitMonitorService.stopService(app)
        assertEquals(ProfitMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // single also fails if two live threads share this name, for example one left over from
        // another test.
        val daemon = Thread.getAllStackTraces().keys.single { it.name == "QuantumProfitMonitorDaemon" && it.isAlive }
        controller.destroy()
        daemon.join(2000)
        assertFalse(daemon.isAlive)
    }

    @Test
    fun alertsOnceForEachWinningDealClosedAfterTheFirstPoll() {
        val hub = TradeHub().apply { openAccount("tok") }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player reports 60 s of media, so the one started for the alert is still STARTED
        // when checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        // This deal closes before the service starts, so the first poll must only record ticket
        // 100 as seen, without an alert.
        closeDeal(hub, "tok", """{"ticket":"100","profit":7}""")
        runService(hub.baseUrl, "tok") {
            waitSeconds(5)
            assertEquals(listOf<String>(), profitAlerts())
            assertEquals(setOf("100"), tickets())

            // Ticket 101 wins 12.5, which must show as "+$12.50 USD" with bot gold_hunter named
            // "Kamikaze Oro PRO"; losing ticket 102 must be recorded but not alerted.
            closeDeal(hub, "tok", """{"ticket":"101","profit":12.5,"bot":"gold_hunter","symbol":"XAUUSD"}""")
            closeDeal(hub, "tok", """{"ticket":"102","profit":-4}""")
            waitSeconds(10)
            val alert = profitAlerts().single()
            assertTrue(alert, alert.contains("+$12.50 USD"))
            assertTrue(alert, alert.endsWith("Kamikaze Oro PRO • XAUUSD | Ticket #101"))
            val vibrator = (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            // Android waveform layout: 0 ms delay, buzz 80, pause 50, buzz 120, pause 50, buzz
            // 200.
            assertArrayEquals(longArrayOf(0, 80, 50, 120, 50, 200), shadowOf(vibrator).pattern)
            assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
            assertEquals(setOf("100", "101", "102"), tickets())

            // Later polls still see tickets 100 to 102, so one alert and one player show that seen
            // tickets never alert twice.
            waitSeconds(10)
            assertEquals(1, profitAlerts().size)
            assertEquals(1, players.size)
        }
        hub.stop()
    }

    @Test
    fun dealRulesPickListKeyAmountAndNames() {
        val hub = ScriptedHub()
        runService(hub.baseUrl, "tok") {
            waitSeconds(5)
            // The nested bot_stats list is expected to win over the top-level closed_deals, whose
            // IGNORED deal must never be recorded.
            hub.body = """{"telemetry":{"bot_stats":{"closed_deals":[
                {"ticket":"","position_id":"P1","pnl":3,"bot":"btc_eur","symbol":"BTCEUR"},
                {"ticket":"L1","profit":-1,"pnl":5,"bot":"gold"}]},
                "closed_deals":[{"ticket":"IGNORED","profit":9}]}}"""
            waitSeconds(10)
            // P1: the blank ticket falls back to position_id and the missing profit to pnl 3,
            // giving +$3.00, and btc_eur is named "Kamikaze BTCUSD 24/7". L1: profit -1 wins over
            // pnl 5, so it is recorded but not alerted.
            val first = "💰 ¡GANANCIA REGISTRADA! +$3.00 USD | 🎯 Kamikaze BTCUSD 24/7 • BTCEUR | Ticket #P1"
            assertEquals(listOf(first), profitAlerts())
            assertEquals(setOf("P1", "L1"), tickets())

            // With no bot or symbol, the defaults "Quantum Sniper AI" and XAUUSD are expected.
            hub.body = """{"telemetry":{"closed_deals":[{"ticket":"T3","profit":1.5}]}}"""
            waitSeconds(10)
            val second = "💰 ¡GANANCIA REGISTRADA! +$1.50 USD | 🎯 Quantum Sniper AI • XAUUSD | Ticket #T3"
            assertEquals(setOf(first, second), profitAlerts().toSet())
        }
        hub.server.stop(0)
    }

    @Test
    fun blankTokenSendsNothingAndRefusedTokenAlertsNothing() {
        val hub = ScriptedHub()
        // With a blank token, the service must not call the hub at all.
        runService(hub.baseUrl, "") {
            waitSeconds(5)
            assertEquals(0, hub.requests.get())

            hub.status = 401
            hub.body = """{"telemetry":{"closed_deals":[{"ticket":"R1","profit":5}]}}"""
            // The token changes mid-run, so the service is expected to read it again on later
            // polls.
            prefs.edit().putString(ProfitMonitorService.KEY_SESSION_TOKEN, "unknown").commit()
            waitSeconds(10)
            assertEquals(1, hub.requests.get())
            // A 401 answer must leave the seen set empty, so the refused response's deals are not
            // marked as handled.
            assertEquals(setOf<String>(), tickets())

            hub.status = 200
            waitSeconds(10)
            // Once the same token gets 200, R1 counts as a first-poll deal: it is recorded but
            // never alerted.
            assertEquals(setOf("R1"), tickets())
            assertEquals(listOf<String>(), profitAlerts())
        }
        hub.server.stop(0)
    }
}

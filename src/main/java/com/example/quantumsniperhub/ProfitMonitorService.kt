/*
 * Runs a foreground service that polls a telemetry endpoint every 10 seconds on a background
 * thread and alerts the user once for each newly closed winning deal. onCreate sets up prefs and
 * notification channels, promotes the service to the foreground, then starts the loop. Each cycle
 * reads the session token from prefs, fetches JSON, and hands it to the parser. The parser keeps
 * the seen-ticket set in prefs and, on the first response after the service starts, only records
 * tickets without alerting. Each new profit plays a sound, vibrates, and posts a notification.
 */
package com.example.quantumsniperhub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlin.concurrent.thread

import org.json.JSONObject

class ProfitMonitorService : Service() {

    private lateinit var prefs: SharedPreferences
    /**
     * Set true just before the thread starts and false in onDestroy; the loop re-checks it after
     * every sleep, and onStartCommand uses it to avoid starting a second thread.
     */
    private var isRunning = false
    private var monitorThread: Thread? = null
    /**
     * Held in memory only, so every new service instance treats the deal list in its first parsed
     * response as already seen.
     */
    private var isInitialHydrated = false

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before the loop starts, because the thread reads the token and ticket
        // set from it.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        createNotificationChannels()
        
        // Iniciar como Foreground Service
        val notification = createStatusNotification()
        // On API 29+ the foreground type is passed explicitly. It is called here in onCreate
        // because startForegroundService (see startService) expects the service to enter the
        // foreground soon after it is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(SERVICE_NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(SERVICE_NOTIFICATION_ID, notification)
        }
        
        startMonitoringLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onCreate has already started the loop, so a later start command only starts another
        // thread if the flag was cleared.
        if (!isRunning) {
            startMonitoringLoop()
        }
        // START_STICKY ordena a Android reiniciar el servicio si el sistema operativo lo mata
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        isRunning = false
        // The interrupt wakes the thread from Thread.sleep, which then breaks out of the loop; a
        // poll already in progress can still run until its network timeouts expire.
        monitorThread?.interrupt()
        monitorThread = null
        super.onDestroy()
    }

    private fun startMonitoringLoop() {
        isRunning = true
        // One cycle is a blocking poll (connect and read timeouts are 8 s each) followed by a 10 s
        // sleep, so consecutive polls can be up to about 26 s apart.
        monitorThread = thread(name = "QuantumProfitMonitorDaemon") {
            Log.d("ProfitMonitorService", "🟢 Daemon de vigilancia de ganancias 24/7 iniciado.")
            while (isRunning) {
                try {
                    // Re-read on every cycle, so logging in or out takes effect at the next poll
                    // without restarting the service; a blank token skips the network call.
                    val token = prefs.getString(KEY_SESSION_TOKEN, "") ?: ""
                    if (token.isNotBlank()) {
                        pollAndCheckProfits(token)
                    }
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Log.w("ProfitMonitorService", "Error en sondeo de telemetría: ${e.message}")
                }

                try {
                    // Check every 10 seconds in the background
                    Thread.sleep(10000)
                } catch (e: InterruptedException) {
                    break
                }
            }
            Log.d("ProfitMonitorService", "Daemon de vigilancia detenido.")
        }
    }

    /**
     * Builds the request from the stored base URL, or the default when none is stored, and passes
     * the body to the parser only on HTTP 200. Any other status or an exception ends the cycle
     * quietly, and the connection is always disconnected in finally.
     */
    private fun pollAndCheckProfits(token: String) {
        var conn: HttpURLConnection? = null
        try {
            // The token is URL-encoded because it travels as a query parameter.
            val urlString = "${prefs.getString(KEY_API_BASE_URL, DEFAULT_API_BASE_URL)}/api/v1/client/telemetry?token=${java.net.URLEncoder.encode(token, "UTF-8")}"
            val url = URL(urlString)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000

            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                parseAndAlertProfits(responseText)
            }
        } catch (e: Exception) {
            // Errors are ignored; the next poll tries again
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Looks for closed_deals first under telemetry.bot_stats and then directly under telemetry. It
     * returns without changes if either object or the array is missing. In that case hydration has
     * not happened yet, so the next response that does contain deals is the one that gets
     * hydrated.
     */
    private fun parseAndAlertProfits(jsonStr: String) {
        try {
            val root = JSONObject(jsonStr)
            val telemetry = root.optJSONObject("telemetry") ?: return
            
            val botStats = telemetry.optJSONObject("bot_stats")
            val deals = when {
                botStats != null && botStats.has("closed_deals") -> botStats.optJSONArray("closed_deals")
                telemetry.has("closed_deals") -> telemetry.optJSONArray("closed_deals")
                else -> null
            } ?: return
            
            // The set returned by SharedPreferences must not be modified in place, so changes go
            // into a mutable copy that is written back whole.
            val storedTickets = prefs.getStringSet(KEY_NOTIFIED_TICKETS, emptySet()) ?: emptySet()
            val mutableTickets = storedTickets.toMutableSet()

            // Phase 1: Hydration (suppress alerts for deals already closed when the service starts)
            if (!isInitialHydrated) {
                // Every deal with a ticket is recorded here, whatever its profit.
                for (i in 0 until deals.length()) {
                    val dealObj = deals.optJSONObject(i) ?: continue
                    // Falls back to position_id when ticket is absent or blank; a deal with
                    // neither is skipped and is never recorded.
                    val ticket = dealObj.optString("ticket").ifBlank { dealObj.optString("position_id") }
                    if (ticket.isNotBlank()) {
                        mutableTickets.add(ticket)
                    }
                }
                prefs.edit().putStringSet(KEY_NOTIFIED_TICKETS, mutableTickets).apply()
                isInitialHydrated = true
                // Returns before the alert loop, so nothing in this first response triggers a
                // sound or notification.
                return
            }

            // Phase 2: Isolated profit detection & sound ring trigger
            for (i in 0 until deals.length()) {
                val dealObj = deals.optJSONObject(i) ?: continue
                val ticket = dealObj.optString("ticket").ifBlank { dealObj.optString("position_id") }
                // Only tickets not yet in the set are evaluated. Wins and losses are both added,
                // so each ticket is handled at most once across polls.
                if (ticket.isNotBlank() && !mutableTickets.contains(ticket)) {
                    // Prefers profit and otherwise uses pnl, defaulting to 0.0. For example,
                    // {"pnl": 12.5} gives 12.5 and alerts as "12.50", while {"profit": -3} gives
                    // -3.0 and is recorded silently.
                    val pnl = dealObj.optDouble("profit", dealObj.optDouble("pnl", 0.0))
                    // Strictly positive values count as wins, so a break-even deal of 0.0 is
                    // recorded without an alert.
                    if (pnl > 0.0) {
                        mutableTickets.add(ticket)
                        // The ticket is persisted before the alert fires, so a failure during the
                        // alert cannot make the same deal alert again.
                        prefs.edit().putStringSet(KEY_NOTIFIED_TICKETS, mutableTickets).apply()

                        val rawBotName = dealObj.optString("bot").ifBlank { "Quantum Sniper AI" }
                        val targetSymbol = dealObj.optString("symbol").ifBlank { "XAUUSD" }
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale is.
                        val formattedProfit = String.format(Locale.US, "%.2f", pnl)
                        
                        Log.i("ProfitMonitorService", "💰 ¡NUEVA GANANCIA DETECTADA EN SEGUNDO PLANO! Ticket: $ticket, Profit: +$$formattedProfit")
                        triggerNativeProfitAlert(formattedProfit, rawBotName, targetSymbol, ticket)
                    } else {
                        // Losses do not make sound but are committed to the set
                        mutableTickets.add(ticket)
                        prefs.edit().putStringSet(KEY_NOTIFIED_TICKETS, mutableTickets).apply()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ProfitMonitorService", "Error parsing deals: ${e.message}")
        }
    }

    /**
     * Sound, vibration and notification are independent steps; the first two catch their own
     * exceptions, so a failure in either does not stop the notification.
     */
    private fun triggerNativeProfitAlert(profitStr: String, bot: String, symbol: String, ticket: String) {
        // 1. Reproducir sonido de caja registradora (MediaPlayer)
        playCashRegisterSound()
        
        // 2. Disparar vibración
        triggerVibration()
        
        // 3. Mostrar notificación emergente de alta prioridad con audio y visibilidad de pantalla
        showProfitNotification(profitStr, bot, symbol, ticket)
    }

    private fun playCashRegisterSound() {
        try {
            // MediaPlayer.create returns null when it cannot prepare the resource, which is why
            // every later call uses the safe-call operator.
            val mediaPlayer = MediaPlayer.create(this, R.raw.cash_register)
            val attributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build()
            mediaPlayer?.setAudioAttributes(attributes)
            // A fresh player is created for each alert and releases itself when playback finishes,
            // so no player is kept as a field.
            mediaPlayer?.setOnCompletionListener { mp ->
                mp.release()
            }
            mediaPlayer?.start()
        } catch (e: Exception) {
            Log.e("ProfitMonitorService", "Error al reproducir audio: ${e.message}")
        }
    }

    private fun triggerVibration() {
        try {
            // Patrón de pulsación de 3 tiempos (espera, on, off, on, off, on)
            val pattern = longArrayOf(0, 80, 50, 120, 50, 200)
            // API 31+ gets the vibrator through VibratorManager. The pattern has no initial delay
            // and buzzes for 80, 120 and 200 ms separated by 50 ms pauses, about 500 ms in total;
            // the -1 means it does not repeat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, -1)
            }
        } catch (e: Exception) {
            // Ignored
        }
    }

    /**
     * Tapping the notification opens MainActivity, reusing an existing instance instead of
     * stacking a new one.
     */
    private fun showProfitNotification(profitStr: String, bot: String, symbol: String, ticket: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code is the clock modulo 10000. For example, a time ending in 1234567 gives
        // 4567. FLAG_UPDATE_CURRENT refreshes the extras if the code collides with an existing
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, (System.currentTimeMillis() % 10000).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Conditions are tested top to bottom and the first case-insensitive substring match wins.
        // For example, "sm_quant_btc" maps through "sm_quant" before "btc" is checked, and an
        // unmatched name is shown as received.
        val humanBotName = when {
            bot.contains("millonario", ignoreCase = true) -> "Super Millonario Quant Pro"
            bot.contains("sm_quant", ignoreCase = true) -> "Super Millonario Quant Pro"
            bot.contains("quant_multitrend", ignoreCase = true) -> "Super Millonario Quant Pro"
            bot.contains("booster", ignoreCase = true) -> "Super Millonario Quant Pro"
            bot.contains("finvesting", ignoreCase = true) -> "Quantum Clásico"
            bot.contains("macro", ignoreCase = true) -> "Quantum Clásico"
            bot.contains("clasico", ignoreCase = true) -> "Quantum Clásico"
            bot.contains("classic", ignoreCase = true) -> "Quantum Clásico"
            bot.contains("sp500", ignoreCase = true) -> "Kamikaze SP500"
            bot.contains("us500", ignoreCase = true) -> "Kamikaze SP500"
            bot.contains("futures", ignoreCase = true) -> "Kamikaze Futures US100"
            bot.contains("us100", ignoreCase = true) -> "Kamikaze Futures US100"
            bot.contains("nas100", ignoreCase = true) -> "Kamikaze Futures US100"
            bot.contains("btc", ignoreCase = true) -> "Kamikaze BTCUSD 24/7"
            bot.contains("eth", ignoreCase = true) -> "Kamikaze ETHUSD 24/7"
            bot.contains("gold", ignoreCase = true) -> "Kamikaze Oro PRO"
            bot.contains("xau", ignoreCase = true) -> "Kamikaze Oro PRO"
            bot.contains("jpy", ignoreCase = true) -> "Kamikaze USDJPY"
            bot.contains("eur", ignoreCase = true) -> "Kamikaze EURUSD"
            bot.isBlank() -> "Quantum Sniper AI"
            else -> bot
        }

        // Repeats the caller's default so the method still produces a symbol when called with a
        // blank one.
        val cleanSymbol = if (symbol.isNotBlank()) symbol else "XAUUSD"
        val ticketSuffix = if (ticket.isNotBlank()) " | Ticket #$ticket" else ""

        // Uri de sonido personalizado
        val customSoundUri = Uri.parse("android.resource://$packageName/${R.raw.cash_register}")

        // On API 26+ the channel's sound, vibration and importance govern the alert. The builder's
        // sound and priority only take effect on older devices.
        val builder = NotificationCompat.Builder(this, PROFIT_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("💰 ¡GANANCIA REGISTRADA! +$$profitStr USD")
            .setContentText("🎯 $humanBotName • $cleanSymbol$ticketSuffix")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("💸 ¡Operación ganadora cerrada con éxito!\n" +
                         "Beneficio: +$$profitStr USD\n" +
                         "Estrategia: $humanBotName\n" +
                         "Par: $cleanSymbol$ticketSuffix")
            )
            .setColor(Color.parseColor("#00FF87")) // Verde esmeralda neón
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setSound(customSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The ID comes from the clock modulo 100000, so successive alerts usually get distinct IDs
        // and stack rather than replace each other; SERVICE_NOTIFICATION_ID is 9001, which is
        // inside this range.
        val notifId = (System.currentTimeMillis() % 100000).toInt()
        notificationManager.notify(notifId, builder.build())
    }

    /**
     * Builds the persistent notification required to run in the foreground; request code 0 and
     * FLAG_UPDATE_CURRENT mean the same PendingIntent is reused each time.
     */
    private fun createStatusNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, MONITOR_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Quantum Sniper Hub")
            .setContentText("🟢 Vigilancia de Ganancias Activa en Segundo Plano")
            .setColor(Color.parseColor("#00D8F6"))
            .setPriority(NotificationCompat.PRIORITY_MIN) // Prioridad mínima (sin molestar al usuario)
            .setOngoing(true) // Notificación persistente
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Channels exist only on API 26+. Once created, a channel's sound and vibration cannot be
     * changed by code, so changing them requires a new channel ID.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            
            // 1. Canal de ganancias con sonido, vibración y luces
            val soundUri = Uri.parse("android.resource://$packageName/${R.raw.cash_register}")
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build()

            // High importance makes the alert pop up; the vibration pattern matches
            // triggerVibration, and public lockscreen visibility shows the full content on the
            // lock screen.
            val profitChannel = NotificationChannel(
                PROFIT_CHANNEL_ID,
                "Alertas de Ganancias (Take Profit)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificaciones emergentes de Take Profit con sonido oficial de caja registradora"
                enableLights(true)
                lightColor = Color.parseColor("#00FF87")
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 80, 50, 120, 50, 200)
                setSound(soundUri, audioAttributes)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            notificationManager.createNotificationChannel(profitChannel)

            // 2. Canal silencioso de estado del servicio foreground
            val monitorChannel = NotificationChannel(
                MONITOR_CHANNEL_ID,
                "Estado del Monitor en Segundo Plano",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Mantiene activo el monitor de beneficios cuando la aplicación está cerrada"
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
                setSound(null, null)
            }
            // Low importance with sound, lights, vibration and badge disabled keeps the always-on
            // status notification quiet.
            notificationManager.createNotificationChannel(monitorChannel)
        }
    }

    /**
     * Prefs keys and channel IDs are shared with any other code that reads the same preferences
     * file or posts to these channels; renaming them orphans stored values or existing channels.
     */
    companion object {
        const val PROFIT_CHANNEL_ID = "quantum_profit_channel_v2"
        const val MONITOR_CHANNEL_ID = "quantum_monitor_status_channel"
        const val SERVICE_NOTIFICATION_ID = 9001
        const val PREFS_NAME = "quantum_security_prefs"
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_NOTIFIED_TICKETS = "notified_profit_tickets"
        const val KEY_API_BASE_URL = "api_base_url"
        const val DEFAULT_API_BASE_URL = "https://api.tradehub.example"

        /**
         * On API 26+ the service must be started as a foreground service. Exceptions from starting
         * it are caught and logged instead of being thrown to the caller.
         */
        fun startService(context: Context) {
            try {
                val intent = Intent(context, ProfitMonitorService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.e("ProfitMonitorService", "Error starting service: ${e.message}")
            }
        }

        /**
         * Stopping triggers onDestroy, which clears the running flag and interrupts the polling
         * thread.
         */
        fun stopService(context: Context) {
            try {
                val intent = Intent(context, ProfitMonitorService::class.java)
                context.stopService(intent)
            } catch (e: Exception) {
                Log.e("ProfitMonitorService", "Error stopping service: ${e.message}")
            }
        }
    }
}

// Stand-in for the trading hub's client API, which can't be reached from here. It keeps accounts
// by session token in memory and serves, on 127.0.0.1, the two calls that the app and its tests
// make: the telemetry with every deal closed on the account, and closing a deal.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TradeHub(port: Int = 0) {

    private val accounts = ConcurrentHashMap<String, JSONArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/client/", ::handle)
        server.start()
    }

    fun openAccount(token: String) {
        accounts.putIfAbsent(token, JSONArray())
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val token = exchange.requestURI.rawQuery.orEmpty().split("&")
            .firstOrNull { it.startsWith("token=") }?.let { URLDecoder.decode(it.substring(6), "UTF-8") }
        val deals = token?.let { accounts[it] }
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val (status, body) = when {
            deals == null -> 401 to JSONObject().put("error", "unknown token")
            route == "GET /api/v1/client/telemetry" -> synchronized(deals) {
                200 to JSONObject().put("telemetry", JSONObject().put("closed_deals", deals)).toString()
            }
            route == "POST /api/v1/client/deals" -> try {
                val deal = JSONObject(exchange.requestBody.bufferedReader().readText())
                synchronized(deals) { deals.put(deal) }
                201 to deal
            } catch (e: JSONException) {
                400 to JSONObject().put("error", "a deal is one JSON object")
            }
            else -> 404 to JSONObject().put("error", "no such call")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

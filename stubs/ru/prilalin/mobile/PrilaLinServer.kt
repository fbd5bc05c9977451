/* Stand-in for the PrilaLin server (a server that commands other machines): serves the mobile protocol on loopback, in process. */
package ru.prilalin.mobile

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Issues one-time pairing codes and keeps the paired agents with what they send. Wrong codes count
 * up to MAX_WRONG_CODES, after which pairing answers 429 for a minute.
 */
class PrilaLinServer(port: Int = 0) : AutoCloseable {
    class Agent(val id: String, val name: String, val token: String) {
        @Volatile var intervalSeconds = 30
        @Volatile var revoked = false
        val locations = CopyOnWriteArrayList<JSONObject>()
        val statuses = CopyOnWriteArrayList<JSONObject>()
        val commands = ConcurrentLinkedQueue<JSONObject>()
        val recordings = ConcurrentHashMap<String, Pair<JSONObject, ByteArray>>()
        val cameraReports = CopyOnWriteArrayList<JSONObject>()
        @Volatile var cameraSession: JSONObject? = null
        val answers = ConcurrentHashMap<String, String>()
    }

    private val codes = ConcurrentHashMap<String, String>()
    private val agents = ConcurrentHashMap<String, Agent>()
    private var wrongCodes = 0
    private var lockedUntil = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String

    init {
        server.createContext("/api/mobile/") { exchange ->
            try {
                handle(exchange)
            } catch (_: Exception) {
                reply(exchange, 400, null)
            }
        }
        server.start()
        url = "http://127.0.0.1:${server.address.port}"
    }

    fun issueCode(agentName: String): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..8).map { alphabet.random() }.joinToString("")
        codes[code] = agentName
        return code
    }

    fun agent(name: String): Agent? = agents.values.firstOrNull { it.name == name }

    fun revoke(agent: Agent) {
        agent.revoked = true
    }

    /** A viewer's offer: the agent gets it as its camera session on its next call. */
    fun offerCamera(agent: Agent, offer: String, quality: String = "auto", facing: String = "back"): String {
        val id = UUID.randomUUID().toString()
        agent.cameraSession = JSONObject()
            .put("id", id)
            .put("facing", facing)
            .put("quality", quality)
            .put("ice_servers", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:127.0.0.1:3478")).put("username", "").put("credential", "")))
            .put("offer", offer)
        return id
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val bytes = exchange.requestBody.readBytes()
        if (path == "/api/mobile/pair") return pair(exchange, JSONObject(bytes.decodeToString()).optString("code"))
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val agent = agents[token]?.takeUnless { it.revoked } ?: return reply(exchange, 401, null)
        when {
            path == "/api/mobile/location-interval" -> {
                agent.intervalSeconds = JSONObject(bytes.decodeToString()).getInt("interval_seconds")
                reply(exchange, 200, JSONObject().put("interval_seconds", agent.intervalSeconds))
            }
            path == "/api/mobile/locations" -> {
                agent.locations += JSONObject(bytes.decodeToString())
                reply(exchange, 204, null)
            }
            path == "/api/mobile/status" -> {
                agent.statuses += JSONObject(bytes.decodeToString())
                reply(
                    exchange,
                    200,
                    JSONObject()
                        .put("interval_seconds", agent.intervalSeconds)
                        .put("recorder_command", agent.commands.poll() ?: JSONObject.NULL),
                )
            }
            path.startsWith("/api/mobile/recordings/") -> {
                val description = JSONObject(exchange.requestHeaders.getFirst("X-Recording"))
                agent.recordings[path.substringAfterLast('/')] = description to bytes
                reply(exchange, 204, null)
            }
            path == "/api/mobile/camera" -> {
                val report = JSONObject(bytes.decodeToString())
                agent.cameraReports += report
                val sessionId = report.optString("session_id")
                if (sessionId.isNotEmpty() && report.optString("answer").isNotEmpty()) agent.answers[sessionId] = report.getString("answer")
                reply(exchange, 200, JSONObject().put("session", agent.cameraSession ?: JSONObject.NULL))
            }
            else -> reply(exchange, 404, null)
        }
    }

    @Synchronized
    private fun pair(exchange: HttpExchange, code: String) {
        if (System.currentTimeMillis() < lockedUntil) return reply(exchange, 429, null)
        val name = codes.remove(code)
        if (name == null) {
            if (++wrongCodes >= MAX_WRONG_CODES) {
                wrongCodes = 0
                lockedUntil = System.currentTimeMillis() + 60_000
            }
            return reply(exchange, 404, null)
        }
        wrongCodes = 0
        val agent = Agent(UUID.randomUUID().toString(), name, UUID.randomUUID().toString())
        agents[agent.token] = agent
        reply(exchange, 200, JSONObject().put("agent", JSONObject().put("id", agent.id).put("name", agent.name).put("token", agent.token)))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject?) {
        val bytes = body?.toString()?.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private companion object {
        const val MAX_WRONG_CODES = 5
    }
}

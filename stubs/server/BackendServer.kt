// Stand-in for the app's backend server (the real one is not in this repository): an in-memory
// HTTP server answering the endpoints the app's Retrofit interfaces call (base URL
// http://localhost:8089/), plus the push service's fcm/send, for tests and local runs.
// Nothing is persisted; all data lives until the JVM exits.
package com.priretor.blk.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object BackendServer {
    const val PORT = 8089
    private const val PAGE_SIZE = 20
    private const val FAIL_MESSAGE = "Something went wrong, please try again"

    /** Bodies received at fcm/send, newest last. */
    val pushes: MutableList<JsonObject> = CopyOnWriteArrayList()

    private val gson = GsonBuilder().serializeNulls().create()   // keeps "result": null
    private val lock = Any()
    private val users = LinkedHashMap<String, JsonObject>()       // id -> user, guarded by lock
    private val feeds = Table()                                   // tables guarded by lock
    private val chats = Table()
    private val messages = Table()
    private val roomMessages = Table()
    private val images = ConcurrentHashMap<String, ByteArray>()   // img_name -> bytes
    private var nextUserId = 1

    /** Rows in insertion (= id) order, each table numbering its own ids from 1. */
    private class Table(val rows: ArrayList<JsonObject> = ArrayList(), var nextId: Int = 1)

    private var server: HttpServer? = null

    private class HttpError(val code: Int) : Exception()

    /** Starts listening on 127.0.0.1:[port]; does nothing if already running. */
    @Synchronized
    fun start(port: Int = PORT) {
        if (server != null) return
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        http.executor = Executors.newFixedThreadPool(4)
        http.start()
        server = http
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trim('/')
            val query = parseQuery(ex.requestURI.rawQuery)
            if (ex.requestMethod == "GET" && path.startsWith("blk/prof/")) {
                val bytes = images[path.removePrefix("blk/prof/")] ?: throw HttpError(404)
                return send(ex, 200, bytes, imageType(bytes))
            }
            val body: JsonObject? = if (ex.requestMethod == "POST") readBody(ex) else null
            val answer: JsonElement = when ("${ex.requestMethod} $path") {
                "POST user/login" -> success(login(body!!))
                "POST user/updateuser" -> updateUser(body!!)
                "GET user/getlatestusers" -> success(page(synchronized(lock) { users.values.toList() }, query))
                "GET user/getuser" -> synchronized(lock) { users[query["id"]]?.deepCopy() }
                    ?.let { success(it) } ?: fail()
                "POST upload/uploadimg" -> uploadImage(body!!)
                "GET feeds/getfeeds" -> success(page(synchronized(lock) { feeds.rows.toList() }, query))
                "POST feeds/addfeed" -> success(add(feeds, body!!))
                "POST chat/addchat" -> success(add(chats, body!!))
                "GET chat/getuserchats" -> success(userChats(query["id"]))
                "POST message/addmessage" -> success(add(messages, body!!))
                "GET message/getusermessages" -> success(page(synchronized(lock) {
                    val a = query["fst"]; val b = query["scnd"]
                    messages.rows.filter {
                        (it.str("sen_id") == a && it.str("rec_id") == b) || (it.str("sen_id") == b && it.str("rec_id") == a)
                    }
                }, query))
                "POST roommessage/addmessage" -> success(addRoomMessage(body!!))
                "GET roommessage/getroommessages" -> success(page(synchronized(lock) {
                    roomMessages.rows.filter { it.str("room_id") == query["id"] }
                }, query))
                "POST fcm/send" -> {
                    // Every body is only recorded in pushes and answered with success 1 and
                    // failure 0, whatever its recipients and with no Authorization header checked;
                    // FCM's legacy fcm/send instead rejects a request without a valid server key,
                    // delivers the message, and counts success and failure per registration token
                    // along with a results array.
                    pushes.add(body!!)
                    JsonObject().apply { addProperty("success", 1); addProperty("failure", 0) }
                }
                else -> throw HttpError(404)
            }
            send(ex, 200, gson.toJson(answer).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
        } catch (e: HttpError) {
            send(ex, e.code, gson.toJson(fail()).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, gson.toJson(fail()).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
        }
    }

    private fun readBody(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            throw HttpError(400)
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, contentType: String) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            val value = if ('=' in pair) pair.substringAfter('=') else ""
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun imageType(bytes: ByteArray): String = when {
        bytes.size >= 4 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
            bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte() -> "image/png"
        bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
        else -> "application/octet-stream"
    }

    // ---- envelope and JSON helpers ----

    private fun envelope(status: String, result: JsonElement?) = JsonObject().apply {
        addProperty("status", status)
        add("result", result ?: JsonNull.INSTANCE)
        addProperty("defaultFailMessage", FAIL_MESSAGE)
    }

    private fun success(result: JsonElement?) = envelope("success", result)
    private fun fail() = envelope("fail", null)

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    /** Newest (last added) first, [PAGE_SIZE] a page, page 1 first; copies so callers can't alter the store. */
    private fun page(all: List<JsonObject>, query: Map<String, String>): JsonArray {
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val result = JsonArray()
        all.asReversed().drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { result.add(it.deepCopy()) }
        return result
    }

    /** Stores a copy of [item] in [table] with the next int id and created_at now. */
    private fun add(table: Table, item: JsonObject): JsonObject = synchronized(lock) {
        val stored = item.deepCopy()
        stored.addProperty("id", table.nextId++)
        stored.addProperty("created_at", now())
        table.rows.add(stored)
        stored.deepCopy()
    }

    // ---- endpoints ----

    private fun login(sent: JsonObject): JsonObject = synchronized(lock) {
        val mail = sent.str("mail_phone").orEmpty()
        if (mail.isEmpty()) throw HttpError(400)
        val known = users.values.firstOrNull { it.str("mail_phone") == mail }
        if (known == null) {
            if (sent.str("name").isNullOrEmpty()) throw HttpError(404)   // login with an unknown mail_phone
            val user = sent.deepCopy()
            user.addProperty("id", (nextUserId++).toString())
            user.addProperty("created_at", now())
            if (user.str("language").isNullOrEmpty()) user.addProperty("language", "en")
            users[user.str("id")!!] = user
            return user.deepCopy()
        }
        if (known.str("password") != sent.str("password")) {
            // A name means a registration attempt for an existing mail_phone; otherwise a bad password.
            throw HttpError(if (sent.str("name").isNullOrEmpty()) 401 else 409)
        }
        val token = sent.str("token")
        if (!token.isNullOrEmpty()) known.addProperty("token", token)
        known.deepCopy()
    }

    private fun updateUser(sent: JsonObject): JsonObject = synchronized(lock) {
        val user = users[sent.str("id")] ?: return fail()
        sent.str("token")?.let { user.addProperty("token", it) }
        success(user.deepCopy())
    }

    private fun uploadImage(sent: JsonObject): JsonObject {
        val name = sent.str("img_name")
        val data = sent.str("image")
        if (name.isNullOrEmpty() || name.contains('/') || data == null) return fail()
        val bytes = try {
            Base64.getMimeDecoder().decode(data)
        } catch (e: IllegalArgumentException) {
            return fail()
        }
        images[name] = bytes
        synchronized(lock) { users[sent.str("user_id")]?.addProperty("avatar", name) }
        return success(JsonNull.INSTANCE)
    }

    /** The user's chats, newest first, each showing the other participant's name and avatar. */
    private fun userChats(id: String?): JsonArray = synchronized(lock) {
        val result = JsonArray()
        chats.rows.asReversed().filter { it.str("sen_id") == id || it.str("rec_id") == id }.forEach { chat ->
            val copy = chat.deepCopy()
            val otherId = if (chat.str("sen_id") == id) chat.str("rec_id") else chat.str("sen_id")
            users[otherId]?.let { other ->
                copy.add("name", other.get("name") ?: JsonNull.INSTANCE)
                copy.add("avatar", other.get("avatar") ?: JsonNull.INSTANCE)
            }
            result.add(copy)
        }
        result
    }

    private fun addRoomMessage(sent: JsonObject): JsonObject = synchronized(lock) {
        val message = sent.deepCopy()
        users[sent.str("sen_id")]?.let { sender ->
            message.add("name", sender.get("name") ?: JsonNull.INSTANCE)
            message.add("avatar", sender.get("avatar") ?: JsonNull.INSTANCE)
        }
        add(roomMessages, message)
    }
}

/** Runs the stand-in server on args[0] (default [BackendServer.PORT]) until the process is killed. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: BackendServer.PORT
    BackendServer.start(port)
    println("Stand-in backend server running at http://localhost:$port/")
    Thread.currentThread().join()
}

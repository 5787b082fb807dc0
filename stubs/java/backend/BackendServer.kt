package backend

// Stand-in for the app's backend server (not available here): a small HTTP server on this
// machine's loopback address, on a free port, answering every call of
// com.selmevik.api.ApiService from the in-memory state in BackendState (loaded from the seed
// file backend/seed.json on the class path). Uploaded files are kept in memory and served back
// by GET at the path the app's image_url fields name.

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

class BackendServer private constructor(
    private val http: HttpServer,
    private val executor: ExecutorService,
    val state: BackendState
) {

    /** The base address the app's ApiClient and image addresses are pointed at, ending in "/". */
    val baseUrl: String = baseUrlOf(http)

    val port: Int get() = http.address.port

    /** The last OTP the server "sent" (also printed to System.out), or null before any. */
    val lastOtp: String? get() = state.lastOtp

    /** The OTP last sent to this phone ("+47" + "41234567") or e-mail address, or null. */
    fun otpFor(phoneOrEmail: String): String? = state.otpSentTo(phoneOrEmail)

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath.trimStart('/')
            when (exchange.requestMethod.uppercase()) {
                "POST" -> {
                    val body = exchange.requestBody.readBytes()
                    val headers = RequestHeaders(
                        id = exchange.requestHeaders.getFirst("id") ?: "",
                        serverToken = exchange.requestHeaders.getFirst("server_token") ?: "",
                        type = exchange.requestHeaders.getFirst("type") ?: ""
                    )
                    val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
                    val input = if (contentType.startsWith("multipart/", ignoreCase = true)) {
                        Multipart.parse(contentType, body)
                    } else {
                        RequestInput(parseJson(body), emptyMap())
                    }
                    val answer = state.handle(path, headers, input)
                    if (answer == null) {
                        send(exchange, 404, "application/json; charset=utf-8",
                            "{\"success\":false,\"message\":\"Unknown path $path\"}".toByteArray(StandardCharsets.UTF_8))
                    } else {
                        send(exchange, 200, "application/json; charset=utf-8",
                            answer.toString().toByteArray(StandardCharsets.UTF_8))
                    }
                }
                "GET", "HEAD" -> {
                    val file = state.file(URLDecoder.decode(path, "UTF-8"))
                    if (file == null) {
                        send(exchange, 404, "text/plain; charset=utf-8", "Not found".toByteArray())
                    } else {
                        send(exchange, 200, file.contentType,
                            if (exchange.requestMethod.equals("HEAD", true)) ByteArray(0) else file.bytes)
                    }
                }
                else -> send(exchange, 405, "text/plain; charset=utf-8", "Method not allowed".toByteArray())
            }
        } catch (e: Throwable) {
            System.err.println("Backend: error answering ${exchange.requestURI}: $e")
            e.printStackTrace()
            try {
                send(exchange, 500, "application/json; charset=utf-8",
                    "{\"success\":false,\"message\":\"Server error\"}".toByteArray())
            } catch (ignored: Throwable) {
            }
        } finally {
            exchange.close()
        }
    }

    private fun parseJson(body: ByteArray): JsonObject {
        val text = String(body, StandardCharsets.UTF_8).trim()
        if (text.isEmpty()) return JsonObject()
        return try {
            val element = JsonParser.parseString(text)
            if (element.isJsonObject) element.asJsonObject else JsonObject()
        } catch (e: Exception) {
            JsonObject()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        if (exchange.requestMethod.equals("HEAD", true)) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        }
    }

    companion object {
        const val DEFAULT_SEED = "backend/seed.json"

        /**
         * Loads the seed from the class path and starts the server on the loopback address and a
         * free port.
         */
        @JvmStatic
        @JvmOverloads
        fun start(seedResource: String = DEFAULT_SEED): BackendServer {
            val loader = Thread.currentThread().contextClassLoader ?: BackendServer::class.java.classLoader
            val seedText = (loader.getResourceAsStream(seedResource)
                ?: BackendServer::class.java.classLoader.getResourceAsStream(seedResource)
                ?: throw IllegalStateException("Seed file $seedResource not found on the class path"))
                .use { String(it.readBytes(), StandardCharsets.UTF_8) }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val executor = Executors.newFixedThreadPool(4, object : ThreadFactory {
                private var n = 0
                override fun newThread(r: Runnable): Thread =
                    Thread(r, "backend-${++n}").apply { isDaemon = true }
            })
            val state = BackendState.fromSeed(seedText, baseUrlOf(http))
            val server = BackendServer(http, executor, state)
            http.createContext("/") { server.handle(it) }
            http.executor = executor
            http.start()
            println("Backend listening on ${server.baseUrl}")
            return server
        }

        private fun baseUrlOf(http: HttpServer): String {
            val address = http.address.address
            val host = if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress
            return "http://$host:${http.address.port}/"
        }

        /** Runs the server until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(if (args.isNotEmpty()) args[0] else DEFAULT_SEED)
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }
}

/** The auth headers ApiClient.AuthInterceptor adds to every call. */
class RequestHeaders(val id: String, val serverToken: String, val type: String)

/** One uploaded file part. */
class UploadedFile(val fileName: String?, val contentType: String?, val bytes: ByteArray)

/** A call's input: the JSON body, or the text parts (as strings) and file parts of a multipart body. */
class RequestInput(val json: JsonObject, val files: Map<String, UploadedFile>)

/** A minimal multipart/form-data reader: splits the body at the boundary lines. */
object Multipart {

    fun parse(contentType: String, body: ByteArray): RequestInput {
        val boundary = contentType.split(';')
            .map { it.trim() }
            .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substringAfter('=')
            ?.trim('"')
            ?: return RequestInput(JsonObject(), emptyMap())
        val delimiter = "--$boundary".toByteArray(StandardCharsets.ISO_8859_1)
        val json = JsonObject()
        val files = LinkedHashMap<String, UploadedFile>()

        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            var partStart = start + delimiter.size
            // "--" after the delimiter ends the body.
            if (partStart + 1 < body.size && body[partStart] == '-'.code.toByte() && body[partStart + 1] == '-'.code.toByte()) break
            partStart = skipLineBreak(body, partStart)
            val next = indexOf(body, delimiter, partStart)
            if (next < 0) break
            // The part ends before the CRLF that precedes the next delimiter.
            var partEnd = next
            if (partEnd >= 2 && body[partEnd - 2] == '\r'.code.toByte() && body[partEnd - 1] == '\n'.code.toByte()) partEnd -= 2
            else if (partEnd >= 1 && body[partEnd - 1] == '\n'.code.toByte()) partEnd -= 1
            readPart(body, partStart, partEnd, json, files)
            start = next
        }
        return RequestInput(json, files)
    }

    private fun readPart(body: ByteArray, from: Int, to: Int, json: JsonObject, files: MutableMap<String, UploadedFile>) {
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), from).takeIf { it in from until to }
        val contentStart: Int
        val headerText: String
        if (headerEnd != null) {
            headerText = String(body, from, headerEnd - from, StandardCharsets.UTF_8)
            contentStart = headerEnd + 4
        } else {
            val lfEnd = indexOf(body, "\n\n".toByteArray(), from).takeIf { it in from until to } ?: return
            headerText = String(body, from, lfEnd - from, StandardCharsets.UTF_8)
            contentStart = lfEnd + 2
        }
        var name: String? = null
        var fileName: String? = null
        var partType: String? = null
        for (line in headerText.lines()) {
            val colon = line.indexOf(':')
            if (colon < 0) continue
            val key = line.substring(0, colon).trim()
            val value = line.substring(colon + 1).trim()
            if (key.equals("Content-Disposition", true)) {
                name = attribute(value, "name")
                fileName = attribute(value, "filename")
            } else if (key.equals("Content-Type", true)) {
                partType = value
            }
        }
        if (name == null) return
        val content = body.copyOfRange(contentStart, maxOf(contentStart, to))
        if (fileName != null) {
            files[name] = UploadedFile(fileName, partType, content)
        } else {
            json.addProperty(name, String(content, StandardCharsets.UTF_8))
        }
    }

    private fun attribute(header: String, attr: String): String? {
        val regex = Regex("(?:^|;)\\s*" + Regex.escape(attr) + "=(\"([^\"]*)\"|([^;]*))", RegexOption.IGNORE_CASE)
        val m = regex.find(header) ?: return null
        return m.groups[2]?.value ?: m.groups[3]?.value?.trim()
    }

    private fun skipLineBreak(body: ByteArray, at: Int): Int {
        var i = at
        if (i < body.size && body[i] == '\r'.code.toByte()) i++
        if (i < body.size && body[i] == '\n'.code.toByte()) i++
        return i
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        if (pattern.isEmpty()) return from
        var i = maxOf(from, 0)
        val last = data.size - pattern.size
        outer@ while (i <= last) {
            for (j in pattern.indices) {
                if (data[i + j] != pattern[j]) {
                    i++
                    continue@outer
                }
            }
            return i
        }
        return -1
    }
}

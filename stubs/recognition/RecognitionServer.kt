// Stand-in for the recognition web API: a loopback server that issues tokens, refuses others and
// answers each endpoint from the posted image.
package recognition

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

class RecognitionServer(apiKey: String, secretKey: String) {
    private val tokens = HashSet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val host get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val form = (exchange.requestURI.rawQuery + "&" + exchange.requestBody.readBytes().decodeToString())
                .split('&').filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val path = exchange.requestURI.path
            val size = Base64.getDecoder().decode(form["image"].orEmpty()).size
            val token = path == "/oauth/2.0/token"
            val answer = JSONObject()
            // Unlike the real service, answers carry no recognized content, only the request path
            // and decoded image size, with score size % 1000 / 1000.0, so 300 bytes give 0.3.
            when {
                token && form["grant_type"] == "client_credentials" && form["client_id"] == apiKey && form["client_secret"] == secretKey ->
                    answer.put("access_token", UUID.randomUUID().toString().also { tokens.add(it) })
                token -> answer.put("error", "invalid_client").put("error_description", "unknown client id")
                form["access_token"] !in tokens -> answer.put("error_code", 110).put("error_msg", "Access token invalid or no longer valid")
                "/ocr/" in path -> answer.put("words_result", JSONArray().put(JSONObject().put("words", path)).put(JSONObject().put("words", "$size bytes")))
                else -> answer.put("result", JSONArray().put(JSONObject().put("name", "$path $size bytes").put("score", size % 1000 / 1000.0)))
            }
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

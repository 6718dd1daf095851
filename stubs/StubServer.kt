/*
 * Stand-in for the outside servers that KidLock calls and that can't be had here: the ad service
 * (ads.example), the report service (reports.example) and the two OpenAI-style chat-completion
 * services, the vision one (dashscope.aliyuncs.com) and the text one (api.deepseek.com). One HTTPS
 * server on this machine answers for all four names; the run points the names at 127.0.0.1 with
 * -Djdk.net.hosts.file and trusts its self-signed certificate through -Djavax.net.ssl.trustStore,
 * so the URLs in the app stay as they are.
 *  - ads: GET /kidlock/api/ads returns the JSON file the run gives; /kidlock/img/NAME serves the
 *    file NAME beside it.
 *  - reports: each POST /kidlock/api/report body is appended as one line to the report log.
 *  - chat: only the key each service was started with is let in, others get 401 with
 *    {"error":{"message":...}}. The vision reply is measured from the image it decodes, the text
 *    reply is built from the numeric facts in the prompt's knowledge, as the JSON array of
 *    questions that the app reads.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    private val adsFile: File,
    private val reportLog: File,
    /** "qwen" and "deepseek" to the key each chat service accepts. */
    private val keys: Map<String, String>,
    keyStore: File,
    port: Int = 443
) {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val workers = Executors.newFixedThreadPool(4)

    init {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStore).use { ks.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.executor = workers
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start() = server.start()
    fun stop() { server.stop(0); workers.shutdownNow() }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        when {
            host == "ads.example" && path == "/kidlock/api/ads" -> send(ex, 200, adsFile.readBytes())
            host == "ads.example" && path.startsWith("/kidlock/img/") -> {
                val f = File(adsFile.parentFile, File(path).name)
                if (f.isFile) send(ex, 200, f.readBytes(), "image/png") else send(ex, 404, "{}".toByteArray())
            }
            host == "reports.example" && path == "/kidlock/api/report" && ex.requestMethod == "POST" -> {
                val line = String(ex.requestBody.readBytes(), Charsets.UTF_8).replace("\n", " ")
                synchronized(this) { reportLog.appendText(line + "\n") }
                send(ex, 200, "{\"ok\":true}".toByteArray())
            }
            host == "dashscope.aliyuncs.com" && path == "/compatible-mode/v1/chat/completions" -> chat(ex, "qwen", ::describe)
            host == "api.deepseek.com" && path == "/chat/completions" -> chat(ex, "deepseek", ::questions)
            else -> send(ex, 404, "{}".toByteArray())
        }
    }

    private fun chat(ex: HttpExchange, service: String, reply: (JSONObject) -> String?) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer " + keys[service]) {
            return error(ex, 401, "Incorrect API key provided")
        }
        val message = JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8))
            .getJSONArray("messages").getJSONObject(0)
        val content = reply(message) ?: return error(ex, 400, "no usable input in the request")
        val body = JSONObject().put("choices", JSONArray().put(JSONObject()
            .put("index", 0).put("message", JSONObject().put("role", "assistant").put("content", content))))
        send(ex, 200, body.toString().toByteArray(Charsets.UTF_8))
    }

    /** Vision: decodes the data-URL image and states what it measures, one numbered fact a line. */
    private fun describe(message: JSONObject): String? {
        val parts = message.optJSONArray("content") ?: return null
        val url = (0 until parts.length()).map { parts.getJSONObject(it) }
            .firstOrNull { it.optString("type") == "image_url" }?.getJSONObject("image_url")?.optString("url") ?: return null
        val img = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(url.substringAfter("base64,")))) ?: return null
        var dark = 0
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val rgb = img.getRGB(x, y)
            if (((rgb shr 16 and 255) + (rgb shr 8 and 255) + (rgb and 255)) < 384) dark++
        }
        return "1. 这页图片的宽度是${img.width}像素。\n" +
            "2. 这页图片的高度是${img.height}像素。\n" +
            "3. 这页图片中深色部分的占比是百分之${dark * 100 / (img.width * img.height)}。"
    }

    /**
     * Text: one question per fact "N. TOPIC是VALUE。" of the knowledge whose value starts with a
     * number; the other options are nearby numbers, the right one's place varies with the fact.
     */
    private fun questions(message: JSONObject): String? {
        val prompt = message.optString("content")
        val subject = Regex("subject 固定填\"([^\"]+)\"").find(prompt)?.groupValues?.get(1) ?: return null
        val fact = Regex("^\\d+\\.\\s*(.+?)是(.*?)(\\d+)(.*?)。$")
        val out = JSONArray()
        prompt.substringAfter("教材知识点：").lines().mapNotNull { fact.find(it.trim()) }.forEachIndexed { i, m ->
            val (topic, before, number, after) = m.destructured
            val n = number.toInt()
            val wrong = listOf(n + 1, n - 1, n + 2, n + 10).filter { it >= 0 && it != n }.distinct().take(3)
            val options = wrong.map { "$before$it$after" }.toMutableList()
            val answer = (n + i) % 4
            options.add(answer, "$before$n$after")
            out.put(JSONObject().put("stem", "${topic}是多少？").put("options", JSONArray(options))
                .put("answer", answer).put("explain", "${topic}是$before$n$after。").put("subject", subject))
        }
        return if (out.length() == 0) null else out.toString()
    }

    private fun error(ex: HttpExchange, code: Int, msg: String) =
        send(ex, code, JSONObject().put("error", JSONObject().put("message", msg)).toString().toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()
    }
}

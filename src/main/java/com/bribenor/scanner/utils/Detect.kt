/*
 * Runs one recognition on a new thread: it Base64-encodes the image file, trades Url's API key and
 * secret for an access token, posts the image to the endpoint path from Url.of and turns the JSON
 * reply into text to save and show. A null path, missing file, HTTP error status or error reply
 * throws, and the catch shows "识别失败：" plus the exception message, saving nothing.
 */
package com.bribenor.scanner.utils

import android.app.Activity
import android.app.AlertDialog
import android.util.Base64
import com.bribenor.scanner.model.Image2Txt
import com.bribenor.scanner.model.db.ResultHistory
import com.bribenor.scanner.model.db.ResultHistoryDao
import com.bribenor.scanner.net.Url
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Recognizes the image off the UI thread, then saves and shows the result, or shows the failure.
 */
fun detect(activity: Activity, filePath: String?, type: Int, image2Txt: Image2Txt, dao: ResultHistoryDao) {
    thread {
        val message = try {
            val image = Base64.encodeToString(File(filePath!!).readBytes(), Base64.NO_WRAP)
            val auth = post(Url.host + "/oauth/2.0/token", "grant_type=client_credentials&client_id=${encode(Url.apiKey)}&client_secret=${encode(Url.secretKey)}")
            // An empty access_token means the token request was refused; its error_description
            // becomes the failure text, such as "unknown client id".
            val token = auth.optString("access_token").ifEmpty { throw IOException(auth.optString("error_description")) }
            val text = parseResult(post(Url.of(image2Txt) + "?access_token=" + encode(token), "image=" + encode(image)))
            dao.add(ResultHistory(type, image2Txt.typeName, filePath, text))
            text
        } catch (e: Exception) {
            "识别失败：" + e.message
        }
        activity.runOnUiThread { AlertDialog.Builder(activity).setTitle(image2Txt.typeName).setMessage(message).show() }
    }
}

private fun parseResult(json: JSONObject): String {
    if (json.has("error_code")) throw IOException(json.optString("error_msg"))
    val words = json.optJSONArray("words_result")
    // OCR replies list words_result lines, joined by newlines; other replies fall through to
    // result, each entry as name, space, score, like "cat 0.3".
    if (words != null) return (0 until words.length()).joinToString("\n") { words.getJSONObject(it).getString("words") }
    val result = json.getJSONArray("result")
    return (0 until result.length()).joinToString("\n") { result.getJSONObject(it).let { it.getString("name") + " " + it.getDouble("score") } }
}

private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

private fun post(url: String, form: String): JSONObject {
    val connection = URL(url).openConnection() as HttpURLConnection
    // With doOutput set, HttpURLConnection sends a POST; inputStream throws IOException on an
    // error status, which detect reports.
    connection.doOutput = true
    connection.outputStream.use { it.write(form.toByteArray()) }
    return JSONObject(connection.inputStream.bufferedReader().readText())
}

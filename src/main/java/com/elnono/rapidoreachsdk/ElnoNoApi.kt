/*
 * Sends HTTP requests to the survey server on a pooled background thread and hands each JSON
 * answer, or the failure, back on the main looper. get puts its parameters in the URL and post
 * sends a JSON body, and both go through request. request treats any status outside 2xx as a
 * failure that carries the server's error text when it has one.
 */
package com.elnono.rapidoreachsdk

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * HTTP client for the survey server. Requests run on a background thread; callbacks run on the
 * main looper.
 */
object ElnoNoApi {
  /** The server every request goes to; ElnoNo.initialize sets it from ElnoNoConfig.apiBaseUrl. */
  @JvmStatic
  var baseUrl: String = "https://api.elnono.com"

  /**
   * Creates threads on demand and reuses idle ones, so concurrent requests do not queue behind
   * each other.
   */
  private val executor = Executors.newCachedThreadPool()

  fun get(path: String, params: Map<String, String>, callback: (Result<JSONObject>) -> Unit) {
    // The "?" is added even when params is empty.
    request("GET", "$path?${query(params)}", null, callback)
  }

  fun post(path: String, body: JSONObject, callback: (Result<JSONObject>) -> Unit) {
    request("POST", path, body, callback)
  }

  /** URL-encodes params as a query string. */
  internal fun query(params: Map<String, String>): String =
    params.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }

  private fun request(method: String, path: String, body: JSONObject?, callback: (Result<JSONObject>) -> Unit) {
    val url = baseUrl + path
    executor.execute {
      // Any exception, such as a bad URL, a connect failure, a timeout or a body that is not JSON,
      // becomes a failed Result rather than being thrown.
      val result = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
          connection.requestMethod = method
          connection.connectTimeout = 15_000
          connection.readTimeout = 15_000
          if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray encodes as UTF-8.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
          }
          val status = connection.responseCode
          val ok = status in 200..299
          // The error stream may be null, which leaves the text empty.
          val text = (if (ok) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
          if (!ok) {
            // A 401 with {"error":"Unknown api key"} fails with that message. An empty or non-JSON
            // body, or one with no error field, fails with "HTTP 401".
            val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
            throw IOException(if (error.isNullOrEmpty()) "HTTP $status" else error)
          }
          // A 2xx body must be a JSON object; an empty body fails here.
          JSONObject(text)
        } finally {
          connection.disconnect()
        }
      }
      // Posting to the main looper lets callbacks touch views and SDK state directly.
      Handler(Looper.getMainLooper()).post { callback(result) }
    }
  }
}

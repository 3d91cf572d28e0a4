/*
 * Provides helpers for Robolectric tests in which the SDK's requests run on real background
 * threads while the main looper stays paused. idleUntil alternates between running due main-looper
 * tasks and sleeping, so answers posted from the background get a chance to run. FakeServer is a
 * loopback HTTP server whose replies tests change per path while it records every request. find
 * searches a view tree for the first view of a given class.
 */
package com.elnono.rapidoreachsdk

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Idles the paused main looper until the condition holds, while background requests finish. */
fun idleUntil(condition: () -> Boolean) {
  // 300 rounds with a 10 ms sleep give each condition at least about 3 seconds before the test
  // fails.
  repeat(300) {
    // idle runs every main-looper task that is due now, which includes callbacks that requests
    // have posted.
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    Thread.sleep(10)
  }
  fail("condition not met")
}

/**
 * Depth-first, in child order, checking the view itself first, and returning the first match or
 * null.
 */
fun <T : View> View.find(type: Class<T>): T? = when {
  type.isInstance(this) -> type.cast(this)
  this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
  else -> null
}

/** A survey server on loopback that answers each path as set in answers and records the requests. */
class FakeServer : AutoCloseable {
  class Request(val method: String, val path: String, val query: String?, val body: String)

  val requests = CopyOnWriteArrayList<Request>()
  /**
   * By default, registration succeeds and reward checks report a quantity of 0.
   */
  val answers = ConcurrentHashMap(mapOf(
    "/api/sdk/v2/appusers" to (200 to """{"Data":[{"survey_available":true}]}"""),
    "/api/sdk/v2/appusers/rewards" to (200 to """{"Data":[{"quantity":0,"survey_available":true}]}""")))
  /**
   * Port 0 lets the system pick a free port, and url is built from the port actually bound.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      val body = exchange.requestBody.readBytes().decodeToString()
      // Paths with no answer get a 404 with an error JSON, which ElnoNoApi reports as "Not found".
      val (status, text) = answers[exchange.requestURI.path] ?: (404 to """{"error":"Not found"}""")
      val bytes = text.toByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
      // Recorded after the response is written, so a request can appear in requests slightly after
      // the client has its answer.
      requests += Request(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery, body)
    }
    server.start()
  }

  /**
   * Throws NoSuchElementException when no request to the path has been recorded.
   */
  fun last(path: String) = requests.last { it.path == path }

  /**
   * Stops the server with no delay for exchanges still open.
   */
  override fun close() = server.stop(0)
}

/*
 * Tests ElnoNo and its Java-style config against a loopback FakeServer under Robolectric. Each
 * test calls start, which initializes, installs listeners that append to calls, and idles the main
 * looper until ready. The tests cover config values reaching the server and the navigation bar,
 * the full moment-survey sequence, and the polling interval measured in looper time.
 */
package com.elnono.rapidoreachsdk

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ElnoNoCoreTest {
  private val server = FakeServer()
  private lateinit var activity: Activity
  private val calls = mutableListOf<String>()
  private var ready = false

  @Before
  fun setUp() {
    // Reset for every test; configs from builder() replace it with the fake server's address
    // through apiBaseUrl.
    ElnoNoApi.baseUrl = "http://127.0.0.1:1"
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  @After
  fun tearDown() = server.close()

  /**
   * Listeners are set after initialize returns. They still catch the registration result, because
   * that result is posted to the main looper, which runs only when idleUntil idles it. calls is
   * never cleared, so a second start in one test appends to the same log.
   */
  private fun start(config: ElnoNoConfig) {
    ready = false
    ElnoNo.initialize(config, activity)
    ElnoNo.getInstance().setElnoNoSdkReadyListener(object : ElnoNoSdkReadyListener {
      override fun onSdkReady() { ready = true }
      override fun onSdkError(errorMessage: String, code: String) { calls += "error $code" }
    })
    ElnoNo.getInstance().setElnoNoRewardListener(object : ElnoNoRewardListener {
      override fun onReward(quantity: Int) { calls += "reward $quantity" }
    })
    ElnoNo.getInstance().setElnoNoMomentListener(object : ElnoNoMomentListener {
      override fun onMomentSurveyReceived(cpi: Int) { calls += "received $cpi" }
      override fun onMomentSurveyOpened() { calls += "opened" }
      override fun onMomentSurveyClosed() { calls += "closed" }
      override fun onMomentSurveyCompleted() { calls += "completed" }
      override fun onMomentSurveyNotEligible() { calls += "not eligible" }
    })
    idleUntil { ready }
  }

  private fun builder() = ElnoNoConfig.Builder("key-1", "user-1").apiBaseUrl(server.url)

  /**
   * Counts moment requests the server recorded, whatever their query.
   */
  private fun momentChecks() = server.requests.count { it.path == "/api/sdk/v2/moments" }

  @Test
  fun javaConfigReachesServerAndNavigationBar() {
    start(builder().navigationBarColor("#00FF00").navigationBarText("Bar").placementId("home").resetProfiler(true).build())
    assertEquals(server.url, ElnoNoApi.baseUrl)
    assertTrue(JSONObject(server.last("/api/sdk/v2/appusers").body).getBoolean("reset_profiler"))
    ElnoNo.getInstance().openUrlInWebView("http://127.0.0.1/page")
    val bar = ShadowDialog.getLatestDialog().window!!.decorView.find(TextView::class.java)!!
    assertEquals("Bar", bar.text.toString())
    assertEquals(Color.GREEN, (bar.background as ColorDrawable).color)
    assertEquals(Color.WHITE, bar.currentTextColor)
    // A fresh builder is expected to report the navigation bar text that the earlier initialize
    // applied.
    assertEquals("Bar", ElnoNoConfig.Builder("k", "u").build().navigationBarText)

    // No apiBaseUrl is set here, so ElnoNoApi keeps the fake server's URL from the first start and
    // registration with an empty key still succeeds. ElnoNoSdk is then expected to report
    // NOT_INITIALIZED.
    start(ElnoNoConfig.Builder("", "user-1").build())
    var error: RrError? = null
    ElnoNoSdk.sendUserAttributes(mapOf("age" to 30)) { error = it }
    assertEquals("NOT_INITIALIZED", error!!.code)
  }

  @Test
  fun momentSurveyOpensAndCompletes() {
    server.answers["/api/sdk/v2/moments"] = 200 to """{"Data":[{"cpi":40,"link":"http://127.0.0.1/survey/s-1"}]}"""
    start(builder().enableMoments(true).placementId("home").build())
    idleUntil { "opened" in calls }
    // Received comes before opened, because checkMoments shows the dialog between the two calls.
    assertEquals(listOf("received 40", "opened"), calls)
    // The placement id is added after the user parameters, so it ends the query.
    assertTrue(server.last("/api/sdk/v2/moments").query!!.endsWith("placement_id=home"))
    val dialog = ShadowDialog.getLatestDialog()
    val decor = dialog.window!!.decorView
    assertEquals("http://127.0.0.1/survey/s-1", shadowOf(decor.find(WebView::class.java)!!).lastLoadedUrl)
    // The moments title bar was not enabled, so the dialog has no bar TextView.
    assertNull(decor.find(TextView::class.java))

    // Set before dismissing, so the reward check started by the dismissal sees quantity 40. That
    // makes the log end with closed, completed and then the reward.
    server.answers["/api/sdk/v2/appusers/rewards"] = 200 to """{"Data":[{"quantity":40,"survey_available":true}]}"""
    dialog.dismiss()
    idleUntil { "reward 40" in calls }
    assertEquals(listOf("received 40", "opened", "closed", "completed", "reward 40"), calls)
  }

  @Test
  fun momentsPollAtTheSetFrequency() {
    // An empty Data array makes each check report not eligible.
    server.answers["/api/sdk/v2/moments"] = 200 to """{"Data":[]}"""
    start(builder().enableMoments(true).momentsPollingFrequencyMinutes(5).build())
    idleUntil { "not eligible" in calls }
    // Four minutes is short of the 5-minute interval, and the sleep gives any stray request time
    // to reach the server.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
    Thread.sleep(100)
    assertEquals(1, momentChecks())
    // The fifth minute reaches the interval and fires the second check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    idleUntil { calls.count { it == "not eligible" } == 2 }

    // Re-initializing without moments removes the pending poll, so thirty more minutes add no
    // checks and the total stays at 2.
    start(builder().build())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
    Thread.sleep(100)
    assertEquals(2, momentChecks())
  }
}

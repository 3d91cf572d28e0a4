/*
 * Drives the SDK the way a host app would, against a running survey server. It points ElnoNoApi at
 * the given base URL and initializes with demo credentials and printing callbacks. It then waits
 * for readiness, lists the home placement's surveys and opens the first one. Results are printed,
 * not asserted, so the run shows each callback and the URL the survey's web view loaded.
 */
package com.elnono.example

import android.app.Activity
import android.webkit.WebView
import com.elnono.rapidoreachsdk.ElnoNoApi
import com.elnono.rapidoreachsdk.ElnoNoSdk
import com.elnono.rapidoreachsdk.RrSurvey
import com.elnono.rapidoreachsdk.find
import com.elnono.rapidoreachsdk.idleUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The host app's part, run under Robolectric: start stubs/server.py, then
 * mvn test -Dtest=ExampleApp -Delnono.baseUrl=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
  @Test
  fun run() {
    ElnoNoApi.baseUrl = System.getProperty("elnono.baseUrl") ?: error("Pass -Delnono.baseUrl=http://127.0.0.1:PORT")
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    ElnoNoSdk.initialize(
      "demo-key", "example-user", activity,
      rewardCallback = { println("reward: $it") },
      errorCallback = { println("error: $it") },
      sdkReadyCallback = { println("ready: the SDK is ready") },
      contentCallback = { println("content: $it") },
    )
    // Requests finish on background threads and post back to the paused main looper, so the looper
    // is idled until readiness arrives.
    idleUntil { ElnoNoSdk.isReady() }

    var surveys: List<RrSurvey>? = null
    ElnoNoSdk.listSurveys("home") { result ->
      result.onFailure { println("listing failed: ${it.message}") }
      // A failed listing is printed and turned into an empty list, so surveys becomes non-null
      // either way and the wait below ends.
      surveys = result.getOrDefault(emptyList())
    }
    idleUntil { surveys != null }
    surveys!!.forEach { println("survey: $it") }

    ElnoNoSdk.showSurvey("home", surveys!!.first().surveyIdentifier)
    idleUntil { ShadowDialog.getLatestDialog() != null }
    // The survey opens in a dialog, so the dialog's view tree is searched for the web view.
    val webView = ShadowDialog.getLatestDialog().window!!.decorView.find(WebView::class.java)!!
    println("web view loaded: ${shadowOf(webView).lastLoadedUrl}")
  }
}

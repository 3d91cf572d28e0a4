/*
 * Runs the SDK session as one shared object. initialize copies settings from an ElnoNoConfig and
 * registers the user with a POST. When the server answers, the SDK is marked ready, checks for
 * rewards and, if moments are enabled, starts polling for moment surveys. Pages open in a
 * full-screen dialog that holds an optional navigation bar above a web view, and closing that
 * dialog starts a reward check. Server results come back on the main looper, where state is
 * updated and listeners are called. Because answers arrive later, listeners set right after
 * initialize still receive the first result.
 */
package com.elnono.rapidoreachsdk

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Core of the SDK: registers the user with the survey server, shows its pages in a full-screen
 * web view, checks for rewards and polls for moment surveys. Java callers use getInstance().
 */
object ElnoNo {
  /** Navigation bar defaults; initialize copies the config's non-null values over them. */
  var navigationBarColor = "#211548"
    private set
  var navigationBarTextColor = "#FFFFFF"
    private set
  var navigationBarText = "Earn Rewards"
    private set

  /**
   * Set by initialize; userParams sends an empty string in place of a null value.
   */
  var apiKey: String? = null
    private set
  var appuserId: String? = null
    private set
  /**
   * Reset to false at the start of each initialize and set true only when registration succeeds,
   * so a failed registration leaves it false.
   */
  var isReady = false
    private set
  /**
   * Set from registration and refreshed by each successful reward check that carries
   * survey_available.
   */
  var isSurveyAvailable = false
    private set

  private var placementId: String? = null
  private var activity: Activity? = null
  private var config: ElnoNoConfig? = null
  private var rewardListener: ElnoNoRewardListener? = null
  private var surveyListener: ElnoNoSurveyListener? = null
  private var sdkReadyListener: ElnoNoSdkReadyListener? = null
  private var errorListener: ElnoNoErrorListener? = null
  private var momentListener: ElnoNoMomentListener? = null

  /**
   * Created on first use and bound to the main looper; it only schedules moment polling.
   */
  private val handler by lazy { Handler(Looper.getMainLooper()) }

  /** Checks for a moment survey now, then again after the configured number of minutes. */
  private val momentsCheck: Runnable = object : Runnable {
    override fun run() {
      checkMoments()
      // A frequency of 5 gives a delay of 300000 ms. A null, zero or negative frequency falls back
      // to 15 minutes, which is 900000 ms. The Long literal keeps the multiplication from
      // overflowing Int.
      val minutes = config?.momentsPollingFrequencyMinutes?.takeIf { it > 0 } ?: 15
      // Reposting happens right after checkMoments sends its request, so the interval does not
      // wait for the server's answer.
      handler.postDelayed(this, minutes * 60_000L)
    }
  }

  @JvmStatic
  fun getInstance(): ElnoNo = this

  @JvmStatic
  fun initialize(config: ElnoNoConfig, activity: Activity) {
    // Drops any pending poll so that re-initializing cannot leave two polling loops. A new config
    // with moments disabled therefore stops polling altogether.
    handler.removeCallbacks(momentsCheck)
    this.config = config
    this.activity = activity
    apiKey = config.apiKey
    appuserId = config.userId
    placementId = config.placementId
    // Null config values keep whatever an earlier initialize set, not the declared defaults.
    config.apiBaseUrl?.let { ElnoNoApi.baseUrl = it }
    config.navigationBarColor?.let { navigationBarColor = it }
    config.navigationBarTextColor?.let { navigationBarTextColor = it }
    config.navigationBarText?.let { navigationBarText = it }
    isReady = false
    ElnoNoLogger.i("Initializing for user $appuserId")
    val body = JSONObject()
      .put("api_key", apiKey)
      .put("sdk_user_id", appuserId)
      .put("reset_profiler", config.shouldResetProfiler())
    ElnoNoApi.post("/api/sdk/v2/appusers", body) { result ->
      result.onSuccess { json ->
        isSurveyAvailable = json.optJSONArray("Data")?.optJSONObject(0)?.optBoolean("survey_available") ?: false
        isReady = true
        ElnoNoLogger.i("SDK ready")
        sdkReadyListener?.onSdkReady()
        // Passing false means a reward found now is not reported as a completed moment survey.
        checkRewards(false)
        // The first moment check runs at once, and the runnable then reschedules itself.
        if (config.isMomentsEnabled) momentsCheck.run()
      }.onFailure {
        ElnoNoLogger.e("Initialization failed", it)
        // Registration failures go to the ready listener, not the error listener, and isReady
        // stays false.
        sdkReadyListener?.onSdkError(it.message ?: "Initialization failed", "INIT_FAILED")
      }
    }
  }

  fun setElnoNoRewardListener(listener: ElnoNoRewardListener?) {
    rewardListener = listener
  }

  fun setElnoNoSurveyListener(listener: ElnoNoSurveyListener?) {
    surveyListener = listener
  }

  fun setElnoNoSdkReadyListener(listener: ElnoNoSdkReadyListener?) {
    sdkReadyListener = listener
  }

  fun setElnoNoErrorListener(listener: ElnoNoErrorListener?) {
    errorListener = listener
  }

  fun setElnoNoMomentListener(listener: ElnoNoMomentListener?) {
    momentListener = listener
  }

  /** Later requests carry this user id. */
  fun updateUserIdentifier(userIdentifier: String) {
    appuserId = userIdentifier
  }

  /** The current placement, which moment checks name. */
  fun setPlacementId(tag: String) {
    placementId = tag
  }

  /** customParameters, when given, go along as custom_params JSON, as they do when a survey is shown. */
  fun showRewardCenter(tag: String, customParameters: Map<String, Any>? = null) {
    // For example, mapOf("source" to "test") becomes custom_params={"source":"test"}, and that
    // value is then URL-encoded by query.
    val custom = customParameters?.let { mapOf("custom_params" to JSONObject(it).toString()) }.orEmpty()
    // Map addition keeps insertion order, so the query reads api_key, sdk_user_id, placement_id
    // and then custom_params, if given.
    openUrlInWebView(ElnoNoApi.baseUrl + "/rewardcenter?" + ElnoNoApi.query(userParams() + ("placement_id" to tag) + custom))
    // Reported after the dialog is shown.
    surveyListener?.onRewardCenterOpened()
  }

  /** Shows url with the navigation bar; on close the reward center counts as closed and rewards are checked. */
  fun openUrlInWebView(url: String) {
    showWebDialog(url, true) {
      surveyListener?.onRewardCenterClosed()
      checkRewards(false)
    }
  }

  private fun showWebDialog(url: String, showBar: Boolean, onClosed: () -> Unit) {
    // Needs initialize to have stored an activity; before that, it throws.
    val activity = activity ?: throw IllegalStateException("ElnoNo is not initialized")
    val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val layout = LinearLayout(activity)
    layout.orientation = LinearLayout.VERTICAL
    if (showBar) {
      val bar = TextView(activity)
      bar.text = navigationBarText
      // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
      bar.setBackgroundColor(Color.parseColor(navigationBarColor))
      bar.setTextColor(Color.parseColor(navigationBarTextColor))
      bar.setPadding(32, 32, 32, 32)
      // Tapping the bar closes the dialog. Without a bar, the dialog can only be dismissed some
      // other way, such as the back key.
      bar.setOnClickListener { dialog.dismiss() }
      layout.addView(bar)
    }
    val webView = WebView(activity)
    webView.settings.javaScriptEnabled = true
    // Setting a plain WebViewClient keeps link navigation inside this web view.
    webView.webViewClient = WebViewClient()
    // A height of 0 with weight 1 makes the web view fill whatever space the bar leaves.
    layout.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    webView.loadUrl(url)
    dialog.setContentView(layout)
    // Runs on every dismissal, whatever caused it.
    dialog.setOnDismissListener { onClosed() }
    dialog.show()
  }

  private fun userParams() = mapOf("api_key" to apiKey.orEmpty(), "sdk_user_id" to appuserId.orEmpty())

  /** Refreshes survey availability and reports a new reward; after a moment survey a reward means it was completed. */
  private fun checkRewards(afterMoment: Boolean) {
    ElnoNoApi.get("/api/sdk/v2/appusers/rewards", userParams()) { result ->
      result.onSuccess { json ->
        val data = json.optJSONArray("Data")?.optJSONObject(0) ?: return@onSuccess
        // If survey_available is absent, the previous value is kept.
        isSurveyAvailable = data.optBoolean("survey_available", isSurveyAvailable)
        // A missing quantity reads as 0, so nothing is reported. With quantity 40 after a moment
        // survey, the calls are onMomentSurveyCompleted and then onReward(40).
        val quantity = data.optInt("quantity")
        if (quantity > 0) {
          if (afterMoment) momentListener?.onMomentSurveyCompleted()
          rewardListener?.onReward(quantity)
        }
      }.onFailure {
        ElnoNoLogger.e("Reward check failed", it)
        errorListener?.onError(it.message ?: "Reward check failed", "REWARDS_FAILED")
      }
    }
  }

  private fun checkMoments() {
    ElnoNoApi.get("/api/sdk/v2/moments", userParams() + ("placement_id" to placementId.orEmpty())) { result ->
      result.onSuccess { json ->
        val moment = json.optJSONArray("Data")?.optJSONObject(0)
        if (moment == null) {
          momentListener?.onMomentSurveyNotEligible()
          return@onSuccess
        }
        momentListener?.onMomentSurveyReceived(moment.optInt("cpi"))
        // The bar is shown only when the config flag is true, so a null config means no bar. A
        // missing link loads an empty string.
        showWebDialog(moment.optString("link"), config?.isMomentsTitleBarEnabled == true) {
          momentListener?.onMomentSurveyClosed()
          checkRewards(true)
        }
        // Opened is reported after the dialog is shown, so listeners see received, then opened.
        momentListener?.onMomentSurveyOpened()
      }.onFailure {
        ElnoNoLogger.e("Moments check failed", it)
        errorListener?.onError(it.message ?: "Moments check failed", "MOMENTS_FAILED")
      }
    }
  }
}

/*
 * Wraps the ElnoNo singleton and the ElnoNoApi HTTP helper behind one static Kotlin/Java facade.
 * initialize() checks its input, stores the host's callbacks and the placement in fields of this
 * object, configures ElnoNo, and then attaches listeners that turn ElnoNo events into RrReward,
 * RrContentEvent and RrError values. initialize() must succeed before anything else: every network
 * method first reads the api key and user id back from the ElnoNo singleton and stops if either is
 * empty. The HTTP methods read the first element or the whole of a "Data" array in the JSON
 * response and return the result through a Result or listener callback.
 */
package com.elnono.rapidoreachsdk

import android.app.Activity
import android.content.Context
import java.util.function.Consumer
import org.json.JSONArray
import org.json.JSONObject

object ElnoNoSdk {
  private const val TAG = "ElnoNoSdk"

  @Volatile
  private var ready = false

  /**
   * The callback fields are replaced by initialize, the setters and showContentForPlacement, and
   * are read by the listeners only when an event arrives.
   */
  private var rewardCallback: ((List<RrReward>) -> Unit)? = null
  private var errorCallback: ((RrError) -> Unit)? = null
  private var contentCallback: ((RrContentEvent) -> Unit)? = null
  private var sdkReadyCallback: (() -> Unit)? = null
  /**
   * The latest placement given to initialize, canShowContentForPlacement or
   * showContentForPlacement. It is attached to reward and content events.
   */
  private var placementTag: String? = null

  /**
   * Initialize the SDK. Fires [sdkReadyCallback] when the SDK signals readiness.
   */
  @JvmStatic
  @JvmOverloads
  fun initialize(
    apiToken: String,
    userIdentifier: String,
    context: Context,
    rewardCallback: ((List<RrReward>) -> Unit)? = null,
    errorCallback: ((RrError) -> Unit)? = null,
    sdkReadyCallback: (() -> Unit)? = null,
    contentCallback: ((RrContentEvent) -> Unit)? = null,
    initOptions: RrInitOptions? = null
  ) {
    // Validation runs before any field is stored, so a rejected call reports only to the
    // errorCallback argument and leaves the callbacks from an earlier successful call in place.
    if (apiToken.isBlank() || userIdentifier.isBlank()) {
      errorCallback?.invoke(RrError("MISSING_PARAMS", "apiToken and userIdentifier are required"))
      return
    }
    // The safe cast returns null for an application or service context, which ends initialization
    // with MISSING_ACTIVITY.
    val activity = context as? Activity
    if (activity == null) {
      errorCallback?.invoke(RrError("MISSING_ACTIVITY", "Initialization requires an Activity context"))
      return
    }
    this.rewardCallback = rewardCallback
    this.errorCallback = errorCallback
    this.contentCallback = contentCallback
    this.sdkReadyCallback = sdkReadyCallback
    this.placementTag = initOptions?.placementId

    val config = ElnoNoConfig.Builder(apiToken, userIdentifier).apply {
      initOptions?.navigationBarColor?.let { navigationBarColor(it) }
      initOptions?.navigationBarTextColor?.let { navigationBarTextColor(it) }
      initOptions?.navigationBarText?.let { navigationBarText(it) }
      initOptions?.placementId?.let { placementId(it) }
      // Either flag turns on resetProfiler. When both are false or null, the builder keeps its own
      // default.
      if (initOptions?.resetProfiler == true || initOptions?.clearPreviousAttributes == true) {
        resetProfiler(true)
      }
    }.build()
    ElnoNo.initialize(config, activity)
    // Listeners are attached after ElnoNo.initialize. Each listener reads the stored fields
    // when an event fires, so setRewardCallback and setContentCallback take effect without
    // re-hooking.
    hookListeners()
  }

  /**
   * Registers four listeners on the ElnoNo singleton, one of each kind. Calling initialize again
   * replaces them through the same setters.
   */
  private fun hookListeners() {
    ElnoNo.getInstance().setElnoNoRewardListener(object : ElnoNoRewardListener {
      override fun onReward(quantity: Int) {
        // A reward also marks the SDK ready, so readiness can be reached without onSdkReady.
        ready = true
        // Only the quantity and the current placementTag are filled in. The other constructor
        // positions are passed as null, and each reward is delivered as a one-element list.
        val reward = RrReward(quantity, null, null, null, placementTag, null)
        rewardCallback?.invoke(listOf(reward))
      }
    })
    ElnoNo.getInstance().setElnoNoSurveyListener(object : ElnoNoSurveyListener {
      override fun onRewardCenterOpened() {
        contentCallback?.invoke(RrContentEvent(RrContentEventType.SHOWN, placementTag))
      }
      override fun onRewardCenterClosed() {
        contentCallback?.invoke(RrContentEvent(RrContentEventType.DISMISSED, placementTag))
      }
    })
    ElnoNo.getInstance().setElnoNoSdkReadyListener(object : ElnoNoSdkReadyListener {
      override fun onSdkReady() {
        ready = true
        sdkReadyCallback?.invoke()
      }
      // An SDK error clears the local ready flag, so isReady() returns false even if ElnoNo still
      // reports ready.
      override fun onSdkError(message: String, errorCode: String) {
        ready = false
        errorCallback?.invoke(RrError(errorCode, message))
      }
    })
    ElnoNo.getInstance().setElnoNoErrorListener(object : ElnoNoErrorListener {
      override fun onError(message: String, errorCode: String) {
        errorCallback?.invoke(RrError(errorCode, message))
      }
    })
  }

  @JvmStatic
  fun isReady(): Boolean {
    // Both flags must hold. The local flag drops on onSdkError, while ElnoNo's own isReady is
    // checked fresh on every call.
    return ready && ElnoNo.getInstance().isReady
  }

  /**
   * Passing null clears the callback. Later rewards are then dropped, because the listener calls
   * it with ?.invoke.
   */
  @JvmStatic
  fun setRewardCallback(callback: ((List<RrReward>) -> Unit)?) {
    this.rewardCallback = callback
  }

  @JvmStatic
  fun setContentCallback(callback: ((RrContentEvent) -> Unit)?) {
    this.contentCallback = callback
  }

  /**
   * Send user attributes to ElnoNo. Keys prefixed with tapresearch_ are rejected.
   */
  @JvmStatic
  fun sendUserAttributes(
    attributes: Map<String, Any>,
    clearPrevious: Boolean = false,
    onResult: ((RrError?) -> Unit)? = null
  ) {
    // The check lowercases each key first, so "TapResearch_age" is rejected the same way as
    // "tapresearch_age". One reserved key rejects the whole map, and nothing is sent.
    if (attributes.keys.any { it.lowercase().startsWith("tapresearch_") }) {
      onResult?.invoke(RrError("INVALID_PARAMS", "Attributes prefixed with tapresearch_ are reserved."))
      return
    }
    val apiKey = ElnoNo.getInstance().apiKey
    val userId = ElnoNo.getInstance().appuserId
    // The key and user id come from the ElnoNo singleton, which initialize() fills. Empty
    // values mean initialization has not run or did not succeed.
    if (apiKey.isNullOrEmpty() || userId.isNullOrEmpty()) {
      onResult?.invoke(RrError("NOT_INITIALIZED", "API key or user id missing"))
      return
    }
    val payload = JSONObject()
      .put("api_key", apiKey)
      .put("sdk_user_id", userId)
      .put("attributes", JSONObject(attributes))
      .put("clear_previous", clearPrevious)

    // A successful post reports null to onResult. A failure is reported as NETWORK with the
    // throwable's message, which may be null.
    ElnoNoApi.post("/api/sdk/v2/user_attributes", payload) { result ->
      result.onSuccess {
        onResult?.invoke(null)
      }.onFailure {
        onResult?.invoke(RrError("NETWORK", it.message))
      }
    }
  }

  /** Update the user identifier on the SDK side. */
  @JvmStatic
  fun setUserIdentifier(userIdentifier: String, onError: ((RrError) -> Unit)? = null) {
    // Only a blank identifier is rejected. There is no success callback, and the update is passed
    // to ElnoNo without checking initialization.
    if (userIdentifier.isBlank()) {
      onError?.invoke(RrError("MISSING_USER", "userIdentifier must not be blank"))
      return
    }
    ElnoNo.getInstance().updateUserIdentifier(userIdentifier)
  }

  /** Check if content is available for a placement. */
  @JvmStatic
  fun canShowContentForPlacement(
    placementTag: String,
    errorCallback: ((RrError) -> Unit)? = null
  ): Boolean {
    // The tag is stored before validation, so a blank tag also overwrites placementTag.
    this.placementTag = placementTag
    if (placementTag.isBlank()) {
      errorCallback?.invoke(RrError("MISSING_PLACEMENT", "Placement tag is required"))
      return false
    }
    // Only ElnoNo's own readiness is checked, not the local flag, so the result can differ from
    // isReady() after onSdkError.
    if (!ElnoNo.getInstance().isReady) {
      errorCallback?.invoke(RrError("NOT_READY", "SDK not ready yet"))
      return false
    }
    // When no survey is available, NO_CONTENT is reported and false is still returned.
    val available = ElnoNo.getInstance().isSurveyAvailable
    if (!available) {
      errorCallback?.invoke(RrError("NO_CONTENT", "No content available for placement $placementTag"))
    }
    return available
  }

  /**
   * Present content for a placement. Opens the reward center for the given placement.
   */
  @JvmStatic
  fun showContentForPlacement(
    placementTag: String,
    customParameters: Map<String, Any>? = null,
    contentListener: ((RrContentEvent) -> Unit)? = contentCallback,
    errorListener: ((RrError) -> Unit)? = errorCallback
  ) {
    this.placementTag = placementTag
    // The default arguments read the stored fields at call time. Passing an explicit null keeps
    // the stored callback rather than clearing it.
    this.contentCallback = contentListener ?: this.contentCallback
    this.errorCallback = errorListener ?: this.errorCallback
    // The early errors below go to the errorListener argument, not to the stored errorCallback.
    if (placementTag.isBlank()) {
      errorListener?.invoke(RrError("MISSING_PLACEMENT", "Placement tag is required"))
      return
    }
    if (!ElnoNo.getInstance().isReady) {
      errorListener?.invoke(RrError("NOT_READY", "SDK not ready yet"))
      return
    }
    // setPlacementId runs before showRewardCenter. Any exception from either call is reported as
    // SHOW_FAILED instead of reaching the caller.
    try {
      ElnoNo.getInstance().setPlacementId(placementTag)
      ElnoNo.getInstance().showRewardCenter(placementTag, customParameters)
    } catch (ex: Exception) {
      errorListener?.invoke(RrError("SHOW_FAILED", ex.message))
    }
  }

  /**
   * Fetch placement details. Returns name, content type, currency name and sale information.
   */
  @JvmStatic
  fun getPlacementDetails(tag: String, callback: (Result<RrPlacementDetails>) -> Unit) {
    val apiKey = ElnoNo.getInstance().apiKey
    val userId = ElnoNo.getInstance().appuserId
    if (apiKey.isNullOrEmpty() || userId.isNullOrEmpty()) {
      callback(Result.failure(IllegalStateException("Not initialized")))
      return
    }
    // The tag is placed into the path as given. Only element 0 of "Data" is read, and a missing
    // array or object becomes "Invalid placement details".
    ElnoNoApi.get("/api/sdk/v2/placements/$tag/details", mapOf("api_key" to apiKey, "sdk_user_id" to userId)) { res ->
      res.onSuccess { json ->
        val data = json.optJSONArray("Data")?.optJSONObject(0)
        if (data == null) {
          callback(Result.failure(Exception("Invalid placement details")))
        } else {
          // Each has() check keeps absent keys null instead of letting org.json fall back to its
          // defaults, which are "" for strings, false for booleans and NaN for doubles.
          val details = RrPlacementDetails(
            name = if (data.has("name")) data.optString("name") else null,
            contentType = if (data.has("contentType")) data.optString("contentType") else null,
            currencyName = if (data.has("currencyName")) data.optString("currencyName") else null,
            isSale = if (data.has("isSale")) data.optBoolean("isSale") else null,
            saleType = if (data.has("saleType")) data.optString("saleType") else null,
            saleEndDate = if (data.has("saleEndDate")) data.optString("saleEndDate") else null,
            saleMultiplier = if (data.has("saleMultiplier")) data.optDouble("saleMultiplier") else null,
            saleDisplayName = if (data.has("saleDisplayName")) data.optString("saleDisplayName") else null,
            saleTag = if (data.has("saleTag")) data.optString("saleTag") else null,
            isHot = if (data.has("isHot")) data.optBoolean("isHot") else null
          )
          callback(Result.success(details))
        }
      }.onFailure { callback(Result.failure(it)) }
    }
  }

  @JvmStatic
  fun listSurveys(tag: String, callback: (Result<List<RrSurvey>>) -> Unit) {
    val apiKey = ElnoNo.getInstance().apiKey
    val userId = ElnoNo.getInstance().appuserId
    if (apiKey.isNullOrEmpty() || userId.isNullOrEmpty()) {
      callback(Result.failure(IllegalStateException("Not initialized")))
      return
    }
    ElnoNoApi.get("/api/sdk/v2/placements/$tag/surveys", mapOf("api_key" to apiKey, "sdk_user_id" to userId)) { res ->
      res.onSuccess { json ->
        val arr = json.optJSONArray("Data") ?: JSONArray()
        val surveys = mutableListOf<RrSurvey>()
        // Entries that are not JSON objects are skipped. A missing "Data" array gives an empty
        // list, not a failure.
        for (i in 0 until arr.length()) {
          val obj = arr.optJSONObject(i) ?: continue
          // Each numeric and id field falls back to a second key. For example,
          // {"survey_id":"s1","loi":12} gives surveyIdentifier "s1" and lengthInMinutes 12, while
          // an object with neither id key gets "". Boolean flags default to false rather than
          // null.
          surveys += RrSurvey(
            surveyIdentifier = obj.optString("surveyIdentifier", obj.optString("survey_id", "")),
            lengthInMinutes = obj.optInt("lengthInMinutes", obj.optInt("loi", 0)),
            rewardAmount = obj.optDouble("rewardAmount", obj.optDouble("reward", 0.0)),
            currencyName = if (obj.has("currencyName")) obj.optString("currencyName") else null,
            isHotTile = obj.optBoolean("isHotTile"),
            isSale = obj.optBoolean("isSale"),
            saleMultiplier = if (obj.has("saleMultiplier")) obj.optDouble("saleMultiplier") else null,
            saleEndDate = if (obj.has("saleEndDate")) obj.optString("saleEndDate") else null,
            preSaleRewardAmount = if (obj.has("preSaleRewardAmount")) obj.optDouble("preSaleRewardAmount") else null,
            provider = if (obj.has("provider")) obj.optString("provider") else null
          )
        }
        callback(Result.success(surveys))
      }.onFailure { callback(Result.failure(it)) }
    }
  }

  @JvmStatic
  fun hasSurveys(tag: String, callback: (Result<Boolean>) -> Unit) {
    // An empty or missing survey list yields success(false). For example, two parsed surveys give
    // true. Failures pass through unchanged.
    listSurveys(tag) { res ->
      res.onSuccess { callback(Result.success(it.isNotEmpty())) }
        .onFailure { callback(Result.failure(it)) }
    }
  }

  // Java-friendly variants using Consumer callbacks

  @JvmStatic
  fun listSurveysJava(tag: String, onSuccess: Consumer<List<RrSurvey>>, onError: Consumer<String>) {
    // A throwable with a null message is reported to Java callers as "unknown".
    listSurveys(tag) { res ->
      res.onSuccess { onSuccess.accept(it) }
        .onFailure { onError.accept(it.message ?: "unknown") }
    }
  }

  @JvmStatic
  fun fetchQuickQuestionsJava(tag: String, onSuccess: Consumer<RrQuickQuestionPayload>, onError: Consumer<String>) {
    fetchQuickQuestions(tag) { res ->
      res.onSuccess { onSuccess.accept(it) }
        .onFailure { onError.accept(it.message ?: "unknown") }
    }
  }

  /**
   * Verify a survey can currently be shown.
   */
  @JvmStatic
  fun canShowSurvey(tag: String, surveyId: String, callback: (Result<Boolean>) -> Unit) {
    val apiKey = ElnoNo.getInstance().apiKey
    val userId = ElnoNo.getInstance().appuserId
    if (apiKey.isNullOrEmpty() || userId.isNullOrEmpty()) {
      callback(Result.failure(IllegalStateException("Not initialized")))
      return
    }
    ElnoNoApi.get("/api/sdk/v2/placements/$tag/surveys/$surveyId/can_show", mapOf("api_key" to apiKey, "sdk_user_id" to userId)) { res ->
      res.onSuccess { json ->
        val payload = json.optJSONArray("Data")?.optJSONObject(0)
        // A missing "Data" array or missing can_show counts as false, and true is the only success
        // value. A refusal arrives as a failure whose message is the server's reason or, when
        // absent, "PLACEMENT_NOT_READY".
        val canShow = payload?.optBoolean("can_show", false) ?: false
        if (!canShow) {
          val reason = payload?.optString("reason", "PLACEMENT_NOT_READY") ?: "PLACEMENT_NOT_READY"
          callback(Result.failure(Exception(reason)))
        } else {
          callback(Result.success(true))
        }
      }.onFailure { callback(Result.failure(it)) }
    }
  }

  /**
   * Show a specific survey. If the API returns a URL, we open it in the SDK WebView.
   */
  @JvmStatic
  fun showSurvey(
    tag: String,
    surveyId: String,
    customParameters: Map<String, Any>? = null,
    contentListener: ((RrContentEvent) -> Unit)? = contentCallback,
    errorListener: ((RrError) -> Unit)? = errorCallback
  ) {
    val apiKey = ElnoNo.getInstance().apiKey
    val userId = ElnoNo.getInstance().appuserId
    if (apiKey.isNullOrEmpty() || userId.isNullOrEmpty()) {
      errorListener?.invoke(RrError("NOT_INITIALIZED", "API key or user id missing"))
      return
    }
    val payload = JSONObject()
      .put("api_key", apiKey)
      .put("sdk_user_id", userId)
    // custom_params is added only when parameters are given, so the server otherwise sees only the
    // key and user id.
    if (customParameters != null) payload.put("custom_params", JSONObject(customParameters))
    ElnoNoApi.post("/api/sdk/v2/placements/$tag/surveys/$surveyId/show", payload) { res ->
      res.onSuccess { json ->
        val dataArr = json.optJSONArray("Data")
        // The first "Data" element can be a bare URL string or an object. In an object,
        // SurveyEntryLink is preferred over SupplierLink. For example, an object with only
        // SupplierLink opens that link.
        val first = dataArr?.opt(0)
        val link: String? = when (first) {
          is String -> first
          is JSONObject -> {
            if (first.has("SurveyEntryLink")) first.optString("SurveyEntryLink") else if (first.has("SupplierLink")) first.optString("SupplierLink") else null
          }
          else -> null
        }
        // A null or empty link produces NO_LINK. After a link opens, SHOWN carries the tag
        // argument rather than the stored placementTag.
        if (!link.isNullOrEmpty()) {
          ElnoNo.getInstance().openUrlInWebView(link)
          contentListener?.invoke(RrContentEvent(RrContentEventType.SHOWN, tag))
        } else {
          errorListener?.invoke(RrError("NO_LINK", "No survey link returned"))
        }
      }.onFailure { errorListener?.invoke(RrError("NETWORK", it.message)) }
    }
  }

  /** Fetch quick questions for a placement. */
  @JvmStatic
  fun fetchQuickQuestions(tag: String, callback: (Result<RrQuickQuestionPayload>) -> Unit) {
    val apiKey = ElnoNo.getInstance().apiKey
    val userId = ElnoNo.getInstance().appuserId
    if (apiKey.isNullOrEmpty() || userId.isNullOrEmpty()) {
      callback(Result.failure(IllegalStateException("Not initialized")))
      return
    }
    ElnoNoApi.get("/api/sdk/v2/placements/$tag/quick_questions", mapOf("api_key" to apiKey, "sdk_user_id" to userId)) { res ->
      res.onSuccess { json ->
        val data = json.optJSONArray("Data")?.optJSONObject(0)
        // Only the first object in "Data" becomes the payload. An empty or missing array becomes
        // the "No quick questions" failure.
        if (data != null) {
          callback(Result.success(RrQuickQuestionPayload(toMap(data))))
        } else {
          callback(Result.failure(Exception("No quick questions")))
        }
      }.onFailure { callback(Result.failure(it)) }
    }
  }

  /** Submit an answer for a quick question. */
  @JvmStatic
  fun answerQuickQuestion(tag: String, questionId: String, answer: Any, callback: (Result<RrQuickQuestionPayload>) -> Unit) {
    val apiKey = ElnoNo.getInstance().apiKey
    val userId = ElnoNo.getInstance().appuserId
    if (apiKey.isNullOrEmpty() || userId.isNullOrEmpty()) {
      callback(Result.failure(IllegalStateException("Not initialized")))
      return
    }
    // The answer is passed to JSONObject.put as is, so its JSON form follows org.json's handling
    // of that type.
    val payload = JSONObject()
      .put("api_key", apiKey)
      .put("sdk_user_id", userId)
      .put("answer", answer)
    ElnoNoApi.post("/api/sdk/v2/placements/$tag/quick_questions/$questionId/answer", payload) { res ->
      res.onSuccess { json ->
        val data = json.optJSONArray("Data")?.optJSONObject(0)
        // The response is parsed the same way as fetchQuickQuestions, so the caller receives the
        // updated quick-question payload for the answered question.
        if (data != null) {
          callback(Result.success(RrQuickQuestionPayload(toMap(data))))
        } else {
          callback(Result.failure(Exception("Invalid answer response")))
        }
      }.onFailure { callback(Result.failure(it)) }
    }
  }
}

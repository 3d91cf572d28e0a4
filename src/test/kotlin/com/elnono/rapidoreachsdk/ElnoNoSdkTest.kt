/*
 * Tests the ElnoNoSdk facade end to end against a loopback FakeServer. Each test initializes with
 * callbacks that collect rewards, errors, ready calls and content events, then sets per-path
 * answers. It calls the facade and idles the main looper until results arrive. The tests check
 * what reached the server, in query strings and JSON bodies, and which RrError codes, rewards and
 * events come back.
 */
package com.elnono.rapidoreachsdk

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import java.util.function.Consumer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ElnoNoSdkTest {
  private val server = FakeServer()
  private lateinit var activity: Activity
  private val errors = mutableListOf<RrError>()
  private val rewards = mutableListOf<List<RrReward>>()
  private val events = mutableListOf<RrContentEvent>()
  private var readyCalls = 0

  @Before
  fun setUp() {
    ElnoNoApi.baseUrl = server.url
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  @After
  fun tearDown() = server.close()

  /**
   * The callbacks are passed by position: rewards, errors, a ready counter, content events, then
   * the options.
   */
  private fun initialize(token: String = "key-1", user: String = "user-1", options: RrInitOptions? = null) {
    ElnoNoSdk.initialize(token, user, activity, { rewards += it }, { errors += it }, { readyCalls++ }, { events += it }, options)
  }

  private fun initializeReady() {
    initialize(options = RrInitOptions(navigationBarText = "Get paid", placementId = "home"))
    // Also waits for the reward check that follows readiness to reach the server, so a rewards
    // answer set later by a test applies only to later checks.
    idleUntil { readyCalls == 1 && server.requests.any { it.path == "/api/sdk/v2/appusers/rewards" } }
  }

  /**
   * Turns a callback call into a Result by idling the main looper until the callback has run.
   */
  private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
    var result: Result<T>? = null
    call { result = it }
    idleUntil { result != null }
    return result!!
  }

  @Test
  fun initializeRegistersTheUserAndBecomesReady() {
    initialize(options = RrInitOptions(clearPreviousAttributes = true))
    // Called before the looper is idled, so registration has not answered yet and the call is
    // expected to fail with NOT_READY.
    assertFalse(ElnoNoSdk.canShowContentForPlacement("home") { errors += it })
    assertEquals("NOT_READY", errors.single().code)
    idleUntil { readyCalls == 1 }
    assertTrue(ElnoNoSdk.isReady())
    val body = JSONObject(server.last("/api/sdk/v2/appusers").body)
    assertEquals("key-1", body.getString("api_key"))
    assertEquals("user-1", body.getString("sdk_user_id"))
    // clearPreviousAttributes = true is expected to arrive as reset_profiler true.
    assertTrue(body.getBoolean("reset_profiler"))
  }

  @Test
  fun refusedKeyReachesErrorCallback() {
    server.answers["/api/sdk/v2/appusers"] = 401 to """{"error":"Unknown api key"}"""
    initialize(token = "bad")
    idleUntil { errors.isNotEmpty() }
    // The 401 body's error text is expected to become the message of an INIT_FAILED error.
    assertEquals(RrError("INIT_FAILED", "Unknown api key"), errors.single())
    assertFalse(ElnoNoSdk.isReady())
  }

  @Test
  fun checksBeforeAnyRequest() {
    initialize(token = " ")
    initialize(user = "")
    ElnoNoSdk.initialize("key-1", "user-1", RuntimeEnvironment.getApplication(), errorCallback = { errors += it })
    // A blank token, an empty user and an Application instead of an Activity are each expected to
    // be refused at once, in this order, with no request sent.
    assertEquals(listOf("MISSING_PARAMS", "MISSING_PARAMS", "MISSING_ACTIVITY"), errors.map { it.code })
    initializeReady()
    // The second key is expected to make the whole attribute set fail with INVALID_PARAMS.
    ElnoNoSdk.sendUserAttributes(mapOf("age" to 30, "TapResearch_age" to 1)) { errors += it!! }
    ElnoNoSdk.setUserIdentifier(" ") { errors += it }
    assertFalse(ElnoNoSdk.canShowContentForPlacement("") { errors += it })
    ElnoNoSdk.showContentForPlacement(" ", errorListener = { errors += it })
    // drop(3) skips the three initialization errors recorded above.
    assertEquals(listOf("INVALID_PARAMS", "MISSING_USER", "MISSING_PLACEMENT", "MISSING_PLACEMENT"), errors.drop(3).map { it.code })
    assertTrue(server.requests.none { it.path == "/api/sdk/v2/user_attributes" })
  }

  @Test
  fun rewardCenterShowsAndDismissReportsTheReward() {
    initializeReady()
    ElnoNoSdk.showContentForPlacement("home")
    val dialog = ShadowDialog.getLatestDialog()
    assertTrue(dialog.isShowing)
    val webView = dialog.window!!.decorView.find(WebView::class.java)!!
    // The query is expected in this exact order: key, user, then placement.
    assertEquals("${server.url}/rewardcenter?api_key=key-1&sdk_user_id=user-1&placement_id=home", shadowOf(webView).lastLoadedUrl)
    assertEquals(listOf(RrContentEvent(RrContentEventType.SHOWN, "home")), events)

    val newRewards = mutableListOf<List<RrReward>>()
    val newEvents = mutableListOf<RrContentEvent>()
    ElnoNoSdk.setRewardCallback { newRewards += it }
    // Callbacks are swapped after the show, so the dismissal results must reach only the new
    // lists, which is checked below.
    ElnoNoSdk.setContentCallback { newEvents += it }
    server.answers["/api/sdk/v2/appusers/rewards"] = 200 to """{"Data":[{"quantity":30,"survey_available":false}]}"""
    val bar = dialog.window!!.decorView.find(TextView::class.java)!!
    assertEquals("Get paid", bar.text.toString())
    // Tapping the bar dismisses the dialog, which sends a reward check that gets the quantity 30
    // answer.
    bar.performClick()
    idleUntil { newRewards.isNotEmpty() }
    assertEquals(listOf(RrContentEvent(RrContentEventType.DISMISSED, "home")), newEvents)
    assertEquals(listOf(listOf(RrReward(30, placementTag = "home"))), newRewards)
    assertTrue(rewards.isEmpty() && events.size == 1)
    // The last reward check reported survey_available false, so the placement is expected to have
    // NO_CONTENT.
    assertFalse(ElnoNoSdk.canShowContentForPlacement("home") { errors += it })
    assertEquals("NO_CONTENT", errors.single().code)
  }

  @Test
  fun userAttributesAndIdentifierReachTheServer() {
    initializeReady()
    server.answers["/api/sdk/v2/user_attributes"] = 200 to """{"Data":[{}]}"""
    ElnoNoSdk.setUserIdentifier("user-2")
    // Starts non-null so that a null from the callback can signal success.
    var sent: RrError? = RrError("", null)
    ElnoNoSdk.sendUserAttributes(mapOf("age" to 30), clearPrevious = true) { sent = it }
    idleUntil { sent == null }
    val body = JSONObject(server.last("/api/sdk/v2/user_attributes").body)
    // The identifier set just before is expected to replace user-1 in the request.
    assertEquals("user-2", body.getString("sdk_user_id"))
    assertEquals(30, body.getJSONObject("attributes").getInt("age"))
    assertTrue(body.getBoolean("clear_previous"))
  }

  @Test
  fun placementDetailsKeepAbsentFieldsNull() {
    initializeReady()
    server.answers["/api/sdk/v2/placements/home/details"] = 200 to """{"Data":[{"name":"Home","isSale":false,"saleMultiplier":1.5}]}"""
    val details = await { ElnoNoSdk.getPlacementDetails("home", it) }.getOrThrow()
    // Fields the answer leaves out are expected to stay null in RrPlacementDetails.
    assertEquals(RrPlacementDetails(name = "Home", isSale = false, saleMultiplier = 1.5), details)
  }

  @Test
  fun surveysAreListed() {
    initializeReady()
    server.answers["/api/sdk/v2/placements/home/surveys"] = 200 to
      """{"Data":[{"surveyIdentifier":"s-1","lengthInMinutes":5,"rewardAmount":50.0,"currencyName":"Coins","isHotTile":true},7]}"""
    val surveys = await { ElnoNoSdk.listSurveys("home", it) }.getOrThrow()
    assertEquals(listOf(RrSurvey("s-1", 5, 50.0, currencyName = "Coins", isHotTile = true)), surveys)
    // The placement travels in the path, so only the key and user are expected in the query.
    assertEquals("api_key=key-1&sdk_user_id=user-1", server.last("/api/sdk/v2/placements/home/surveys").query)
    assertTrue(await { ElnoNoSdk.hasSurveys("home", it) }.getOrThrow())
    var javaSurveys: List<RrSurvey>? = null
    // The Java variant takes Consumer callbacks for the result and the error.
    ElnoNoSdk.listSurveysJava("home", Consumer { javaSurveys = it }, Consumer { })
    idleUntil { javaSurveys == surveys }
    server.answers["/api/sdk/v2/placements/home/surveys"] = 200 to """{"Data":[]}"""
    // An empty Data array is expected to mean no surveys.
    assertFalse(await { ElnoNoSdk.hasSurveys("home", it) }.getOrThrow())
  }

  @Test
  fun canShowSurveyGivesTheServersReason() {
    initializeReady()
    val path = "/api/sdk/v2/placements/home/surveys/s-1/can_show"
    server.answers[path] = 200 to """{"Data":[{"can_show":true}]}"""
    assertTrue(await { ElnoNoSdk.canShowSurvey("home", "s-1", it) }.getOrThrow())
    server.answers[path] = 200 to """{"Data":[{"can_show":false,"reason":"SURVEY_COMPLETED"}]}"""
    // A can_show of false is expected to come back as a failure whose message is the server's
    // reason.
    assertEquals("SURVEY_COMPLETED", await { ElnoNoSdk.canShowSurvey("home", "s-1", it) }.exceptionOrNull()!!.message)
  }

  @Test
  fun showSurveyOpensTheLinkOrReportsWhyNot() {
    initializeReady()
    val path = "/api/sdk/v2/placements/home/surveys/s-1/show"
    server.answers[path] = 200 to """{"Data":[{"SurveyEntryLink":"http://127.0.0.1/survey/s-1"}]}"""
    ElnoNoSdk.showSurvey("home", "s-1", mapOf("source" to "test"))
    idleUntil { events.isNotEmpty() }
    val webView = ShadowDialog.getLatestDialog().window!!.decorView.find(WebView::class.java)!!
    assertEquals("http://127.0.0.1/survey/s-1", shadowOf(webView).lastLoadedUrl)
    assertEquals(RrContentEvent(RrContentEventType.SHOWN, "home"), events.single())
    // The custom parameters are expected as a nested custom_params object in the POST body.
    assertEquals("test", JSONObject(server.last(path).body).getJSONObject("custom_params").getString("source"))

    server.answers[path] = 200 to """{"Data":[]}"""
    ElnoNoSdk.showSurvey("home", "s-1")
    idleUntil { errors.isNotEmpty() }
    // An answer with no entry, and so no entry link, is expected to produce NO_LINK.
    assertEquals("NO_LINK", errors.single().code)

    server.close()
    ElnoNoSdk.showSurvey("home", "s-1")
    idleUntil { errors.size == 2 }
    // With the server stopped the request cannot connect, and the failure is expected to be
    // reported as NETWORK.
    assertEquals("NETWORK", errors.last().code)
  }

  @Test
  fun quickQuestionsAreFetchedAndAnswered() {
    initializeReady()
    server.answers["/api/sdk/v2/placements/home/quick_questions"] = 200 to
      """{"Data":[{"id":"q-1","options":["Yes","No"],"meta":{"hint":null}}]}"""
    val question = await { ElnoNoSdk.fetchQuickQuestions("home", it) }.getOrThrow()
    // Nested objects are expected as maps, arrays as lists and JSON null as Kotlin null.
    assertEquals(mapOf("id" to "q-1", "options" to listOf("Yes", "No"), "meta" to mapOf("hint" to null)), question.data)
    var javaQuestion: RrQuickQuestionPayload? = null
    ElnoNoSdk.fetchQuickQuestionsJava("home", Consumer { javaQuestion = it }, Consumer { })
    idleUntil { javaQuestion == question }

    val path = "/api/sdk/v2/placements/home/quick_questions/q-1/answer"
    server.answers[path] = 200 to """{"Data":[{"question_id":"q-1","remaining":0}]}"""
    val answered = await { ElnoNoSdk.answerQuickQuestion("home", "q-1", "Yes", it) }.getOrThrow()
    assertEquals(mapOf("question_id" to "q-1", "remaining" to 0), answered.data)
    assertEquals("Yes", JSONObject(server.last(path).body).getString("answer"))
    server.answers[path] = 400 to """{"error":"Answer is not an option"}"""
    val refused = await { ElnoNoSdk.answerQuickQuestion("home", "q-1", "Maybe", it) }
    // A 400 answer's error text is expected as the failure message.
    assertEquals("Answer is not an option", refused.exceptionOrNull()!!.message)
  }
}

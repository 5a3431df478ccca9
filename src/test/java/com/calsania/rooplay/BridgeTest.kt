/*
 * Tests JavaScriptBridge directly, on the main looper, with "react" as its own message prefix.
 * Pages send messages with a "page" prefix. SendDelegate strips the prefix and collects each
 * outgoing message in _sent, and Count stands in as a handler that counts its runs. The last test
 * instead launches MainActivity to check the URL guard and the dialog handling that the game's
 * WebView gets.
 */
package com.calsania.rooplay

import android.os.Handler
import android.os.Looper
import com.calsania.rooplay.javascriptbridge.JavaScriptBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJsPromptResult

/** The rules of the bridge between the pages and the native side, and the page guard. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val _sent = mutableListOf<JSONObject>()
    private val _bridge = JavaScriptBridge("react", Handler(Looper.getMainLooper())).apply {
        // Outgoing messages carry the bridge's own prefix; it is stripped here so that _sent holds
        // plain JSON.
        SendDelegate = { _sent.add(JSONObject(it.removePrefix("react"))) }
    }
    private var _calls = 0

    /**
     * The handler returns the new count, so a first call answers with 1.
     */
    fun Count(): Int = ++_calls

    @Test
    fun CallWithoutHasResultRunsAndGetsNoAnswer() {
        _bridge.SetHandler("count", ::Count)
        // With hasResult false the handler runs, but nothing is sent back.
        _bridge.DoReceive("""page{"id":1,"method":"count","parameters":[],"hasResult":false}""")
        assertEquals(1, _calls)
        assertEquals(listOf<Any>(), _sent)
    }

    @Test
    fun MessagesSentWhileOffGoOutInOrderOnceOn() {
        // A disabled bridge queues what it sends; enabling it flushes the queue in send order.
        _bridge.IsEnabled = false
        _bridge.SendCallRequest("first", arrayOf(), null)
        _bridge.SendCallRequest("second", arrayOf(1), null)
        assertEquals(listOf<Any>(), _sent)
        _bridge.IsEnabled = true
        assertEquals(listOf("first", "second"), _sent.map { it.getString("method") })
    }

    @Test
    fun AnswerReachesItsOwnCallbackOnceAndOwnMessagesAreIgnored() {
        val results = mutableListOf<String>()
        _bridge.SendCallRequest("first", arrayOf(), { result, _ -> results.add("first $result") })
        _bridge.SendCallRequest("second", arrayOf(), { result, _ -> results.add("second $result") })
        // The calls got ids 1 and 2. A message with the bridge's own prefix is its own echo and is
        // ignored.
        _bridge.DoReceive("""react{"id":2,"result":"mine"}""")
        _bridge.DoReceive("""page{"id":2,"result":"x"}""")
        // Once id 2 has been answered its callback is gone, so a repeat answer is dropped.
        _bridge.DoReceive("""page{"id":2,"result":"y"}""")
        assertEquals(listOf("second x"), results)
    }

    @Test
    fun MessagesThatAreNotCallsOrAnswersAreDroppedAndLaterCallsRun() {
        _bridge.SetHandler("count", ::Count)
        // postMessage hands its work to the main looper, unlike DoReceive, so the looper must be
        // idled before checking. Malformed or unprefixed messages are dropped without stopping the
        // calls that follow.
        for (message in listOf("hello", "page{broken", """{"type":"ready"}""")) _bridge.postMessage(message)
        _bridge.postMessage("""page{"id":1,"method":"count","parameters":[],"hasResult":true}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, _sent.single().getInt("result"))
    }

    @Test
    fun PagesStayUnderDistAssetsAndTheirDialogsAreCancelled() {
        val webView = Pages.Launch()._contentGame!!.webView
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/other/index.html"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/dist_upsell/index.html"))

        val chrome = shadowOf(webView).webChromeClient
        val results = List(4) { ShadowJsPromptResult.newInstance() }
        assertTrue(chrome.onJsAlert(webView, "", "alert", results[0]))
        assertTrue(chrome.onJsConfirm(webView, "", "confirm", results[1]))
        assertTrue(chrome.onJsPrompt(webView, "", "prompt", "", results[2]))
        assertTrue(chrome.onJsBeforeUnload(webView, "", "leave", results[3]))
        // Every JavaScript dialog is cancelled, and each is reported as handled so that the
        // WebView shows nothing.
        assertTrue(results.all { shadowOf(it).wasCancelled() })
    }
}

package com.calsania.rooplay

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.calsania.rooplay.billing.BillingService
import com.calsania.rooplay.javascriptbridge.ContentController
import com.calsania.rooplay.javascriptbridge.JavaScriptBridge
import java.time.Duration
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The WebView's part, which Robolectric does not play: pages that finish loading, calls that a
 * page posts, and the messages that the native side sends to a page as javascript: urls.
 */
object Pages {
    private const val EVENT = "javascript:(document.dispatchEvent(new MessageEvent('message',"
    private var _nextId = 100

    fun Launch(controller: ActivityController<MainActivity> = Start()): MainActivity {
        val activity = controller.get()
        FinishLoading(activity._contentGame!!)
        Idle()
        FinishLoading(activity._contentUpsell!!)
        return activity
    }

    fun Start(): ActivityController<MainActivity> {
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Advances the clock past a fade and its delay. */
    fun Idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** Reports the page as loaded and returns what was sent to it then. */
    fun FinishLoading(page: ContentController): List<JSONObject> {
        shadowOf(page.webView).webViewClient.onPageFinished(page.webView, page.url)
        return Run(page)[0]
    }

    fun Bridge(page: ContentController): JavaScriptBridge {
        return shadowOf(page.webView).getJavascriptInterface("__STANDALONE_BRIDGE") as JavaScriptBridge
    }

    /** Posts a call as the page would, without running it; returns its id. */
    fun Post(page: ContentController, method: String, vararg parameters: Any): Int {
        val id = ++_nextId
        val call = JSONObject().put("source", "page").put("id", id).put("method", method)
            .put("parameters", JSONArray(parameters)).put("hasResult", true)
        Bridge(page).postMessage("page$call")
        return id
    }

    /** Makes a page call and returns the page's answer to it. */
    fun Call(page: ContentController, method: String, vararg parameters: Any): JSONObject {
        val id = Post(page, method, *parameters)
        return Run(page)[0].single { it.getInt("id") == id && !it.has("method") }
    }

    /** Answers a native call as the page would. */
    fun Answer(page: ContentController, id: Int, result: Any) {
        Bridge(page).postMessage("page" + JSONObject().put("source", "page").put("id", id).put("result", result))
    }

    /**
     * Runs the main looper's tasks that are due, one at a time, and returns the messages sent to
     * each page, in order.
     */
    fun Run(vararg pages: ContentController): List<List<JSONObject>> {
        val sent = pages.map { mutableListOf<JSONObject>() }
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            val before = pages.map { shadowOf(it.webView).lastLoadedUrl }
            looper.runOneTask()
            pages.forEachIndexed { i, page ->
                val url = shadowOf(page.webView).lastLoadedUrl
                if (url != before[i] && url.startsWith(EVENT)) {
                    val data = JSONObject(url.substring(EVENT.length, url.length - 3)).getString("data")
                    sent[i].add(JSONObject(data.removePrefix("react")))
                }
            }
        }
        return sent
    }

    fun Methods(messages: List<JSONObject>): List<String> = messages.map { it.optString("method") }

    fun Log(): List<String> = ShadowLog.getLogsForTag("[ROO]").map { it.msg }

    /** A private field of the owner's class, made accessible. */
    fun Field(owner: Any, name: String): java.lang.reflect.Field {
        val field = owner.javaClass.getDeclaredField(name)
        field.isAccessible = true
        return field
    }

    /** Swaps the billing stand-in, which answers unpaid, for one that sells: tests alone do this. */
    fun Pay(activity: MainActivity): PaidProcessor {
        val billing = Field(activity, "_billing").get(activity) as BillingService
        val processor = PaidProcessor(activity, billing)
        Field(billing, "_billingProcessor").set(billing, processor)
        return processor
    }

    class PaidProcessor(context: Context, private val _handler: IBillingHandler) :
        BillingProcessor(context, null, null, _handler) {
        private val _bought = HashSet<String>()
        var IsReleased = false

        override fun isPurchased(productId: String) = productId in _bought

        override fun getPurchaseListingDetails(productId: String): SkuDetails {
            return SkuDetails(productId, "Unlock", "Unlocks the game", false, "EUR", 1.99, 1990000, "1,99 €")
        }

        override fun purchase(activity: Activity, productId: String, developerPayload: String): Boolean {
            _bought.add(productId)
            _handler.onProductPurchased(productId, TransactionDetails(Date()))
            return true
        }

        override fun release() {
            IsReleased = true
        }
    }
}

/*
 * Hosts bundled web content in an Android WebView and connects it to native code through a
 * JavaScriptBridge registered under a configurable name. Init sets up the view a single time,
 * registering the clients, settings and the bridge interface, and routes every message the bridge
 * sends into PostMessage. PostMessage hands each message to the page as a DOM message event on the
 * handler's thread. Load and Reload disable and reset the bridge, request an "init" call and start
 * loading. onPageFinished then patches window.postMessage, re-enables the bridge and fires the
 * one-shot onReady callback. The isPaused flag carries a pending pause across page loads, and
 * after Deinit the WebView is destroyed.
 */
package com.calsania.rooplay.javascriptbridge

import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.calsania.rooplay.logging.ILoggingProvider
import java.util.HashMap
import kotlin.reflect.KCallable
import org.json.JSONException
import org.json.JSONObject

class ContentController
    (
    private val _logging: ILoggingProvider,
    private val _bridgeName: String,
    private val _webView: WebView,
    private val _handler: Handler
) {
    // The page reaches this object through the interface name _bridgeName, and its own outgoing
    // messages are posted through _handler.
    private val bridge: JavaScriptBridge = JavaScriptBridge("react", _handler)
    // This is a one-shot callback. It is replaced by a no-op after it runs, so a later page finish
    // inside the dist_ folders does not fire it again.
    private var onReady: () -> Unit = {}

    // This flag is set once the postMessage patch has been injected and only gates
    // TrySendBackButton. The shown code never sets it back to false.
    private var isBridgeActive = false
    // One object is reused for every outgoing message, and its "data" key is overwritten each
    // time. Every use is posted to _handler, so uses run one after another.
    private val payloadJsonObject: JSONObject = JSONObject()
    // This flag guards Init so the clients and settings are applied only once, even if Init is
    // called repeatedly.
    var IsInitialized = false
        private set
    // Init sets this to true and Load/Reload clear it. If Pause is called while a page is loading,
    // onPageFinished sees true and pauses the view again.
    private var isPaused = false

    val webView: WebView
        get() = _webView

    // This holds the URL given to the last Load. Reload only logs it and reloads whatever page the
    // WebView currently holds.
    var url: String  = ""
        private set

    fun Init() {
        if (!IsInitialized) {
            IsInitialized = true
            isPaused = true

            // NOTE: white with zero alpha, i.e. a transparent background
            _webView.setBackgroundColor(0x00FFFFFF)
            _webView.setVerticalScrollBarEnabled(false)
            _webView.setHorizontalScrollBarEnabled(false)

            // The interface is added before any page loads, so pages loaded afterwards can see the
            // _bridgeName object.
            InitJavaScriptInterface()

            bridge.SendDelegate = { message -> PostMessage(message) }

            _webView.setWebViewClient(object : WebViewClient() {
                // Returning null lets the WebView fetch every resource itself; this override only
                // logs.
                override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                    _logging.d("shouldInterceptRequest url:[" + url + "]")

                    return null
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    _logging.d("onPageStarted url:[" + url + "]")
                }

                override fun onPageFinished(view: WebView, url: String) {
                    _logging.d("onPageFinished url:[$url]")
                    // The work is queued on _handler, the same thread that PostMessage uses.
                    _handler.post {
                        if (isPaused) {
                            Pause()
                        }

                        // The patch is injected first, then the bridge is enabled, and onReady
                        // comes last, so callers run only after the page can reach native code.
                        InitJavaScriptBridge()
                        bridge.IsEnabled = true
                        onReady()
                        onReady = {}
                    }
                }

                override fun onLoadResource(view: WebView, url: String) {
                }

                override fun onPageCommitVisible(view: WebView, url: String) {
                }

                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    _logging.e("onReceivedError errorCode:[$errorCode] description:[$description] url:[$failingUrl]")
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    _logging.e("onReceivedError")
                }

                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                    _logging.e("onReceivedHttpError")
                }

                override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent): Boolean {
                    return false
                }

                override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
                }

                override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
                    _logging.d("onScaleChanged newScale:[" + newScale + "]")
                }

                override fun onReceivedLoginRequest(view: WebView, realm: String, account: String?, args: String) {
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    _logging.d("shouldOverrideUrlLoading url:[" + url + "]")

                    var result = false

                    // NOTE: never allow loading from other roots (restrict to assets - and more specifically dist_ folders)
                    //       block anything that doesn't start with our root dist_ directories
                    val root = "file:///android_asset/dist_"
                    if (!url.startsWith(root)) {
                        _logging.e("path violation detected root:[" + root + "] url:[" + url + "]")
                        result = true
                    }

                    return result
                }
            })

            _webView.setWebChromeClient(object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                }

                override fun onReceivedTitle(view: WebView, title: String) {
                }

                override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    return false
                }

                override fun onCloseWindow(window: WebView) {
                    super.onCloseWindow(window)
                }

                // Every JavaScript dialog below is cancelled and reported as handled, so none is
                // shown. The page sees alert return, confirm give false and prompt give null.
                override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    _logging.d("onJsAlert message:[" + message + "]")

                    result.cancel()

                    return true
                }

                override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    _logging.d("onJsConfirm message:[" + message + "]")

                    result.cancel()

                    return true
                }

                override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
                    _logging.d("onJsPrompt message:[" + message + "]")

                    result.cancel()

                    return true
                }

                override fun onJsBeforeUnload(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    _logging.d("onJsBeforeUnload message:[" + message + "]")

                    result.cancel()

                    return true
                }

                override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
                    _logging.d("onConsoleMessage message:[" + message + "}]")
                }

                // This returns true for every console message, marking it handled, and logs
                // nothing.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    return true
                }
            })

            val allowFile = true
            val allowDatabase = true

            val context = _webView.context
            val databasePath = context.cacheDir.absolutePath
            // File and content access are allowed, but file pages may not read other origins.
            // LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale, until Load or
            // Reload is called with clearCache.
            _webView.settings.apply {
                allowContentAccess = true
                allowFileAccess = allowFile
                allowFileAccessFromFileURLs = allowFile
                allowUniversalAccessFromFileURLs = false
                setAppCacheEnabled(allowDatabase)
                setAppCachePath(databasePath)
                blockNetworkImage = false
                blockNetworkLoads = false
                builtInZoomControls = false
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                databaseEnabled = allowDatabase
                displayZoomControls = false
                domStorageEnabled = allowDatabase
                setGeolocationEnabled(false)
                javaScriptCanOpenWindowsAutomatically = false
                javaScriptEnabled = true
                loadsImagesAutomatically = true
                loadWithOverviewMode = false
                mediaPlaybackRequiresUserGesture = false
                setSupportMultipleWindows(false)
                setSupportZoom(false)
                useWideViewPort = true
            }
        }
    }

    // This registers a native callable under a method name the page can call through the bridge.
    fun SetHandler(method: String, handler: KCallable<*>) {
        bridge.SetHandler(method, handler)
    }

    fun Show() {
        _webView.visibility = View.VISIBLE
    }

    fun Hide() {
        // GONE also removes the view from layout, unlike INVISIBLE.
        _webView.visibility = View.GONE
    }

    // The steps run in this order: optionally clear cache files, store the URL and callback, reset
    // the bridge, clear the pause flag, drop back history, then start loading with an Accept of
    // text/html.
    fun Load(url: String, clearCache: Boolean, onReady: () -> Unit) {
        _logging.d("loading content url:[" + url + "] clearCache:[" + clearCache + "]")
        if (clearCache) {
            _webView.clearCache(true)
        }

        this.url = url
        this.onReady = onReady
        // The bridge must be disabled and reset before loadUrl, so no message from the old page is
        // handled until onPageFinished re-enables it.
        ResetBridge()

        isPaused = false
        val headers: MutableMap<String, String> = HashMap()
        headers["Accept"] = "text/html"
        _webView.clearHistory()
        _webView.loadUrl(this.url, headers)
    }

    // This works like Load but re-requests the current page and keeps the existing history.
    fun Reload(clearCache: Boolean, onReady: () -> Unit) {
        _logging.d("reload content url:[" + url + "] clearCache:[" + clearCache + "]")
        if (clearCache) {
            _webView.clearCache(true)
        }

        this.onReady = onReady
        ResetBridge()

        isPaused = false
        _webView.reload()
    }

    // This is fire-and-forget: the result and error only reach the log.
    fun Call(method: String, parameters: Array<Any?>) {
        bridge.SendCallRequest(method, parameters) { result: Any?, error: String? ->
            _logging.d("=> call method:[" + method + "] result:[" + result + "] error:[" + error + "]")
        }
    }

    // The view is paused and postMessage is restored before the interface is removed, and destroy
    // comes last. The controller must not be used after this call.
    fun Deinit() {
        Pause()
        DeinitJavaScriptBridge()
        _webView.destroy()
    }

    // pauseTimers affects JavaScript timers of every WebView in the process, not just this one.
    fun PauseGlobal() {
        _webView.pauseTimers()
    }

    fun ResumeGlobal() {
        _webView.resumeTimers()
    }

    // The page first loses window focus, so its blur handlers run, then sounds are muted before
    // onPause suspends it.
    fun Pause() {
        _logging.d("ContentController Pause")

        _webView.dispatchWindowFocusChanged(false)

        // NOTE: disable sounds before suspending
        _webView.setSoundEffectsEnabled(false)

        _webView.onPause()
        isPaused = true
    }

    // This does nothing unless paused, and it undoes Pause in reverse order: resume, unmute,
    // restore focus, redraw.
    fun Resume() {
        _logging.d("ContentController Resume")

        if (isPaused) {
            _webView.onResume()

            // NOTE: enable sounds after resuming
            _webView.setSoundEffectsEnabled(true)

            _webView.dispatchWindowFocusChanged(true)

            // postInvalidate requests a redraw so the view does not keep showing a stale frame
            // from before the pause.
            _webView.postInvalidate()

            isPaused = false
        }
    }

    // This returns true, meaning the back press is consumed, only after a page has finished
    // loading at least once. It sends a key-down only.
    fun TrySendBackButton(): Boolean {
        // NOTE: once the bridge is active, back is forwarded to the page as an escape key press

        var result = false
        if (isBridgeActive) {
            val backKeyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE);
            _webView.dispatchKeyEvent(backKeyEvent)

            result = true
        }

        return result
    }

    private fun InitJavaScriptInterface() {
        _webView.addJavascriptInterface(bridge, _bridgeName)
    }

    // The script saves the page's postMessage as originalPostMessage and replaces it with one that
    // stringifies data and forwards it to the native interface.
    fun InitJavaScriptBridge() {
        // NOTE: backup and replace postMessage method
        val init = "javascript:(window.originalPostMessage=window.postMessage,window.postMessage=function(data){" + _bridgeName + ".postMessage(String(data));})"
        _webView.loadUrl(init)

        isBridgeActive = true
    }

    // For example, the message hello becomes document.dispatchEvent(new
    // MessageEvent('message',{"data":"hello"})). JSONObject escapes quotes inside the message.
    private fun PostMessage(message: String) {
        _handler.post {
            try {
                payloadJsonObject.put("data", message)
                val script = "javascript:(document.dispatchEvent(new MessageEvent('message',$payloadJsonObject)))"
                // a javascript: url is percent-decoded before it runs, so a % in the message goes as %25
                _webView.loadUrl(script.replace("%", "%25"))
            } catch (exception: JSONException) {
                // On a JSON failure the message is dropped and only logged.
                _logging.e(exception.message)
            }
        }
    }

    // The saved postMessage is put back before the interface disappears, so page code calling
    // postMessage does not hit a missing object.
    private fun DeinitJavaScriptBridge() {
        // NOTE: restore postMessage method
        val restore = "javascript:(window.postMessage=window.originalPostMessage)"
        _webView.loadUrl(restore)

        _webView.removeJavascriptInterface(_bridgeName)
    }

    private fun ResetBridge() {
        bridge.IsEnabled = false
        bridge.Reset()

        // This call is requested while IsEnabled is still false, before the new page loads and
        // before onPageFinished enables the bridge again.
        Call("init", arrayOf())
    }
}

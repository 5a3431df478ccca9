package com.calsania.rooplay.javascriptbridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.calsania.rooplay.logging.ILoggingProvider
import org.json.JSONException
import org.json.JSONObject

//
// Used to use window.postMessage within a WebView
//
class JavaScriptInterface(
    private val _logging: ILoggingProvider,
    private val _webView: WebView,
) {
    private val bridgeName = "__STANDALONE_BRIDGE"
    //
    // Override window.postMessage with a relay to the native bridge object.
    //
    private val bridgeJavaScript = "javascript:(" +
        "window.originalPostMessage=window.postMessage," +
        "window.postMessage=function(data){" +
        bridgeName + ".postMessage(String(data));" +
        "})"

    fun Init() {
        _webView.addJavascriptInterface(this, bridgeName)
        _webView.loadUrl(bridgeJavaScript)
    }

    fun Deinit() {
        _webView.removeJavascriptInterface(bridgeName)
    }

    //
    // Send a postMessage to the JavaScript
    //
    fun PostMessage(message: String) {
        try {
            //
            // Send to the document.
            //
            val eventInitDict = JSONObject()
            eventInitDict.put("data", message)
            val javascript = "javascript:(document.dispatchEvent(new MessageEvent('message', $eventInitDict)))"
            // a javascript: url is percent-decoded before it runs, so a % in the message goes as %25
            _webView.loadUrl(javascript.replace("%", "%25"))
        } catch(e: JSONException) {
            throw RuntimeException(e)
        }
    }

    //
    // Receive postMessage from the JavaScript
    //
    @JavascriptInterface
    fun postMessage(message: String) {

    }
}

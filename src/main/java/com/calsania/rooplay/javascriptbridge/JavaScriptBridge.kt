package com.calsania.rooplay.javascriptbridge

import android.os.Handler
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue
import kotlin.math.min
import kotlin.reflect.KCallable

/**
 * Bridges JavaScript postMessage with Kotlin.
 *
 * Usage:
 *
 * 1. Add the bridge to your WebView:
 *    webView.addJavascriptInterface(bridge, "NameUsedInJavaScript");
 *
 * 2. When bridge.SendDelegate is called, send the message to JavaScript.
 *
 * 3. When JavaScript sends a message, call bridge.postMessage(message) or bridge.DoReceive(message).
 *
 * 4. Set handlers for JavaScript calls using bridge.SetHandler(method, kFunction).
 *
 * 5. UnsetHandler - unsets the specified handler.
 *
 * 6. In Kotlin, perform an asynchronous method call. Callback is optional:
 *    bridge.SendCallRequest("method", arrayOf(), {res, err ->  })
 *
 * 7. Pump() must be called after SendDelegate has been successfully called. It is done automatically if IsEnabled is updated. Do not call Pump() inside of SendDelegate.
 *
 * 8. Disable the bridge by setting IsEnabled to false. Disabling the bridge stops calling SendDelegate. All messages are put into FIFO queue. Re-enabling the bridge pumps the queue, so queued messages are sent before any newer calls. Incoming messages are still handled when the bridge is disabled.
 */
class JavaScriptBridge(_prefix: String, _looperHandler: Handler) {
    var SendDelegate: (String) -> Unit = {}

    val Prefix: String
        get() = _prefix
    private val _prefix: String
    private val _looperHandler: Handler
    private var _counter: Int
    private var _isEnabled = true
    private val _sendQueue: Queue<String> = LinkedList()
    private val _queue = HashMap<Int, Item>()
    private val _callHandlers = HashMap<String, KCallable<*>>()

    private class Item(var id: Int, var callback: ((Any?, String?) -> Unit)?)

    init {
        this._prefix = _prefix
        this._looperHandler = _looperHandler
        _counter = 0
    }

    var IsEnabled: Boolean
        get() = _isEnabled
        set(value) {
            if (value != _isEnabled) {
                _isEnabled = value
                if(_isEnabled)
                    Pump()
            }
        }

    @JavascriptInterface
    fun postMessage(message: String) {
        _looperHandler.post {
            DoReceive(message)
        }
    }

    fun SetHandler(method: String, handler: KCallable<*>) {
        _callHandlers[method] = handler
    }

    fun UnsetHandler(method: String) {
        _callHandlers.remove(method)
    }

    fun SendCallRequest(
        method: String,
        parameters: Array<Any?>,
        callback: ((res: Any?, err: String?) -> Unit)?,
    ) {
        val id = NextId()
        val hasResult = callback != null
        if(hasResult) {
            val item = Item(id, callback)
            _queue[item.id] = item
        }

        val requestParameters = JSONArray()
        for((i, p) in parameters.withIndex()) {
            requestParameters.put(i, p)
        }

        val request = JSONObject()
        request.put("source", _prefix)
        request.put("id", id)
        request.put("method", method)
        request.put("parameters", requestParameters)
        request.put("hasResult", hasResult)

        DoSend(request)
    }

    fun Reset() {
        _counter = 0
        _queue.clear()
        ClearSendQueue()
    }

    fun ClearSendQueue() {
        _sendQueue.clear()
    }

    fun Pump() {
        var msg: String?

        while(IsEnabled && _sendQueue.size > 0) {
            msg = _sendQueue.poll()
            if(msg != null) {
                SendDelegate(msg)
            }
        }
    }

    fun SendCallResponse(request: JSONObject, result: Any?, error: String?) {
        val response = JSONObject()

        response.put("source", _prefix)
        response.put("id", request.getInt("id"))
        response.put("result", result)
        response.put("error", error)

        DoSend(response)
    }

    fun HandleCallRequest(request: JSONObject) {
        var result: Any?
        val methodName = request.getString("method")
        val handler = _callHandlers[methodName]
        if(handler == null) {
            SendCallResponse(request, null, "no-handler")
            return
        }

        val parametersJsonArray = request.getJSONArray("parameters")
        val parameterCount = min(handler.parameters.size, parametersJsonArray.length())
        val parameters = Array(parameterCount) { i -> parametersJsonArray.get(i) }

        // this doesn't allow optional parameters to json functions
        if(handler.parameters.size > parameterCount) {
            SendCallResponse(request, null, "invalid parameter count")
            return
        }

        var hadError = false
        try {
            result = handler.call(*parameters)
        } catch(e: Exception) {
            hadError = true
            result = null
        }

        val hasResult = request.getBoolean("hasResult")
        if(hasResult) {
            if (hadError) {
                SendCallResponse(request, null, "exception")
            } else {
                SendCallResponse(request, result, null)
            }
        }
    }

    fun HandleCallResponse(response: JSONObject) {
        val id = response.getInt("id")
        var item: Item? = null
        if(_queue.containsKey(id)) {
            try {
                item = _queue[id]
                if (item != null && item.callback != null) {
                    val result = response.optString("result", null)
                    val error = response.optString("error", null)
                    item.callback?.invoke(result, error)
                }
            } catch(e: Exception) {
                Log.e("JavaScriptBridge", "call response", e)
            }

            _queue.remove(id)
        }
    }

    fun DoSend(call: JSONObject) {
        val str = _prefix + call.toString()
        if(!IsEnabled) {
            _sendQueue.add(str)
        } else {
            SendDelegate(str)
        }
    }

    fun DoReceive(message: String) {
        // messages carrying our own prefix were sent by this bridge and are ignored
        // messages that are no JSON call or answer are the page's own, and are dropped
        if (message.indexOf(_prefix) == -1 && message.indexOf("{") != -1) {
            try {
                val s = message.substring(message.indexOf("{"))
                val call = JSONObject(s)
                if (!call.has("method")) {
                    HandleCallResponse(call)
                } else {
                    HandleCallRequest(call)
                }
            } catch (e: JSONException) {
                Log.e("JavaScriptBridge", "receive", e)
            }
        }
    }

    private fun NextId(): Int {
        _counter++
        return _counter
    }
}

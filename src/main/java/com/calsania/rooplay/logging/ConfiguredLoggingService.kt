/*
 * Sends log messages to Android's Log at five severities, with output gated and tagged by
 * configuration that Init reads. Before Init runs, output is enabled and the tag is empty.
 */
package com.calsania.rooplay.logging

import android.util.Log

import com.calsania.rooplay.config.IConfigProvider

class ConfiguredLoggingService constructor(private val _config: IConfigProvider) :
    ILoggingProvider {

    private var _isEnabled = true
    private var _prefix = ""

    override fun Init() {
        // Logging stays off unless the key is exactly "true", because a missing key falls back to
        // "false".
        _isEnabled = _config.Query("logging.IsEnabled", "false") == "true"
        _prefix = _config.Query("logging.Tag", "[ROO]")
    }

    override fun Deinit() {
    }

    override fun v(message: String?) {
        Log(Log.VERBOSE, message)
    }

    override fun i(message: String?) {
        Log(Log.INFO, message)
    }

    override fun d(message: String?) {
        Log(Log.DEBUG, message)
    }

    override fun w(message: String?) {
        Log(Log.WARN, message)
    }

    override fun e(message: String?) {
        Log(Log.ERROR, message)
    }

    private fun Log(severity: Int, message: String?) {
        // Null or empty messages are dropped without output.
        if(!message.isNullOrEmpty() && _isEnabled) {
            Log.println(severity, _prefix, message)
        }
    }

}

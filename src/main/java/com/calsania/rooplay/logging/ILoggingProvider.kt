/*
 * Declares one logging method per severity, from verbose to error, each taking a nullable message.
 */
package com.calsania.rooplay.logging

import com.calsania.rooplay.service.IServiceProvider

interface ILoggingProvider: IServiceProvider {
    fun v(message: String?)
    fun i(message: String?)
    fun d(message: String?)
    fun w(message: String?)
    fun e(message: String?)
}

/*
 * Contract for sending user ids, user properties and string-valued events to analytics.
 */
package com.calsania.rooplay.analytics

import com.calsania.rooplay.service.IServiceProvider

import java.util.HashMap

interface IAnalyticsProvider:IServiceProvider {
    fun SetUserId(id:String)
    fun SetUserProperty(key:String, value:String)
    fun LogEvent( name:String,  parameters:HashMap<String, String> )
}

/*
 * Chooses a user id for Firebase Analytics and forwards user ids, user properties and events to
 * it. Init must run first: it reads the enable flag from config, picks the id, fetches the
 * FirebaseAnalytics instance and stores the id in preferences so later launches reuse it. Every
 * other call dereferences the instance, so it throws after Deinit until Init runs again.
 */
package com.calsania.rooplay.analytics

import android.content.Context
import android.os.Bundle

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.calsania.rooplay.config.IConfigProvider
import com.calsania.rooplay.logging.ILoggingProvider
import com.calsania.rooplay.preferences.IPreferencesProvider

import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.UUID

class FirebaseAnalyticsProvider(private val _config:IConfigProvider
                                ,private val _preferences:IPreferencesProvider
                                ,private val _logging:ILoggingProvider
                                ,private val _context:Context
    ):IAnalyticsProvider {

    private var _firebaseAnalytics:FirebaseAnalytics? = null
    private var _userId:String? = null
    private var _isEnabled:Boolean = true

    override fun Init() {
        _logging.d("firebase analytics provider init")

        // A second Init is a no-op while the instance exists, so the id and enable flag are
        // decided once per Init/Deinit cycle.
        if ( _firebaseAnalytics == null ) {

            // Only the exact string "true" enables collection; "TRUE" or "1" turns it off.
            _isEnabled = _config.Query("analytics.IsEnabled","true") == "true"

            _userId = LoadUserId()

            _firebaseAnalytics = FirebaseAnalytics.getInstance( _context )
            _firebaseAnalytics!!.setAnalyticsCollectionEnabled(_isEnabled)

            // The chosen id is saved back to preferences, so an advertising or generated id
            // becomes the stored id on the next launch.
            if ( IsUserIdValid(_userId) ) {
                SetUserId( _userId!! )
                SaveUserIdPreferences( _userId!! )
            }

            _logging.d( "firebase userId:[$_userId]" )
        }
    }

    private fun IsUserIdValid( userId:String? ) : Boolean
    {
        return userId != null && userId.isNotEmpty()
    }

    // First valid id wins: config override, stored preference, advertising id, then a generated one
    private fun LoadUserId() : String?
    {
        // arrayListOf builds the list eagerly, so all four loaders run every time, including the
        // advertising lookup and UUID generation. Since the generated id is never empty, first
        // always finds a match.
        return arrayListOf( LoadUserIdConfig()
                    ,LoadUserIdPreferences()
                    ,LoadUserIdAdvertising()
                    ,LoadUserIdGenerated() ).first( { IsUserIdValid(it) } )
    }

    private fun LoadUserIdConfig() : String?
    {
        val sample = _config.Query( "analytics.UserIdOverride","")
        return if (IsUserIdValid(sample)) sample else null
    }

    private fun SaveUserIdPreferences( userId:String )
    {
        _preferences.Set( "analytics","UserId" , userId )
    }

    private fun LoadUserIdPreferences() : String?
    {
        val sample = _preferences.Get( "analytics","UserId" )
        return if (IsUserIdValid(sample)) sample else null
    }

    private fun LoadUserIdAdvertising() : String?
    {
        try {
            // The advertising id lookup may throw; any exception is logged and the next source is
            // used.
            val info = AdvertisingIdClient.getAdvertisingIdInfo( _context )
            if ( info != null ) {
                val sample = info.id
                IsUserIdValid(sample)
                return sample
            }
        }
        catch ( e: Exception) {
            _logging.e( e.toString() )
        }

        return null
    }

    @Throws(IOException::class)
    private fun LoadUserIdGenerated() : String?
    {
        // Dropping the hyphens turns a 36-character UUID into 32 lowercase hex characters.
        val sample = UUID.randomUUID().toString().toLowerCase(Locale.ROOT).filter { it.isLetterOrDigit() }
        return if (IsUserIdValid(sample)) sample else null
    }

    override fun Deinit() {
        if ( _firebaseAnalytics != null ) {
            // Clearing the instance lets a later Init set everything up again.
            _firebaseAnalytics = null
        }
    }

    override fun SetUserId(id:String)
    {
        _firebaseAnalytics!!.setUserId( id )
    }

    override fun SetUserProperty(key:String, value:String)
    {
        _firebaseAnalytics!!.setUserProperty( key, value )
    }

    override fun LogEvent( name:String,  parameters:HashMap<String, String>  ) {

        _logging.d( "firebase analytics provider log event name:[$name]" )

        // Each parameter is stored as a string value, whatever it represents.
        val bundle:Bundle = Bundle()
        parameters.forEach {  ( key, value  ) ->
            bundle.putString( key,value )
        }

        _firebaseAnalytics!!.logEvent( name, bundle )
    }
}

/*
 * Tests each service MainActivity uses on its own, outside the activity. A ManualConfigProvider
 * feeds both the logging service and the services under test, so each test sets only the keys it
 * needs. Settings take effect only through Init, which reads them again each time it runs. The
 * preferences and font services use the Robolectric application's storage and assets.
 */
package com.calsania.rooplay

import android.app.Activity
import android.graphics.Typeface
import com.calsania.rooplay.analytics.FirebaseAnalyticsProvider
import com.calsania.rooplay.billing.BillingService
import com.calsania.rooplay.config.AndroidResourceConfigProvider
import com.calsania.rooplay.config.ManualConfigProvider
import com.calsania.rooplay.font.FontService
import com.calsania.rooplay.logging.ConfiguredLoggingService
import com.calsania.rooplay.preferences.AndroidPreferencesService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The services that MainActivity starts, and the font service, each on its own. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val _context = RuntimeEnvironment.getApplication()
    private val _config = ManualConfigProvider()
    private val _logging = ConfiguredLoggingService(_config)

    @Test
    fun ConfigComesFromStringResourcesOrTheManualMap() {
        val resources = AndroidResourceConfigProvider(_context)
        // Keys are read from the app's string resources; a key with no resource gives back the
        // default.
        assertEquals("[ROO]", resources.Query("logging.Tag", "default"))
        assertEquals("default", resources.Query("standalone.UnlockOverride", "default"))
        _config.Set("a.b", "1")
        assertEquals("1", _config.Query("a.b", "default"))
        // Setting null removes the key, so the default is returned again.
        _config.Set("a.b", null)
        assertEquals("default", _config.Query("a.b", "default"))
    }

    @Test
    fun LoggingIsOnOnlyForTrueUnderItsTagAndDropsEmptyMessages() {
        _config.Set("logging.IsEnabled", "true")
        _config.Set("logging.Tag", "tag")
        // Init reads the settings at that moment, so the later change takes effect only through
        // the second Init.
        _logging.Init()
        _logging.d("one")
        // An empty message is dropped rather than logged.
        _logging.e("")
        // Only the exact text "true" enables logging, so "True" turns it off and "two" is never
        // logged.
        _config.Set("logging.IsEnabled", "True")
        _logging.Init()
        _logging.d("two")
        assertEquals(listOf("one"), ShadowLog.getLogsForTag("tag").map { it.msg })
    }

    @Test
    fun PreferencesLiveUnderNamespaceDotKey() {
        val preferences = AndroidPreferencesService(_logging, _context)
        // Namespace and key are joined by a dot, so ("a.b", "c") and ("a", "b.c") name the same
        // entry, "a.b.c", for Get, Set and Unset alike.
        preferences.Set("a.b", "c", "1")
        assertEquals("1", preferences.Get("a", "b.c"))
        preferences.Unset("a", "b.c")
        assertEquals(null, preferences.Get("a.b", "c"))
    }

    @Test
    fun FontServiceLoadsATypefaceOnceThenServesItCached() {
        // Robolectric's typefaces only need the asset to exist, and it makes a new one each load.
        val path = "dist_bridge/bridge.js"
        val fonts = FontService(_context.assets)
        val typeface = fonts.GetTypeface(path)
        // The second request returns the cached instance.
        assertSame(typeface, fonts.GetTypeface(path))
        // A direct load gives a new typeface, which shows that the service's result came from its
        // cache.
        assertNotSame(typeface, Typeface.createFromAsset(_context.assets, path))
    }

    @Test
    fun BillingReportsOneErrorToThePurchaseAndListsNothing() {
        val billing = BillingService(_config, _logging, Robolectric.buildActivity(Activity::class.java).get())
        // Before Init there is no processor, so an activity result is not handled.
        assertFalse(billing.HandleOnActivityResult(1, 0, null))
        billing.Init()
        val results = mutableListOf<Boolean>()
        billing.Purchase("sku", "", { results.add(it) })
        // The stub has already reported one error during Purchase; this second error finds no
        // pending callback, so the result list holds a single false.
        billing.onBillingError(1, null)
        assertEquals(listOf(false), results)
        val map = mutableMapOf("productId" to "kept")
        billing.GetPurchaseData("sku", map)
        // The stub lists nothing, so the map keeps its prior contents.
        assertEquals(mapOf("productId" to "kept"), map)
    }

    @Test
    fun AnalyticsUserIdOverrideWinsOverTheStoredIdAndIsStored() {
        val preferences = AndroidPreferencesService(_logging, _context)
        preferences.Set("analytics", "UserId", "stored")
        _config.Set("analytics.UserIdOverride", "override")
        FirebaseAnalyticsProvider(_config, preferences, _logging, _context).Init()
        // The override replaces the stored id, and the stored value becomes the override.
        assertEquals("override", preferences.Get("analytics", "UserId"))
    }
}

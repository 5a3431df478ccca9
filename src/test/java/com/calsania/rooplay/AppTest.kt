/*
 * Tests MainActivity end to end under Robolectric, driving it through the Pages helpers in place
 * of a real WebView. Pages.Launch creates the activity, reports the game page as loaded, advances
 * the clock two seconds for the fade, and then reports the upsell page as loaded. Pages.Call and
 * Pages.Post act as a page posting a call. Pages.Run runs the main looper's due tasks and collects
 * what the native side sent to each page, so its result is indexed in the order the pages are
 * passed. Each test reads the app's stored values through the default shared preferences, its
 * billing through the stub that answers unpaid, and its log through the "[ROO]" tag.
 */
package com.calsania.rooplay

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.calsania.rooplay.Pages.Call
import com.calsania.rooplay.Pages.Log
import com.calsania.rooplay.Pages.Methods
import com.calsania.rooplay.Pages.Post
import com.calsania.rooplay.Pages.Run
import com.kidoz.sdk.api.FlexiView
import com.kidoz.sdk.api.PanelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The jobs of the app, each through MainActivity as Robolectric creates it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * This is the same default preferences store the app writes cache.Id and analytics.UserId to;
     * Robolectric gives each test a fresh application, so nothing here carries between tests.
     */
    private val _prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun LaunchStacksTheViewsLoadsTheGameFadesInThenLoadsTheUpsell() {
        val activity = Pages.Start().get()
        val game = activity._contentGame!!
        val upsell = activity._contentUpsell!!
        // The content view's single child holds the stacked views, and child order is drawing
        // order, so stack[4] is drawn over everything below it.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val stack = (0 until layout.childCount).map { layout.getChildAt(it) }
        assertEquals(game.webView, stack[0])
        assertTrue(stack[1] is PanelView && stack[2] is FlexiView)
        // At launch the fifth view is still visible and covers the rest until the fade after the
        // game loads.
        assertEquals(listOf(upsell.webView, View.VISIBLE), listOf(stack[3], stack[4].visibility))
        assertEquals("file:///android_asset/dist_game/index.html", game.url)
        // The upsell has no URL yet: its load starts only after the game has loaded and the fade
        // has run.
        assertEquals("", upsell.url)

        // Once loaded, the game receives only init; nothing else was queued for it.
        assertEquals(listOf("init"), Methods(Pages.FinishLoading(game)))
        // Idle moves the clock two seconds, past the fade and its delay; this hides the cover and
        // starts the upsell load.
        Pages.Idle()
        assertEquals(View.GONE, stack[4].visibility)
        assertEquals("file:///android_asset/dist_upsell/index.html", upsell.url)
        assertEquals(listOf("init"), Methods(Pages.FinishLoading(upsell)))
        assertEquals(View.GONE, upsell.webView.visibility)
        // The upsell loads hidden and with sound effects off; later tests show this flag follows
        // whichever page is in front.
        assertFalse(upsell.webView.isSoundEffectsEnabled)
        // The next test relies on this stored id: a launch that finds any other value clears both
        // caches.
        assertEquals("1.0.0.1", _prefs.getString("cache.Id", null))
    }

    @Test
    fun CacheIsClearedUnlessTheStoredIdIsThisVersion() {
        // In a fresh test no cache.Id is stored, so the first launch always clears the cache.
        assertTrue(shadowOf(Pages.Launch()._contentGame!!.webView).wasClearCacheCalled())
        val second = Pages.Launch()
        assertFalse(shadowOf(second._contentGame!!.webView).wasClearCacheCalled())
        assertFalse(shadowOf(second._contentUpsell!!.webView).wasClearCacheCalled())
        _prefs.edit().putString("cache.Id", "0.9.0.1").commit()
        assertTrue(shadowOf(Pages.Launch()._contentUpsell!!.webView).wasClearCacheCalled())
    }

    @Test
    fun GamePageCallsAnswerWithTheirResults() {
        val game = Pages.Launch()._contentGame!!
        // This is false because the billing stub reports nothing as bought.
        assertEquals(false, Call(game, "isSubscribed").get("result"))
        val config = Call(game, "getConfig").getJSONObject("result")
        assertEquals("com.calsania.rooplay", config.getString("bundleId"))
        assertEquals(listOf(false, "1.0.0", "1", "en"), listOf(config.get("isUnlocked"),
            config.get("version.Name"), config.get("version.Code"), config.get("locale.Language")))
        for (method in listOf("showKidozInterstitial", "showKidozRewardedVideo", "showSubscriptionUpsell")) {
            assertFalse(Call(game, method).has("error"))
        }
        // doUnlock is handled only on the upsell page, so on the game the bridge answers with the
        // error "no-handler".
        assertEquals("no-handler", Call(game, "doUnlock").getString("error"))
    }

    @Test
    fun UpsellPageCallsReachTheirHandlers() {
        // isSubscribed, getConfig, doUnlock, doSubscribe and back have tests of their own
        val upsell = Pages.Launch()._contentUpsell!!
        Call(upsell, "toast", "Hello")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        Call(upsell, "alert", "Hi")
        assertEquals("Hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        Call(upsell, "analyticsEvent", "upsell_shown")
        assertTrue(Log().contains("firebase analytics provider log event name:[upsell_shown]"))
        // The parameter count is checked before the handler runs, so a toast with no text fails
        // with "invalid parameter count".
        assertEquals("invalid parameter count", Call(upsell, "toast").getString("error"))
        // A number passed where the handler expects text throws inside the handler; the bridge
        // reports this as "exception" and does not crash.
        assertEquals("exception", Call(upsell, "toast", 5).getString("error"))
    }

    @Test
    fun NativeCallsQueueWhileLoadingAndAnswersMatchTheirCall() {
        // Start without Launch leaves both pages loading, so native calls are queued rather than
        // sent.
        val activity = Pages.Start().get()
        val game = activity._contentGame!!
        activity.HandlerShowSubscriptionUpsell()
        activity.HandlerHideSubscriptionUpsell()
        // Showing and hiding the upsell during loading sends nothing to the game yet.
        assertEquals(listOf<Any>(), Run(game)[0])

        val sent = Pages.FinishLoading(game)
        assertEquals(listOf("init", "setConfig"), Methods(sent))
        // Ids count up from 1 in send order: init gets 1 and the queued setConfig gets 2.
        assertEquals(listOf(1, 2), sent.map { it.getInt("id") })
        assertTrue(sent[1].getJSONArray("parameters").getJSONObject(0).has("bundleId"))
        // The answers come back in reverse order, and each still reaches its own call through its
        // id, as the two log lines show.
        Pages.Answer(game, 2, "configured")
        Pages.Answer(game, 1, "ready")
        Run(game)
        assertTrue(Log().containsAll(listOf("=> call method:[setConfig] result:[configured] error:[null]",
            "=> call method:[init] result:[ready] error:[null]")))
    }

    @Test
    fun UpsellOpensFromTheGameAndClosesWithBackOnce() {
        val activity = Pages.Launch()
        val game = activity._contentGame!!
        val upsell = activity._contentUpsell!!
        Post(game, "showSubscriptionUpsell")
        // Opening the upsell sends setConfig to the upsell (index 1 of Run's result) and swaps
        // both visibility and sound between the pages.
        assertEquals(listOf("setConfig"), Methods(Run(game, upsell)[1]))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(game.webView.visibility, upsell.webView.visibility))
        assertEquals(listOf(false, true), listOf(game.webView.isSoundEffectsEnabled, upsell.webView.isSoundEffectsEnabled))
        Post(game, "showSubscriptionUpsell")
        // A second show while the upsell is already open sends nothing.
        assertEquals(listOf<Any>(), Run(game, upsell)[1])

        Post(upsell, "back")
        // Back from the upsell sends setConfig to the game instead, and the swap is undone.
        assertEquals(listOf("setConfig"), Methods(Run(game, upsell)[0]))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(game.webView.visibility, upsell.webView.visibility))
        assertEquals(listOf(true, false), listOf(game.webView.isSoundEffectsEnabled, upsell.webView.isSoundEffectsEnabled))
        Post(upsell, "back")
        assertEquals(listOf<Any>(), Run(game, upsell)[0])
    }

    @Test
    fun BackClosesTheUpsellThenGoesToTheGameElseFinishes() {
        val loading = Pages.Start().get()
        // Back while the pages are still loading finishes the activity.
        loading.onBackPressed()
        assertTrue(loading.isFinishing)

        val activity = Pages.Launch()
        activity.HandlerShowSubscriptionUpsell()
        // With the upsell open, back only hides the upsell and does not finish the activity.
        activity.onBackPressed()
        assertEquals(View.GONE, activity._contentUpsell!!.webView.visibility)
        assertFalse(activity.isFinishing)
        // the game's bridge is active: back goes to the page as an Escape key
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun LifecycleKeepsOnePageRunningAndDestroyReleasesAll() {
        val controller = Pages.Start()
        // The test keeps the controller from Start so that it can drive pause, resume and destroy
        // on the launched activity.
        val activity = Pages.Launch(controller)
        val game = activity._contentGame!!.webView
        val upsell = activity._contentUpsell!!.webView
        // Pausing mutes both pages; resuming unmutes only the page in front, which is the game
        // here.
        controller.pause()
        assertEquals(listOf(false, false), listOf(game.isSoundEffectsEnabled, upsell.isSoundEffectsEnabled))
        controller.resume()
        assertEquals(listOf(true, false), listOf(game.isSoundEffectsEnabled, upsell.isSoundEffectsEnabled))
        activity.HandlerShowSubscriptionUpsell()
        // After the upsell is shown, the pause and resume give sound back to the upsell rather
        // than the game.
        controller.pause().resume()
        assertEquals(listOf(false, true), listOf(game.isSoundEffectsEnabled, upsell.isSoundEffectsEnabled))

        activity.onWindowFocusChanged(true)
        // Gaining focus turns on keep-screen-on and immersive sticky mode; losing focus clears
        // keep-screen-on again.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        activity.onWindowFocusChanged(false)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)

        // Pay puts the selling processor in place first, so that destroy can be seen calling
        // release on it as well as destroying both web views.
        val billing = Pages.Pay(activity)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(game).wasDestroyCalled() && shadowOf(upsell).wasDestroyCalled())
        assertTrue(billing.IsReleased)
    }

    @Test
    fun UnlockIsRefusedUnpaidAndClosesTheUpsellAndReloadsTheGameWhenBought() {
        val activity = Pages.Launch()
        val upsell = activity._contentUpsell!!
        activity.HandlerShowSubscriptionUpsell()
        // Unpaid, the stub refuses the purchase: "purchasing error" is logged and the upsell stays
        // open.
        Call(upsell, "doUnlock")
        assertTrue(Log().contains("purchasing error"))
        assertEquals(View.VISIBLE, upsell.webView.visibility)

        Pages.Pay(activity)
        Call(upsell, "doUnlock")
        assertEquals(View.GONE, upsell.webView.visibility)
        // After a real purchase the upsell closes and the game reloads exactly once.
        assertEquals(1, shadowOf(activity._contentGame!!.webView).reloadInvocations)
        assertEquals(true, Call(upsell, "isSubscribed").get("result"))
        val config = Call(upsell, "getConfig").getJSONObject("result")
        // The price text comes from PaidProcessor's listing, and isUnlocked now reads true.
        assertEquals(listOf(true, "1,99 €"), listOf(config.get("isUnlocked"), config.get("priceText")))
    }

    @Test
    fun SubscribeOpensTheStoreWhenTheTrackingUrlCannotBeOpened() {
        val activity = Pages.Launch()
        val store = "https://play.google.com/store/apps/details?id=com.calsania.rooplay"
        // With checkActivities on, Robolectric throws when starting an intent that no activity
        // resolves. Only the store URL is registered here, so it is the one activity that starts.
        shadowOf(activity.application).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser)
        Call(activity._contentUpsell!!, "doSubscribe")
        assertEquals(store, shadowOf(activity).nextStartedActivity.dataString)
        // After the store URL, nothing else was started.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun KidozAdsLoadAndShowOnRequest() {
        val game = Pages.Launch()._contentGame!!
        // The Kidoz stub loads an ad at once and opens and closes it on show, and the rewarded
        // video rewards in between; the log shows this sequence.
        Call(game, "showKidozInterstitial")
        Call(game, "showKidozRewardedVideo")
        assertTrue(Log().containsAll(listOf("kidoz sdk init success", "kidoz Interstitial onReady",
            "kidoz Interstitial onClosed", "kidoz RewardedVideo onRewardReceived", "kidoz RewardedVideo onClosed")))
    }

    @Test
    fun AnalyticsUserIdIsGeneratedOnceThenReused() {
        Pages.Launch()
        val id = _prefs.getString("analytics.UserId", null)!!
        // The generated id is 32 lowercase hex characters, and a second launch leaves it
        // unchanged.
        assertTrue(id.matches(Regex("[0-9a-f]{32}")))
        Pages.Launch()
        assertEquals(id, _prefs.getString("analytics.UserId", null))
    }
}

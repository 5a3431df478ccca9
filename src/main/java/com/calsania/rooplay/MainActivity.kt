/*
 * Hosts two full-screen web views, one for the game and one for the upsell, each driven by a
 * ContentController, with a white fader view stacked above both. onCreate builds the services in a
 * fixed order, because later steps dereference _config, _logging and _preferences with !!. It then
 * stacks the views and registers the bridge handlers that page scripts call for billing, Kidoz,
 * analytics and config. _isShowingUpsell decides which controller the lifecycle callbacks resume
 * and which one the back button closes. onPostCreate loads the game, fades it in, and then loads
 * the upsell.
 */
package com.calsania.rooplay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import android.widget.VideoView

import com.calsania.rooplay.analytics.FirebaseAnalyticsProvider
import com.calsania.rooplay.analytics.IAnalyticsProvider
import com.calsania.rooplay.billing.BillingService
import com.calsania.rooplay.config.AndroidResourceConfigProvider
import com.calsania.rooplay.config.IConfigProvider
import com.calsania.rooplay.javascriptbridge.ContentController
import com.calsania.rooplay.kidoz.KidozService
import com.calsania.rooplay.logging.ConfiguredLoggingService
import com.calsania.rooplay.logging.ILoggingProvider
import com.calsania.rooplay.preferences.AndroidPreferencesService
import com.calsania.rooplay.preferences.IPreferencesProvider

import java.util.Locale

import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.browse
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Returns the asset manager of this activity's Resources instead of the inherited lookup.
     */
    override fun getAssets(): AssetManager {
        return resources.assets
    }

    // container
    private var _screenFaderView: View? = null

    // services
    private var _analytics: IAnalyticsProvider? = null
    /**
     * Set by BootstrapLogging and dereferenced with !! by BootstrapServices and
     * CreateContentController, so it must exist before either runs.
     */
    private var _logging: ILoggingProvider? = null
    /**
     * Created first, because logging, every service and both controllers query it.
     */
    private var _config: IConfigProvider? = null
    /**
     * Stays null unless "kidoz.IsEnabled" is exactly "true"; calls on it use ?. and become no-ops.
     */
    private var _kidoz: KidozService? = null
    /**
     * Stays null unless "inappbilling.IsEnabled" is "true"; callers then treat every product as
     * not purchased.
     */
    private var _billing: BillingService? = null
    private var _preferences: IPreferencesProvider? = null
    /**
     * Starts true and is replaced in BootstrapCache before any content loads; LoadContent reads it
     * for every load.
     */
    private var _clearCache: Boolean = true

    // content
    var _contentGame: ContentController? = null
    var _contentUpsell: ContentController? = null

    /**
     * When true the upsell is the visible, running view and the game is paused and hidden.
     */
    private var _isShowingUpsell: Boolean = false
    /**
     * Set in onPostCreate and in Transition; Transition refuses to start while it is true and
     * clears it only at the end of its own fade-in.
     */
    var _isTransitioning: Boolean = false

    /**
     * Duration in milliseconds used for both fade directions.
     */
    private val _fadeTime: Long = 600
    /**
     * Matches the white layout background, so the fader blends with the empty layout while content
     * loads.
     */
    private val _fadeColour: Int = Color.WHITE

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Config comes first because logging reads it. BootstrapView must follow super.onCreate,
        // which setContentView needs, and BootstrapCache needs the preferences created in
        // BootstrapServices.
        BootstrapConfig()
        BootstrapLogging()
        super.onCreate(savedInstanceState)
        BootstrapServices()
        BootstrapView()
        BootstrapCache()

        // CreateContentController queries _config and uses _logging!!, so this step must follow
        // bootstrapping.
        _contentGame = CreateContentController()
        _contentUpsell = CreateContentController()
        _screenFaderView = CreateScreenFader()

        // instantiate views
        val container = window.decorView.findViewById(android.R.id.content) as? ViewGroup
        // The first child is the FrameLayout from BootstrapView; the cast throws if the container
        // is missing or empty.
        val layout = container?.getChildAt(0) as ViewGroup

        // add views
        layout.addView(_contentGame!!.webView)

        // FrameLayout draws later children on top, so the Kidoz views sit above the game but below
        // the upsell and the fader.
        _kidoz?.CreateContentDiscoveryPanel(layout)
        _kidoz?.CreateFlexiView(layout)
        _kidoz?.CreateInterstitial()
        _kidoz?.CreateRewardedVideo()
        _kidoz?.CreateBannerView()

        layout.addView(_contentUpsell!!.webView)
        // Added last so it covers everything. It starts visible and opaque white, which hides
        // content until the first fade-in.
        layout.addView(_screenFaderView)

        InitControllerHandlers()

        // init states
        _contentGame?.Show()
        _contentGame?.Resume()
        // The upsell stays paused and hidden until TryOpenUpsell shows it.
        _contentUpsell?.Pause()
        _contentUpsell?.Hide()
    }

    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // enable immersive mode
        if (hasFocus) {
            // The sticky immersive flag needs API 19. Older devices fall back to fullscreen with
            // low-profile navigation.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            } else {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE)
            }

            // prevent screen timeouts
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            // Screen timeouts are allowed again while the window lacks focus.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Blocks Transition during the initial load.
        _isTransitioning = true

        // initial content load, the upsell is loaded once the game has faded in
        LoadContent(_contentGame!!, GetContentUrl("standalone.UrlGame"), {
            // Fades to transparent after 100 ms over 600 ms. Only then is the upsell load started,
            // and Pause is called right after the Load call returns rather than in its callback.
            FadeScreenIn(100, {
                LoadContent(_contentUpsell!!, GetContentUrl("standalone.UrlUpsell"), {})
                _contentUpsell?.Pause()
            })
        })

        // store new cache id
        val cacheIdSystem = LoadCacheIdSystem()
        // BootstrapCache compares this stored id on the next launch. For example, "1.2.14" is
        // stored, then version 1.3 code 15 gives "1.3.15", the ids differ, and the next load
        // clears the cache.
        SaveCacheId(cacheIdSystem)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // required for billing
        if (_billing?.HandleOnActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed()  {
        // NOTE: priority 1 = upsell, 2 = game back, 3 = activity exit
        if (!TryCloseUpsell()) {
            // read back button consumption preference
            val consumeBackButton = _config!!.Query("standalone.ConsumeBackButton", "false") == "true"
            if (consumeBackButton) {
                // A null controller counts as not consumed, so the activity handles the press
                // normally.
                val result = _contentGame?.TrySendBackButton() ?: false
                if (result) {
                    return
                }
            }

            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs from both onStart and onResume. Each call re-applies the same paused and resumed
        // split from _isShowingUpsell.
        ResumeControllers()
    }

    override fun onResume() {
        super.onResume()
        ResumeControllers()
    }

    override fun onPause() {
        // Both controllers are paused before the superclass handles the pause.
        PauseControllers()
        super.onPause()
    }

    override fun onStop() {
        PauseControllers()
        super.onStop()
    }

    override fun onDestroy() {
        // The controllers are torn down before the services, and super.onDestroy runs last.
        _contentGame?.Deinit()
        _contentUpsell?.Deinit()
        _kidoz?.Deinit()
        _billing?.Deinit()
        _analytics?.Deinit()
        super.onDestroy()
    }

    private fun InitControllerHandlers() {
        // game controller handlers
        _contentGame?.SetHandler("isSubscribed", ::HandlerIsSubscribed)
        _contentGame?.SetHandler("showSubscriptionUpsell", ::HandlerShowSubscriptionUpsell)
        _contentGame?.SetHandler("showKidozRewardedVideo", ::HandlerKidozRewardedVideoShow)
        _contentGame?.SetHandler("showKidozInterstitial", ::HandlerKidozInterstitialShow)
        _contentGame?.SetHandler("getConfig", ::HandlerGetConfig)

        // upsell controller handlers
        _contentUpsell?.SetHandler("isSubscribed", ::HandlerIsSubscribed)
        _contentUpsell?.SetHandler("doSubscribe", ::HandlerDoSubscribe)
        _contentUpsell?.SetHandler("doUnlock", ::HandlerDoUnlock)
        _contentUpsell?.SetHandler("getConfig", ::HandlerGetConfig)
        _contentUpsell?.SetHandler("toast", ::HandlerToast)
        _contentUpsell?.SetHandler("alert", ::HandlerAlert)
        _contentUpsell?.SetHandler("analyticsEvent", ::HandlerAnalyticsEvent)
        _contentUpsell?.SetHandler("back", ::HandlerHideSubscriptionUpsell)
    }

    internal fun FadeScreenIn(delay: Long, callback: () -> Unit) {
        // Alpha 0 makes the fader transparent, revealing the content beneath.
        FadeScreenTo(0f, delay, _fadeTime, callback)
    }

    private fun FadeScreenOut(delay: Long, callback: () -> Unit) {
        // Alpha 1 makes the white fader opaque, covering all content.
        FadeScreenTo(1f, delay, _fadeTime, callback)
    }

    private fun FadeScreenTo(alpha: Float, delay: Long, duration: Long, callback: () -> Unit) {
        // Made visible first, because a completed fade-in leaves the view GONE.
        _screenFaderView!!.visibility = View.VISIBLE
        _screenFaderView!!
                .animate()
                .alpha(alpha)
                .setStartDelay(delay)
                .setDuration(duration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // A tolerance check rather than an exact float comparison with 0. After a
                        // fade-in the fader leaves layout and drawing until the next fade makes it
                        // visible.
                        if (alpha <= 0.0001) {
                            // cleanup
                            _screenFaderView!!.visibility = View.GONE
                        }

                        // Runs after both fade-ins and fade-outs, once the animation ends.
                        callback()
                    }
                })
                .start()
    }

    internal fun GetContentUrl(configKey: String): String {
        // A missing key loads "about:blank".
        return _config!!.Query(configKey, "about:blank")
    }

    internal fun LoadContent(contentController: ContentController, url: String, callback: () -> Unit) {
        // The cache is cleared when the version changed or when the config forces it.
        val clearCacheOverride = _config!!.Query("standalone.ClearCacheOverride", "false") == "true"
        contentController.Load(url, _clearCache || clearCacheOverride, callback)
    }

    private fun BootstrapConfig() {
        // config
        _config = AndroidResourceConfigProvider(applicationContext)
    }

    private fun BootstrapLogging() {
        // logging
        _logging = ConfiguredLoggingService(_config!!)
        _logging?.Init()
    }

    private fun BootstrapServices() {
        // preferences/storage
        _preferences = AndroidPreferencesService(_logging!!, applicationContext)
        // Must run before analytics receives it and before BootstrapCache reads the stored id.
        _preferences!!.Init()

        // analytics
        val analyticsEnabled = _config!!.Query("analytics.IsEnabled", "false") == "true"
        if (analyticsEnabled) {
            _analytics = FirebaseAnalyticsProvider(_config!!, _preferences!!, _logging!!, applicationContext)
        }

        _analytics?.Init()
        // Fixed placeholder values, set on every launch.
        _analytics?.SetUserProperty("user_agent_browser", "")
        _analytics?.SetUserProperty("user_agent_version", "0")
        _analytics?.SetUserProperty("client_distribution", _config!!.Query("standalone.Distribution", "unknown"))

        // billing
        val iabEnabled = _config!!.Query("inappbilling.IsEnabled", "false") == "true"
        if (iabEnabled) {
            // Receives this activity, whose onActivityResult forwards results back to billing.
            _billing = BillingService(_config!!, _logging!!, this)
        }

        _billing?.Init()

        // kidoz
        val kidozEnabled = _config!!.Query("kidoz.IsEnabled", "false") == "true"
        if (kidozEnabled) {
            _kidoz = KidozService(_config!!, _logging!!, this)
        }

        _kidoz?.Init()
    }

    private fun BootstrapView() {
        val layout = FrameLayout(this)
        layout.id = 0
        layout.backgroundColor = Color.WHITE
        layout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        // Puts the layout as child 0 of android.R.id.content, which onCreate and HandlerSnackbar
        // look up.
        setContentView(layout)
    }

    private fun BootstrapCache() {
        // caches are cleared when the app version differs from the stored cache id
        val cacheIdSystem = LoadCacheIdSystem()
        val cacheIdPrefs = LoadCacheIdPreferences()
        // A missing id on either side also clears the cache. On a first install the stored id is
        // null, so clearCache becomes true.
        _clearCache = cacheIdSystem == null || cacheIdPrefs == null || cacheIdSystem != cacheIdPrefs

        _logging?.d("cacheIdSystem:[${cacheIdSystem}] cacheIdPrefs:[${cacheIdPrefs}] clearCache:[${_clearCache}]")
    }

    private fun LoadCacheIdSystem(): String? {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // Builds "versionName.versionCode". A null versionName yields null, which forces a cache
        // clear and is never saved.
        return if(packageInfo.versionName == null) null else "${packageInfo.versionName}.${packageInfo.versionCode}"
    }

    private fun LoadCacheIdPreferences(): String? {
        // Stored under category "cache" with key "Id", the same pair that SaveCacheId writes.
        return _preferences!!.Get("cache", "Id")
    }

    private fun SaveCacheId(id: String?) {
        // Null or empty ids are not stored, so the previous id stays.
        if (id?.isNotEmpty() == true) {
            _preferences!!.Set("cache", "Id", id)
        }
    }

    private fun PauseControllers() {
        _contentGame?.Pause()
        _contentUpsell?.Pause()
    }

    private fun ResumeControllers() {
        // Resumes whichever view is visible and keeps the other paused.
        if (_isShowingUpsell) {
            _contentGame?.Pause()
            _contentUpsell?.Resume()
        } else {
            _contentGame?.Resume()
            _contentUpsell?.Pause()
        }
    }

    private fun TryOpenUpsell(): Boolean {
        var isPerformed: Boolean = false
        // Returns false when the upsell is already open, leaving the state untouched.
        if (!_isShowingUpsell) {
            _isShowingUpsell = true
            _contentUpsell?.Show()
            _contentUpsell?.Resume()
            // Fresh config is pushed on every open, so unlock state and prices reflect billing at
            // that moment.
            _contentUpsell?.Call("setConfig", arrayOf(CollectConfig()))

            _contentGame?.Pause()
            _contentGame?.Hide()

            isPerformed = true
        }

        return isPerformed
    }

    private fun TryCloseUpsell(): Boolean {
        var isPerformed: Boolean = false
        if (_isShowingUpsell) {
            _contentGame?.Show()
            _contentGame?.Resume()
            // The game also gets fresh config on close; after a purchase its isUnlocked becomes
            // true.
            _contentGame?.Call("setConfig", arrayOf(CollectConfig()))

            _contentUpsell?.Pause()
            _contentUpsell?.Hide()

            _isShowingUpsell = false

            isPerformed = true
        }

        return isPerformed
    }

    private fun CreateScreenFader(): View {
        // Starts visible and opaque, giving the launch its white cover.
        val view = View(this)
        view.backgroundColor = _fadeColour
        view.visibility = View.VISIBLE
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    /**
     * Builds a transparent full-screen VideoView centred in a FrameLayout.
     */
    private fun CreateVideoView(): VideoView {
        val videoView = VideoView(this)
        videoView.backgroundColor = Color.TRANSPARENT
        videoView.visibility = View.VISIBLE
        videoView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        return videoView
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun CreateContentController(): ContentController {
        // instantiate
        val webView = WebView(this)

        // Software rendering is used only for the exact value "Software"; any other value keeps
        // the default layer type.
        if (_config!!.Query("standalone.ViewLayerType", "Hardware") == "Software") {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)

        // Bound to the main thread's looper, whichever thread is running.
        val handler = Handler(Looper.getMainLooper())
        // Both controllers use the same bridge name but have separate web views and handler
        // tables.
        val controller = ContentController(_logging!!, "__STANDALONE_BRIDGE", webView, handler)
        controller.Init()

        return controller
    }

    private fun GetLocale(): Locale {
        // API 24 and later expose a locale list; its first entry is the primary locale.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0)
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale
        }
    }

    private fun CollectConfig(): JSONObject {
        val productId = _config!!.Query("standalone.SkuUnlock", "")
        val priceData = hashMapOf<String, String>()
        // Billing fills priceData. It is copied into the JSON last, so its keys override any fixed
        // key with the same name.
        _billing?.GetPurchaseData(productId, priceData)

        val locale = GetLocale()

        // package info required
        var versionCode = ""
        var versionName = ""
        // Any failure is logged, and the version fields stay as empty strings.
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionName = packageInfo.versionName ?: ""
            try {
                versionCode = packageInfo.versionCode.toString()
            } catch (ex: Exception) {
                _logging?.e(ex.message)
            }
        } catch (ex: Exception) {
            _logging?.e(ex.message)
        }

        val data = JSONObject()
        data.put("bundleId", packageName)
        // Reads billing directly, ignoring UnlockOverride; it is false when billing is disabled.
        data.put("isUnlocked", _billing?.IsPurchased(productId) == true)
        data.put("locale.Language", locale.language)
        data.put("locale.Country", locale.country)
        data.put("version.Name", versionName)
        data.put("version.Code", versionCode)

        for((k,v) in priceData) {
            data.put(k, v)
        }

        return data
    }

    private fun Transition(url: String): Boolean {
        var isPerformed = false
        // A second request while one is running is logged and returns false.
        if (_isTransitioning) {
            _logging?.e("transition already in progress")
        } else {
            _isTransitioning = true
            // Sequence: fade to white over 600 ms, load the url into the game, wait 1000 ms, fade
            // in over 600 ms, then clear the flag.
            FadeScreenOut(0, {
                LoadContent(_contentGame!!, url, {
                    FadeScreenIn(1000, {
                        _isTransitioning = false
                    })
                })
            })

            isPerformed = true
        }

        return isPerformed
    }

    fun HandlerLog(message: String) {
        _logging?.d("handler message:[$message]")
    }

    fun HandlerToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun HandlerAlert(message: String) {
        alert(message).show()
    }

    fun HandlerSnackbar(message: String) {
        val container = window.decorView.findViewById(android.R.id.content) as? ViewGroup
        val layout = container?.getChildAt(0)
        // Shows for 1000 ms. layout!! throws if the content container has no child.
        Snackbar.make(layout!!, message, 1000).show()
    }

    fun HandlerIsSubscribed(): Boolean {
        val productId = _config!!.Query("standalone.SkuUnlock", "")
        return HandlerIsPurchased(productId)
    }

    fun HandlerIsPurchased(productId: String): Boolean {
        var result = false
        // The config override reports unlocked without consulting billing.
        if (_config!!.Query("standalone.UnlockOverride", "false") == "true") {
            result = true
        } else {
            result = _billing?.IsPurchased(productId) ?: false
        }

        return result
    }

    fun HandlerDoSubscribe() {
        val urlTracking = _config!!.Query("standalone.UpsellUrlTracking", "")
        val urlStore = _config!!.Query("standalone.UpsellUrlStore", "")

        // Anko's browse returns false when no activity can open the url, so the store url is the
        // fallback for the tracking url.
        if (!browse(urlTracking)) {
            browse(urlStore)
        }
    }

    fun HandlerDoUnlock(): Boolean? {
        val productId = _config!!.Query("standalone.SkuUnlock", "")
        val metaData = ""
        _billing?.Purchase(productId, metaData, {isSuccess ->
            _logging?.d("on purchase complete isSuccess:[$isSuccess]")
            val isPurchased = _billing!!.IsPurchased(productId)
            // A failed purchase still counts when billing already reports the product as owned.
            if (isSuccess || isPurchased) {
                // hide upsell
                TryCloseUpsell()

                // After the upsell closes, the game page is reloaded, passing false and an empty
                // callback.
                _contentGame!!.Reload(false, {})
            } else {
                _logging?.e("purchasing error")
            }
        })

        // Always returns null; the purchase outcome is handled only in the callback above.
        return null
    }

    fun HandlerShowSubscriptionUpsell() {
        _logging?.d("upsell show requested")
        TryOpenUpsell()
    }

    fun HandlerHideSubscriptionUpsell() {
        _logging?.d("upsell hide requested")
        TryCloseUpsell()
    }

    fun HandlerGetConfig(): JSONObject? {
        return CollectConfig()
    }

    fun HandlerKidozRewardedVideoShow() {
        _kidoz?.ShowRewardedVideo()
    }

    fun HandlerKidozInterstitialShow() {
        _kidoz?.ShowInterstitial()
    }

    fun HandlerAnalyticsEvent(name: String) {
        val data = hashMapOf<String, String>()

        // The event is logged with an empty parameter map; nothing happens when analytics is
        // disabled.
        _analytics?.LogEvent(name, data)
    }
}

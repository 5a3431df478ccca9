/*
 * Wraps the Kidoz SDK for one Activity. Init reads the publisher id and security token from config
 * and starts the SDK, logging whether initialization succeeded. Each ad format has a Create method
 * that builds its view or ad object and routes its listener callbacks to the logging provider, and
 * a Show method that acts on that object. The interstitial, rewarded video and banner show
 * themselves from their ready callbacks, so their Show methods only need to show an ad that is
 * already loaded or start a load. State is kept only in the nullable fields, and Show methods do
 * nothing useful before the matching Create has run.
 */
package com.calsania.rooplay.kidoz

import android.app.Activity
import android.view.ViewGroup
import com.kidoz.sdk.api.FlexiView
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.PanelView
import com.kidoz.sdk.api.interfaces.FlexiViewListener
import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener
import com.kidoz.sdk.api.interfaces.SDKEventListener
import com.kidoz.sdk.api.ui_views.flexi_view.FLEXI_POSITION
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.BANNER_POSITION
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView
import com.kidoz.sdk.api.ui_views.panel_view.HANDLE_POSITION
import com.kidoz.sdk.api.ui_views.panel_view.PANEL_TYPE
import com.calsania.rooplay.config.IConfigProvider
import com.calsania.rooplay.logging.ILoggingProvider
import com.calsania.rooplay.service.IServiceProvider

class KidozService(
    private val _config: IConfigProvider,
    private val _logging: ILoggingProvider,
    private val _activity: Activity,
): IServiceProvider {
    /**
     * Each field stays null until its Create method runs, and every later use goes through a
     * null-safe call, so calling a method out of order does nothing instead of throwing.
     */
    private var _contentDiscoveryPanel: PanelView? = null
    private var _flexiView: FlexiView? = null
    private var _interstitial: KidozInterstitial? = null
    private var _rewardedVideo: KidozInterstitial? = null
    private var _bannerView: KidozBannerView? = null

    override fun Init() {
        val publisherId = _config.Query("kidoz.PublisherId", "")
        val securityToken = _config.Query("kidoz.SecurityToken", "")

        // The listener is registered before initialize is called, so a result reported during
        // initialization already has a listener to reach.
        KidozSDK.setLoggingEnabled(true)
        KidozSDK.setSDKListener(object: SDKEventListener {
            override fun onInitSuccess() {
                _logging.d("kidoz sdk init success")
            }

            override fun onInitError(error: String) {
                _logging.e(error)
            }
        })
        KidozSDK.initialize(_activity, publisherId, securityToken)
    }

    override fun Deinit() {
    }

    /**
     * The panel is built only on the first call; later calls with a different ViewGroup are
     * ignored, so the panel stays in its first parent.
     */
    fun CreateContentDiscoveryPanel(viewGroup: ViewGroup) {
        if(_contentDiscoveryPanel == null) {
            _contentDiscoveryPanel = PanelView(_activity)
            _contentDiscoveryPanel?.setOnPanelViewEventListener(object: IOnPanelViewEventListener {
                override fun onPanelViewCollapsed() {
                    _logging.d("kidoz PanelView onPanelViewCollapsed")
                }

                override fun onPanelViewExpanded() {
                    _logging.d("kidoz PanelView onPanelViewExpanded")
                }

                override fun onPanelReady() {
                    _logging.d("kidoz PanelView onPanelReady")
                }
            })

            viewGroup.addView(_contentDiscoveryPanel)

            _contentDiscoveryPanel?.setPanelConfiguration(PANEL_TYPE.BOTTOM, HANDLE_POSITION.START)
        }
    }

    /**
     * The current state is compared first, so expand or collapse runs only on a change. With no
     * panel the comparison is null != isShowing, which passes, and the null-safe calls that follow
     * then do nothing.
     */
    fun ShowContentDiscoveryPanel(isShowing: Boolean) {
        if(_contentDiscoveryPanel?.getIsPanelViewExpanded() != isShowing) {
            if(isShowing) {
                _contentDiscoveryPanel?.expandPanelView()
            } else {
                _contentDiscoveryPanel?.collapsePanelView()
            }
        }
    }

    /**
     * Built once, like the panel. Auto show is turned off, which leaves visibility to
     * ShowFlexiView.
     */
    fun CreateFlexiView(viewGroup: ViewGroup) {
        if(_flexiView == null) {
            _flexiView = FlexiView(_activity)
            _flexiView?.setOnFlexiViewEventListener(object: FlexiViewListener() {
                override fun onViewReady() {
                    super.onViewReady()
                    _logging.d("kidoz FlexiView onViewReady")
                }

                override fun onViewHidden() {
                    super.onViewHidden()
                    _logging.d("kidoz FlexiView onViewHidden")
                }

                override fun onViewVisible() {
                    super.onViewVisible()
                    _logging.d("kidoz FlexiView onViewVisible")
                }
            })

            viewGroup.addView(_flexiView)

            _flexiView?.setAutoShow(false)
            _flexiView?.setFlexiViewInitialPosition(FLEXI_POSITION.TOP_END)
        }
    }

    fun ShowFlexiView(isShowing: Boolean) {
        // This uses the same guard as the panel: show or hide runs only when the wanted state
        // differs from the current one.
        if(_flexiView?.isShown() != isShowing) {
            if(isShowing) {
                _flexiView?.showFlexiView()
            } else {
                _flexiView?.hideFlexiView()
            }
        }
    }

    /**
     * Unlike the panel and the flexi view, a second call replaces _interstitial with a new object.
     * The old object keeps its listener, and that listener shows whatever _interstitial holds when
     * onReady fires.
     */
    fun CreateInterstitial() {
        _interstitial = KidozInterstitial(_activity, KidozInterstitial.AD_TYPE.INTERSTITIAL)
        _interstitial?.setOnInterstitialEventListener(object: BaseInterstitial.IOnInterstitialEventListener {
            override fun onNoOffers() {
                _logging.d("kidoz Interstitial onNoOffers")
            }

            override fun onClosed() {
                _logging.d("kidoz Interstitial onClosed")
            }

            override fun onOpened() {
                _logging.d("kidoz Interstitial onOpened")
            }

            // Showing from onReady lets the loadAd branch of ShowInterstitial end in display
            // without a second call.
            override fun onReady() {
                _logging.d("kidoz Interstitial onReady")
                _interstitial?.show()
            }

            override fun onLoadFailed() {
                _logging.e("kidoz Interstitial onLoadFailed")
            }
        })
    }

    /**
     * A loaded ad is shown at once; otherwise loadAd starts a load, and onReady shows the ad when
     * the load finishes.
     */
    fun ShowInterstitial() {
        if(_interstitial?.isLoaded() == true) {
            _interstitial?.show()
        } else {
            _interstitial?.loadAd()
        }
    }

    /**
     * This follows the interstitial pattern with the rewarded video ad type. It adds a second
     * listener for reward events.
     */
    fun CreateRewardedVideo() {
        _rewardedVideo = KidozInterstitial(_activity, KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
        _rewardedVideo?.setOnInterstitialEventListener(object: BaseInterstitial.IOnInterstitialEventListener {
            override fun onNoOffers() {
                _logging.d("kidoz RewardedVideo onNoOffers")
            }

            override fun onClosed() {
                _logging.d("kidoz RewardedVideo onClosed")
            }

            override fun onOpened() {
                _logging.d("kidoz RewardedVideo onOpened")
            }

            override fun onReady() {
                _logging.d("kidoz RewardedVideo onReady")
                _rewardedVideo?.show()
            }

            override fun onLoadFailed() {
                _logging.e("kidoz RewardedVideo onLoadFailed")
            }
        })

        // The reward callbacks are only logged; no reward is granted or passed on from here.
        _rewardedVideo?.setOnInterstitialRewardedEventListener(object: BaseInterstitial.IOnInterstitialRewardedEventListener {
            override fun onRewardReceived() {
                _logging.d("kidoz RewardedVideo onRewardReceived")
            }

            override fun onRewardedStarted() {
                _logging.d("kidoz RewardedVideo onRewardedStarted")
            }
        })
    }

    fun ShowRewardedVideo() {
        if(_rewardedVideo?.isLoaded() == true) {
            _rewardedVideo?.show()
        } else {
            _rewardedVideo?.loadAd()
        }
    }

    /**
     * The banner is obtained from the SDK rather than constructed here, and it is placed at the
     * bottom center. Its onBannerReady callback calls show, so ShowBannerView only has to start a
     * load.
     */
    fun CreateBannerView() {
        _bannerView = KidozSDK.getKidozBanner(_activity)

        _bannerView?.setBannerPosition(BANNER_POSITION.BOTTOM_CENTER)
        _bannerView?.setKidozBannerListener(object: KidozBannerListener {
            override fun onBannerViewAdded() {
                _logging.d("kidoz BannerView onBannerViewAdded")
            }

            override fun onBannerReady() {
                _logging.d("kidoz BannerView onBannerReady")
                _bannerView?.show()
            }

            override fun onBannerError(errorMsg: String) {
                _logging.d("kidoz BannerView onBannerError errorMsg:[$errorMsg]")
            }

            override fun onBannerClose() {
                _logging.d("kidoz BannerView onBannerClose")
            }
        })
    }

    /**
     * This does nothing before CreateBannerView, and each call calls load again.
     */
    fun ShowBannerView() {
        _bannerView?.load()
    }
}

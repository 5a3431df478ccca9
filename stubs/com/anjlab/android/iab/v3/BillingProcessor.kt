// Billing stand-in: the code calls members that no served version of this library has. It
// answers unpaid: nothing is bought or listed, and the store refuses every purchase.
package com.anjlab.android.iab.v3

import android.app.Activity
import android.content.Context
import android.content.Intent

open class BillingProcessor(
    context: Context,
    licenseKey: String?,
    merchantId: String?,
    private val _handler: IBillingHandler?,
) {
    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: TransactionDetails?)
        fun onPurchaseHistoryRestored()
        fun onBillingError(errorCode: Int, error: Throwable?)
        fun onBillingInitialized()
    }

    companion object {
        const val BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3

        var LoggingIsEnabled = false
        var LoggingPrefix = ""
    }

    /**
     * Reports itself initialised at once from the constructor, unlike the library, which does so
     * only after binding to the Play billing service.
     */
    init {
        _handler?.onBillingInitialized()
    }

    open fun isPurchased(productId: String): Boolean = false

    open fun isSubscribed(productId: String): Boolean = false

    open fun getPurchaseListingDetails(productId: String): SkuDetails? = null

    open fun getSubscriptionListingDetails(productId: String): SkuDetails? = null

    /**
     * Always reports error 3 and returns false without opening any purchase flow, unlike the
     * library.
     */
    open fun purchase(activity: Activity, productId: String, developerPayload: String): Boolean {
        _handler?.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null)
        return false
    }

    open fun subscribe(activity: Activity, productId: String, developerPayload: String): Boolean {
        return purchase(activity, productId, developerPayload)
    }

    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    open fun release() {
    }
}

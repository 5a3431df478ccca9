/*
 * Wraps the in-app billing library behind IInAppBillingProvider. Init sets the library's static
 * logging options and builds one BillingProcessor, and Deinit releases it. Purchase and Subscribe
 * store a single callback that fires once, with true from onProductPurchased or false from
 * onBillingError, and is then cleared. The library only gets the purchase result if the host
 * activity passes its activity results to HandleOnActivityResult.
 */
package com.calsania.rooplay.billing

import android.app.Activity
import android.content.Intent

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.calsania.rooplay.config.IConfigProvider
import com.calsania.rooplay.logging.ILoggingProvider

class BillingService(private val _config:IConfigProvider, private val _logging:ILoggingProvider, private val _activity:Activity ):IInAppBillingProvider, BillingProcessor.IBillingHandler {

    private var _billingProcessor: BillingProcessor? = null
    /**
     * Only one pending callback is kept, so starting a second purchase before the first finishes
     * replaces the first purchase's callback.
     */
    private var _callbackOnProductPurchased:((Boolean)->Unit)? = null

    override fun Init() {
        _logging.d("anjlab billing provider init")

        if ( _billingProcessor == null ) {

            // These are static fields on BillingProcessor, so they apply to every instance in the
            // process and must be set before the constructor runs.
            BillingProcessor.LoggingIsEnabled = _config.Query("logging.IsEnabled","false") == "true"
            BillingProcessor.LoggingPrefix = _config.Query("logging.Tag","[ROO]")
            // The application context is used so that the processor holds no reference to the
            // activity.
            _billingProcessor = BillingProcessor( _activity.applicationContext ,  _config.Query("inappbilling.LicenseKey","") , null, this )
        }
    }

    override fun Deinit() {
        if ( _billingProcessor != null ) {
            _billingProcessor!!.release()
            _billingProcessor = null
        }
    }

    override fun IsPurchased(sku:String):Boolean {
        return _billingProcessor!!.isPurchased(sku)
    }

    override fun IsSubscribed( sku:String ):Boolean {
        return _billingProcessor!!.isSubscribed( sku )
    }

    /**
     * If the library returns no details, the map is left exactly as the caller passed it.
     */
    override fun GetPurchaseData( sku:String, map:MutableMap<String,String>  ) {
        val details = _billingProcessor!!.getPurchaseListingDetails( sku )
        if ( details != null ) {
            PopulateData(details, map)
        }
    }

    override fun GetSubscribeData( sku:String, map:MutableMap<String,String>  ) {
        val details = _billingProcessor!!.getSubscriptionListingDetails( sku )
        if ( details != null ) {
            PopulateData(details, map)
        }
    }

    /**
     * Every field is written as a string, so isSubscription becomes "true" or "false" and prices
     * become their numeric text.
     */
    private fun PopulateData( details:SkuDetails, map:MutableMap<String,String> ) {
        map["productId"] = details.productId
        map["title"] = details.title
        map["description"] = details.description
        map["isSubscription"] = details.isSubscription.toString()
        map["currency"] = details.currency
        map["priceValue"] = details.priceValue.toString()
        map["priceLong"] = details.priceLong.toString()
        map["priceText"] = details.priceText
    }

    override fun Purchase( sku:String,meta:String, callback:(Boolean)->Unit )
    {
        _callbackOnProductPurchased = callback
        _logging.d("BillingService Purchase productId:[$sku] developerPayload:[$meta]")
        _billingProcessor!!.purchase( _activity , sku, meta )
    }

    override fun Subscribe( sku:String,meta:String,callback:(Boolean)->Unit )
    {
        _callbackOnProductPurchased = callback
        _logging.d("BillingService Subscribe productId:[$sku] developerPayload:[$meta]")
        _billingProcessor!!.subscribe( _activity, sku,  meta )
    }

    override fun onBillingInitialized() {
        _logging.d("BillingService onBillingInitialized")
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        _logging.d("BillingService onProductPurchased productId:[$productId] purchaseTime:[${details!!.GetPurchaseTime()}]")
        if ( _callbackOnProductPurchased != null ) {
            _callbackOnProductPurchased!!.invoke( true )
        }
        // Clearing the callback means a later library event cannot call it a second time.
        _callbackOnProductPurchased = null
    }

    override fun onPurchaseHistoryRestored() {
        _logging.d("BillingService onPurchaseHistoryRestored")
    }

    /**
     * Any billing error during a pending purchase or subscription reports false to its callback.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        _logging.d("BillingService onBillingError errorCode:[${errorCode}]")
        if ( _callbackOnProductPurchased != null ) {
            _callbackOnProductPurchased!!.invoke( false )
        }
        _callbackOnProductPurchased = null
    }

    fun HandleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) : Boolean
    {
        // Returns false when Init has not run, so the caller can handle the result itself.
        return _billingProcessor != null && _billingProcessor!!.handleActivityResult(requestCode, resultCode, data)
    }
}

/*
 * Contract for checking owned products and subscriptions, filling their listing details into a
 * caller's map, and starting purchases.
 */
package com.calsania.rooplay.billing

import com.calsania.rooplay.service.IServiceProvider

interface IInAppBillingProvider:IServiceProvider {
    fun IsPurchased(sku:String):Boolean
    fun IsSubscribed(sku:String):Boolean
    fun GetPurchaseData(sku:String, map:MutableMap<String,String>)
    fun GetSubscribeData(sku:String, map:MutableMap<String,String>)
    /**
     * The callback receives true on a completed purchase and false on a billing error.
     */
    fun Purchase( sku:String,meta:String,callback:(Boolean)->Unit )
    fun Subscribe( sku:String,meta:String,callback:(Boolean)->Unit )
}

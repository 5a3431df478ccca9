// Billing stand-in: a store listing, with the fields that BillingService reads.
package com.anjlab.android.iab.v3

class SkuDetails(
    val productId: String,
    val title: String,
    val description: String,
    val isSubscription: Boolean,
    val currency: String,
    val priceValue: Double,
    val priceLong: Long,
    val priceText: String,
)

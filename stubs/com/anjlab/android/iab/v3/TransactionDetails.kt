// Billing stand-in: a completed purchase, with the member that BillingService reads.
package com.anjlab.android.iab.v3

import java.util.Date

class TransactionDetails(private val _purchaseTime: Date) {
    fun GetPurchaseTime(): Date = _purchaseTime
}

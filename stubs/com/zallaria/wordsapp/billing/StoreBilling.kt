// Stand-in for the app store's billing service, which is not rebuilt here. It answers every
// purchase as unpaid; only a test's own call to setPaidForTest changes that.
package com.zallaria.wordsapp.billing

object StoreBilling {
    private var paid = false

    fun setPaidForTest(value: Boolean) {
        paid = value
    }

    /** Asks the store for the product; true when it was paid. */
    fun purchase(product: String): Boolean {
        return paid
    }
}

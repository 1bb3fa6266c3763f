/*
 * Shows the premium screen with an up button. When asked, it requests the PREMIUM_PRODUCT purchase
 * from StoreBilling and reports the outcome in the purchasestatus text. A successful purchase
 * marks the user premium both in shared preferences and in the in-memory isUserPremium flag. A
 * failed one changes neither.
 */
package com.zallaria.wordsapp.View

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zallaria.wordsapp.Model.SharedPref
import com.zallaria.wordsapp.Model.isUserPremium
import com.zallaria.wordsapp.R
import com.zallaria.wordsapp.billing.StoreBilling

/**
 * The premium screen. It asks the store; a paid answer saves "isuserpremium", the key that
 * MainActivity and MyProfile read, and any other answer leaves the user on trial.
 */
class PurchaseVoca : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_voca)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.app_premtitle)
    }

    /**
     * The View argument is not read. Only the return value of StoreBilling.purchase decides which
     * branch runs.
     */
    fun buyPremium(v: View) {
        val status = findViewById<TextView>(R.id.purchasestatus)
        if (StoreBilling.purchase(PREMIUM_PRODUCT)) {
            // The preference keeps the premium state for later launches. The global flag updates
            // the running process at once, without re-reading preferences.
            SharedPref(this).save("isuserpremium", true)
            isUserPremium = true
            status.text = getString(R.string.purchase_done)
        } else {
            // No state is written on this path, so the user can try again.
            status.text = getString(R.string.purchase_unpaid)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the up arrow closes the screen. The item still goes to super afterwards, whose
        // result is returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * This is the product id passed to the store on each purchase attempt.
         */
        const val PREMIUM_PRODUCT = "wordsapp_premium"
    }
}

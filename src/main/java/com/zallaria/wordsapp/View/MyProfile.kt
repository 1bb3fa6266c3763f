/*
 * Profile screen that shows whether the user is premium, lets them edit the stored username, and
 * opens the purchase screen. checkUser runs once from onCreate: it reads the stored premium flag
 * into the shared isUserPremium value, then picks the status text and whether the activate button
 * is shown. saveUser writes the username back under the same key that checkUser reads, then closes
 * the screen.
 */
package com.zallaria.wordsapp.View

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputEditText
import com.zallaria.wordsapp.Model.SharedPref
import com.zallaria.wordsapp.Model.isUserPremium
import com.zallaria.wordsapp.R

class MyProfile : AppCompatActivity() {
    var bookid = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("My Profile")
        checkUser()
    }

    fun checkUser() {
        var userstatus = findViewById<TextView>(R.id.userstatus)

        var prefs = SharedPref(this)
        var vocausername = prefs.getValueString("vocausername")
        // This writes the shared top-level isUserPremium, so other code that reads it sees the
        // result.
        isUserPremium = prefs.getValueBool("isuserpremium",false)
        if (!isUserPremium){
            // A username starting with "kul_" also counts as premium. This is only set in memory
            // and is not saved to prefs.
            if (vocausername.startsWith("kul_")) {
                isUserPremium = true
            }
        }
        var actbut = findViewById<AppCompatButton>(R.id.activatebut)
        if (isUserPremium) {
            actbut.visibility = View.GONE
            userstatus.text = getString(R.string.prof_premium)
        } else {
            actbut.visibility = View.VISIBLE
            userstatus.text = getString(R.string.prof_trial)
        }
        var username = findViewById<TextInputEditText>(R.id.username)
        username.setText(vocausername)
    }

    fun saveUser(v: View) {
        var prefs = SharedPref(this)
        var username = findViewById<TextInputEditText>(R.id.username)
        // The string template turns the editable text into a plain String before it is saved.
        prefs.save("vocausername", "${username.text}")
        finish()
    }

    fun activateVocaboo(v: View) {
        // The status shown here is refreshed only when onCreate runs again, not when the user
        // returns from the purchase screen.
        var activity = Intent(this, PurchaseVoca::class.java)
        startActivity(activity)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}

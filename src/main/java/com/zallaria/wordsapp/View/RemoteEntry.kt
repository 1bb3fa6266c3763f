package com.zallaria.wordsapp.View

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zallaria.wordsapp.Model.SharedPref
import com.zallaria.wordsapp.R

/**
 * Shows what a sender needs to push words into the book: its id, which VocabooFireBase reads as the
 * word's "book", and this device's push token as MainActivity saved it.
 */
class RemoteEntry : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_entry)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.remote_title)

        val bookid = intent.getIntExtra("bookid", 0)
        val bookname = intent.getStringExtra("bookname") ?: ""
        var token = SharedPref(this).getValueString("firebase_token")
        if (token.isEmpty()) {
            token = getString(R.string.remote_notoken)
        }
        findViewById<TextView>(R.id.remotetext).text = getString(R.string.remote_text, bookname)
        findViewById<TextView>(R.id.remotebookid).text = getString(R.string.remote_bookid, bookid)
        findViewById<TextView>(R.id.remotetoken).text = getString(R.string.remote_token, token)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}

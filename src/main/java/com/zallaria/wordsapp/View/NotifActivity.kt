/*
 * Handles a notification action without showing any UI. When an id extra is present, it adds one
 * to that word's correct count if a "yes" extra is present, or to its wrong count if a "no" extra
 * is present. It then clears the app's notifications and finishes.
 */
package com.zallaria.wordsapp.View

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.R

class NotifActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra("id")) {
            var db = WordsData.getInstance(this)
            var vid = intent.getIntExtra("id", 0)
            var nquery = ""
            if (intent.hasExtra("yes")) {
                nquery = "UPDATE words SET correct = correct + 1 WHERE id = $vid"
            } else if (intent.hasExtra("no")) {
                nquery = "UPDATE words SET wrong = wrong + 1 WHERE id = $vid"
            }
            db.runQuery(nquery)
        }

        var mana = NotificationManagerCompat.from(this)
        // cancelAll removes every notification this app has posted, not just the one that was
        // tapped.
        mana.cancelAll()
        finish()
        setContentView(R.layout.activity_notif)
    }
}

/*
 * Reads a book's words aloud with text-to-speech while showing each word and its example, moving
 * to the next word on a timer. onCreate reads the book extras, starts the speech engine and loads
 * a first batch. startPlay toggles playback. playVocabulary picks the current word, reloads a
 * batch when the list runs out, and waits while speech is still playing. playVoca shows and speaks
 * the word, then schedules the next playVocabulary call. Each timer callback switches back to the
 * UI thread.
 */
package com.zallaria.wordsapp.View

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.Model.getLangLocale
import com.zallaria.wordsapp.R
import java.util.Timer
import java.util.TimerTask

class ListenVoc : AppCompatActivity(), TextToSpeech.OnInitListener {


    private var tts: TextToSpeech? = null
    private var ttsOk = false
    var booklang: String = "en"
    var wordList = arrayListOf<MyWord>()
    var nowplay = false
    var selectedWord = 0
    var bookid = 0
    /**
     * Size of the pool of lowest-scoring words that each batch of 20 is drawn from.
     */
    var candidnumber = 60
    /**
     * Running count of words loaded across all batches. Once it passes 600, the activity finishes.
     */
    var totalvocice = 0;
    // The one timer that moves playback to the next word; pausing and leaving cancel it.
    var playTimer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listen_voc)

        if (intent.hasExtra("bookid")) {
            bookid = intent.getIntExtra("bookid", 0)
            booklang = "${intent.getStringExtra("booklang")}"
            var tsay = intent.getIntExtra("totalsay", 0)
            if (tsay > 150) {
                // For a book of 300 words, 300 / 2.6 = 115.38, so the pool is 115 words. A book of
                // 150 words or fewer keeps the pool at 60.
                candidnumber = (tsay / 2.6).toInt()
            }

        }
        // The engine starts up asynchronously. Its language is set later, in onInit, and only if
        // startup succeeds.
        tts = TextToSpeech(this, this)

        yeniKelimeListesi()
    }

    fun yeniKelimeListesi() {

        // The inner query keeps the candidnumber words in the book with the smallest correct minus
        // wrong score. The outer query shuffles those and takes 20.
        val wquery =
            "SELECT * FROM words WHERE id IN (SELECT id FROM words Where book = $bookid ORDER BY " + "correct - wrong ASC Limit ${candidnumber}) ORDER BY RANDOM() LIMIT 20"

        wordList = WordsData.getInstance(this).getRandomList(wquery)
        selectedWord = 0
        totalvocice += wordList.size
        // Thirty batches of 20 reach exactly 600 and keep going. The thirty-first batch passes 600
        // and ends the activity.
        if (totalvocice > 600) {
            finish()
        }
    }

    fun startPlay(v: View) {
        var play = findViewById<Button>(R.id.playbut)
        if (nowplay) {
            nowplay = false
            // A cancelled java.util.Timer rejects new schedules, so a fresh Timer is created for
            // the next play.
            playTimer.cancel()
            playTimer = Timer()
            play.text = getString(R.string.listen_play)
        } else {
            nowplay = true
            play.text = getString(R.string.listen_pause)
            playVocabulary()
        }
    }

    fun playVocabulary() {
        if (nowplay) {

            // Once the index passes the last word, a new batch is loaded, selectedWord is reset to
            // 0, and this method runs again.
            if (selectedWord > wordList.size - 1) {
                yeniKelimeListesi()
                playVocabulary()
                return
            }
            val curword = wordList[selectedWord]
            if (tts != null) {
                // While the previous word is still being spoken, check again after 2 seconds
                // without moving to the next word.
                if (tts!!.isSpeaking) {
                    playTimer.schedule(object : TimerTask() {
                        override fun run() {
                            this@ListenVoc.runOnUiThread {
                                playVocabulary()
                            }
                        }
                    }, 2000)

                } else {
                    playVoca(curword)
                }
            } else {
                playVoca(curword)
            }

        }
    }

    private fun playVoca(cword: MyWord) {

        var word = findViewById<TextView>(R.id.listenvoc)
        word.text = cword.word

        var exp = findViewById<TextView>(R.id.listenexp)
        exp.text = cword.ex

        // The delay before the next word is 2 seconds for the word alone. It is 4 seconds when an
        // example longer than 2 characters is also spoken.
        var wptime: Long = 2000
        if (tts != null) {
            // QUEUE_ADD appends to the speech queue, so the example is spoken after the word
            // rather than cutting it off.
            tts!!.speak(cword.word, TextToSpeech.QUEUE_ADD, null)
        }
        if (cword.ex.length > 2) {
            wptime = 4000L
            if (tts != null) {
                tts!!.speak(cword.ex, TextToSpeech.QUEUE_ADD, null)
            }
        }
        // The index moves forward before the timer fires, so the scheduled callback plays the
        // following word.
        selectedWord += 1
        playTimer.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, and the views it changes must be
                // updated on the UI thread.
                this@ListenVoc.runOnUiThread {
                    playVocabulary()
                }
            }
        }, wptime)
    }

    fun closeDialog(v: View) {
        nowplay = false
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // The speech language comes from the book's language code through getLangLocale.
            tts!!.language = getLangLocale(booklang)
            ttsOk = true
        } else {
            ttsOk = false
        }

    }

    override fun onDestroy() {
        nowplay = false
        // Cancelling the timer stops any pending callbacks that would otherwise touch views after
        // the activity is destroyed.
        playTimer.cancel()
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }

}

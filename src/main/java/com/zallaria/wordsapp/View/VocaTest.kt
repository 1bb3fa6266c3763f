/*
 * Runs a four-choice vocabulary quiz over the words of one book and keeps per-word right and wrong
 * tallies in the words table. soruHazirla picks a weakly known word and a question kind, fetches
 * three distractors, then fills the answer buttons through getyanlisList and prepareButtons. A tap
 * goes to checkAnswer. A wrong pick is counted by yanlisCevap; the right pick credits the
 * remaining points in sonrakiSoru and schedules the next question on the shared timer. Each
 * question rewrites dsecenek, yseceneklist, sorumetin and sorubuyuk, and the later steps read
 * them, so soruHazirla must run before any answer is checked.
 */
package com.zallaria.wordsapp.View

import android.app.AlertDialog
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.R

import java.util.Random
import java.util.Timer
import java.util.TimerTask

class VocaTest : AppCompatActivity() {

    lateinit var database : WordsData
    var sorunumara = 0
    /**
     * Points still open for the current question: reset to 6 for each question and cut by 2 for
     * each wrong pick, so three wrong picks leave none.
     */
    var sorupuan = 6
    var testScore = 0;
    var sorumetin = ""
    /**
     * True when the question shows the word itself and the answers are the longer definitions; it
     * picks the text sizes of the question and the answers.
     */
    var sorubuyuk = true
    /**
     * Holds the asked word's id, the text shown as the question (soru) and the correct answer
     * (cevap).
     */
    lateinit var dsecenek: DSecenek
    var yseceneklist = listOf<YSecenek>()
    /**
     * Running point totals for scoreHesapla: dogruSay gains the points left on each solved
     * question, and yanlisSay gains 2 for each wrong pick.
     */
    var dogruSay = 0
    var yanlisSay = 0
    var dialog: AlertDialog.Builder? = null
    /**
     * Book whose words are quizzed; it stays 0 when the starting intent has no "bookid" extra.
     */
    var bookid = 0
    // One timer and one tone generator for the screen, released when it is destroyed.
    val timer = Timer()
    var toneGenerator: ToneGenerator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voca_test)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        database = WordsData.getInstance(this)
        if (intent.hasExtra("bookid")){
            bookid = intent.getIntExtra("bookid", 0)
        }
        dialog = AlertDialog.Builder(this)
        soruHazirla()
    }

    fun checkAnswer(v: View){

        // The tapped view's tag holds its position in yseceneklist, from 0 to 3.
        val chosen = v.tag.toString().toInt()

        // Right and wrong are told apart by word id, not by the answer text.
        if(yseceneklist[chosen].id == dsecenek.id){

            v.isActivated = true
            v.isEnabled = false
            sonrakiSoru()
        }
        else {
            // A wrong button is disabled so it can't be picked twice, and the question stays open
            // until the right one is tapped.
            v.isEnabled = false
            yanlisCevap(yseceneklist[chosen].id)
            playError()

        }
    }

    fun yanlisCevap(id: Int) {
        // Both the wrongly chosen word and the asked word get a wrong mark.
        database.runQuery("Update words Set wrong = wrong + 1 Where id = $id")
        database.runQuery("Update words Set wrong = wrong + 1 Where id = ${dsecenek.id}")
        sorupuan -= 2
        yanlisSay += 2
        scoreHesapla()
    }

    fun scoreHesapla() {
        if (dogruSay == 0) {
            testScore = 0
        } else if (yanlisSay == 0 && dogruSay > 0) {
            testScore = 100
        } else {
            // Integer percentage. For example, one wrong pick and then the right one gives
            // dogruSay 4 and yanlisSay 2, so 100*4/6 = 66.
            testScore = (100 * dogruSay) / (dogruSay + yanlisSay)
        }

        val score = findViewById<TextView>(R.id.testscore)
        score.text = getString(R.string.test_score) + testScore
    }

    fun sonrakiSoru(){
        // Nothing is credited once three wrong picks have used up all 6 points.
        if (sorupuan > 0) {
            database.runQuery("Update words Set correct = correct + $sorupuan Where id = ${dsecenek.id}")
            dogruSay += sorupuan
            scoreHesapla()
        }

        val correct = findViewById<LinearLayout>(R.id.correct_hud)
        correct.visibility = View.VISIBLE
        // The HUD hides at 900 ms, and the next question is built at 800 ms. Both tasks post back
        // to the UI thread because Timer runs them on its own thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    correct.visibility = View.GONE
                }
            }
        }, 900)

        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    soruHazirla()
                }
            }
        }, 800)
    }

    fun soruHazirla() {
        sorupuan = 6
        // Counts every question prepared, retries included.
        sorunumara++
        var where = ""
        // one random word among the 20 least-known words of the book
        val dblist = database.getRandomList("SELECT * FROM words WHERE id IN (SELECT id FROM words Where book = $bookid ORDER BY correct - wrong ASC Limit 20) ORDER BY RANDOM() LIMIT 1")
        // Needs the book to hold at least one word, because the query returns at most one row.
        val word = dblist[0]
        // Weights the question kinds: 0 to 3 (four in ten) ask for the definition, 4 to 6 ask for
        // the word from its definition, 7 and 8 use synonyms, and 9 uses the example sentence.
        val tip = random(0..9)

        var bookandtype = "book = $bookid AND type = ${word.type} AND "
        // Distractors share the asked word's type only when the book has at least 6 words of that
        // type; otherwise any word of the book may be used.
        if(database.getTypeCount(word.type, bookid) < 6)
        {
            bookandtype = "book = $bookid AND "
        }

        when (tip) {
            0,1,2,3 -> {
                sorumetin = getString(R.string.test_selectdef)
                dsecenek = DSecenek(word.id, word.word, word.def)
                where = " WHERE ${bookandtype}id != ${word.id} "
                sorubuyuk = true
            }
            4,5,6 -> {
                sorumetin = getString(R.string.test_selectvoc)
                dsecenek = DSecenek(word.id, word.def, word.word)
                where = " WHERE ${bookandtype}id != ${word.id} "
                sorubuyuk = false
            }
            7 -> {
                sorumetin = getString(R.string.test_selectsyn)
                // A synonym of 2 characters or fewer counts as missing. The question then falls
                // back to a definition, and the distractor filter drops its synonym condition.
                if (word.syn.length > 2) {
                    dsecenek = DSecenek(word.id, word.word, word.syn)
                    where = " WHERE ${bookandtype}length(syn) > 2 AND id != ${word.id} "
                } else {
                    sorumetin = getString(R.string.test_selectdef)
                    dsecenek = DSecenek(word.id, word.word, word.def)
                    where = " WHERE ${bookandtype}id != ${word.id} "
                }
                sorubuyuk = true
            }
            8 -> {
                sorumetin = getString(R.string.test_selectvoc)
                if (word.syn.length > 2) {
                    dsecenek = DSecenek(word.id, word.syn, word.word)
                    where = " WHERE ${bookandtype}length(syn) > 2 AND id != ${word.id} "
                } else {
                    sorumetin = getString(R.string.test_selectvoc)
                    dsecenek = DSecenek(word.id, word.def, word.word)
                    where = " WHERE ${bookandtype}id != ${word.id} "
                }
                sorubuyuk = false
            }
            9 -> {
                sorubuyuk = false
                where = " WHERE ${bookandtype}id != ${word.id} "
                sorumetin = getString(R.string.test_selectex)
                if (word.ex.length > 2) {
                    // The word is blanked out of its example with underscores. An example that
                    // lacks the word, or is 2 characters or shorter, falls back to a definition
                    // question.
                    if (word.ex.contains(word.word)) {
                        val soru = word.ex.replace(word.word, "______")
                        dsecenek = DSecenek(word.id, soru , word.word)
                    } else {
                        sorumetin = getString(R.string.test_selectdef)
                        dsecenek = DSecenek(word.id, word.word, word.def)
                        sorubuyuk = true
                    }
                } else {
                    sorumetin = getString(R.string.test_selectdef)
                    dsecenek = DSecenek(word.id, word.word, word.def)
                    sorubuyuk = true
                }
            }
            else -> {
                where = " WHERE ${bookandtype}id != ${word.id} "
                sorumetin = getString(R.string.test_selectdef)
                dsecenek = DSecenek(word.id, word.word, word.def)
                sorubuyuk = true
            }
        }

        // Distractors are three random words from the 20 least-known words that match the filter
        // built above.
        val cevlist = database.getRandomList("SELECT * FROM words WHERE id IN (SELECT id FROM words${where}ORDER BY correct - wrong ASC Limit 20) ORDER BY RANDOM() LIMIT 3")
        // With fewer than three candidates, a new word and question kind are drawn by calling
        // itself again.
        if (cevlist.size < 3) {
            soruHazirla()
            return
        }
        yseceneklist = getyanlisList(tip, cevlist)
        val soruMetin = findViewById<TextView>(R.id.sorudef)
        soruMetin.text = sorumetin
        val soruText = findViewById<TextView>(R.id.sorutext)
        soruText.text = dsecenek.soru
        if (sorubuyuk) {
            // A question that shows the word gets the big text size.
            soruText.textSize = resources.getDimension(R.dimen.questbigtext)
        } else {
            soruText.textSize = resources.getDimension(R.dimen.questsmalltext)
        }
        prepareButtons()
    }


    fun prepareButtons()
    {
        val A = findViewById<TextView>(R.id.cevaptextA)
        val B = findViewById<TextView>(R.id.cevaptextB)
        val C = findViewById<TextView>(R.id.cevaptextC)
        val D = findViewById<TextView>(R.id.cevaptextD)
        // Expects exactly four options, which getyanlisList supplies once soruHazirla has three
        // distractors.
        A.text = yseceneklist[0].cevap
        B.text = yseceneklist[1].cevap
        C.text = yseceneklist[2].cevap
        D.text = yseceneklist[3].cevap

        A.isEnabled = true
        B.isEnabled = true
        C.isEnabled = true
        D.isEnabled = true
        A.isActivated = false
        B.isActivated = false
        C.isActivated = false
        D.isActivated = false

        var btnsize = resources.getDimension(R.dimen.answerbigtext)
        // Answers get the small size when they are definitions, that is, when the question shows
        // the word.
        if(sorubuyuk) btnsize = resources.getDimension(R.dimen.answersmalltext)
        A.textSize = btnsize
        B.textSize = btnsize
        C.textSize = btnsize
        D.textSize = btnsize
    }

    /**
     * Builds the four options: three distractors whose shown text matches the question kind, then
     * the correct answer, shuffled so its position changes.
     */
    fun getyanlisList(tip: Int, cevlist: ArrayList<MyWord>): List<YSecenek> {
        val yseceneklist = ArrayList<YSecenek>()
        for (word in cevlist) {
            val yse = YSecenek(word.id, "")
            when (tip) {
                0,1,2,3 -> {
                    yse.cevap = word.def
                }
                4,5,6 -> {
                    yse.cevap = word.word
                }
                7 -> {
                    // Synonyms only when the asked word's answer is its synonym; its fallback asks
                    // for definitions.
                    if (sorumetin == getString(R.string.test_selectsyn)) {
                        yse.cevap = word.syn
                    } else {
                        yse.cevap = word.def
                    }
                }
                8 -> {
                    yse.cevap = word.word
                }
                9 -> {
                    // Here sorubuyuk tells whether case 9 fell back to a definition question, in
                    // which case the distractors must be definitions too.
                    if (sorubuyuk) {
                        yse.cevap = word.def
                    } else {
                        yse.cevap = word.word
                    }
                }

            }
            yseceneklist.add(yse)
        }
        // The correct option carries the asked word's id, which is what checkAnswer compares
        // against.
        yseceneklist.add(YSecenek(dsecenek.id, dsecenek.cevap))
        return yseceneklist.shuffled()
    }

    fun random(intRange: IntRange): Int {
        // Inclusive on both ends: 0..9 gives nextInt(10) + 0, which is 0 to 9.
        return Random().nextInt(intRange.last + 1 - intRange.first) + intRange.first
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow closes the quiz.
        if (item.itemId== android.R.id.home){
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    fun playError(){
        // The generator is created on first use on the alarm stream at volume 60 and then reused;
        // each call plays a 60 ms tone.
        if (toneGenerator == null) toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 60)
        toneGenerator?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 60)
    }

    fun playConfirm(){
        if (toneGenerator == null) toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 60)
        toneGenerator?.startTone(ToneGenerator.TONE_CDMA_CONFIRM, 60)
    }

    override fun onDestroy() {
        // Cancelling stops pending tasks from touching views after the screen is gone.
        timer.cancel()
        toneGenerator?.release()
        super.onDestroy()
    }
}

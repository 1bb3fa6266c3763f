/*
 * Runs a matching exercise over one book's words: each round shows five words on the left and
 * their synonyms or definitions on the right, with the two columns shuffled separately. onCreate
 * reads the book id and calls soruHazirla, which queries the database for a target word and four
 * distractors. soruListele then builds both lists, and showQuestions fills and resets the views.
 * soruClicked and cevapClicked share the selection indices solButon and sagButon; once both sides
 * are chosen, the word ids are compared and dogruEslendi or yanlisEslendi locks or frees the pair,
 * writes the result to the words table and updates the score. One Timer and one ToneGenerator
 * serve the whole screen and are released in onDestroy.
 */
package com.zallaria.wordsapp.View

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.R
import com.mikhaellopez.circleview.CircleView
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import androidx.appcompat.app.AppCompatActivity

class MatchingTest : AppCompatActivity()
{
    /**
     * Set through WordsData.getInstance in onCreate; every query in the class goes through it, so
     * it must be assigned before soruHazirla runs.
     */
    lateinit var database: WordsData

    /**
     * Stays 0 when the launching intent carries no bookid extra.
     */
    var bookid = 0

    /**
     * Weighted points, not a count: each correct match adds the current sorupuan, so a full round
     * adds 5+4+3+2+1 = 15. Like yanlisSay, it is kept across rounds for the life of the activity.
     */
    var dogruSay = 0
    /**
     * Grows by 1 per wrong pairing, whatever the round's point value.
     */
    var yanlisSay = 0
    var testScore = 0

    /**
     * Points the next correct match of this round earns. soruHazirla resets it to 5, and
     * dogruCevap lowers it by one per match, so it reaches 0 after all five pairs.
     */
    var sorupuan = 5

    /**
     * Left-column entries (the words) and right-column entries (their synonyms or definitions),
     * each holding the word id and the pair's color. The lists are shuffled separately, so a pair
     * sits at different indices and is matched by id, never by position.
     */
    var sorulist : ArrayList<EsSoru> = ArrayList()
    var cevaplist : ArrayList<EsSoru> = ArrayList()

        /**
         * Index 0..4 of the selected right-column (sagButon) and left-column (solButon) row, taken
         * from the view tag; -1 means nothing is selected on that side. Both go back to -1 after
         * every comparison.
         */
        var sagButon  = -1
        var solButon = -1

    // One timer and one tone generator for the screen, released when it is destroyed.
    val timer = Timer()
    /**
     * Created lazily on the first tone and released in onDestroy.
     */
    var toneGenerator: ToneGenerator? = null

    override fun onCreate (savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_matching_test)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        database = WordsData.getInstance(this)

        // Without a bookid extra, no round is prepared and bookid stays 0.
        if (intent.hasExtra("bookid"))
        {
            bookid = intent.getIntExtra("bookid" , 0)
            soruHazirla()
        }
    }
    
    /**
     * Picks one target word and four distractors for a new round and hands all five to
     * soruListele. The View parameter is unused and defaults to null, so the method can also be
     * called directly. It calls itself again whenever a pick cannot make a full round.
     */
    fun soruHazirla(v:View? = null)
    {
        // The refresh button is shown only after all five pairs are matched (see dogruCevap), so
        // each new round hides it again.
        findViewById<Button>(R.id.refreshbut).visibility = View.GONE
        sorupuan = 5

        
        // The inner query takes the 20 words of the book with the lowest correct minus wrong, and
        // the outer one picks one of them at random, so weaker words are asked more often.
        // Example: correct 10 and wrong 12 gives -2, which ranks ahead of a word scoring 3.
        val sqlString = "SELECT * FROM words " +
                "WHERE id IN (SELECT id FROM words " +
                "WHERE book = $bookid " +
                "ORDER BY correct - wrong ASC Limit 20)" +
                " ORDER BY RANDOM() LIMIT 1"
        
        

        val sorulistesi : List<MyWord> =
            database.getRandomList(sqlString)

        // Precondition: the book has at least one word, otherwise indexing the empty result
        // throws.
        val sorukelime = sorulistesi[0]

        

        // The default distractor filter is same book and same type, excluding the target. It ends
        // in AND because the synonym branch appends another condition; the definition branch
        // overwrites it entirely.
        var queryString = "(book = $bookid AND type = ${sorukelime.type} AND id != ${sorukelime.id}) AND "
        var queryStringClause = ""

        // Number of words of the target's type in this book; it decides how closely the
        // distractors must share the target's type.
        val typeCount = database.getTypeCount(sorukelime.type,bookid)

        // With fewer than six words of that type, the type condition is dropped and distractors
        // come from the whole book.
        if(typeCount<6)
        {
            queryString = "(book = $bookid AND id != ${sorukelime.id}) AND "
        }

        
        // Kotlin ranges are inclusive, so this yields 0 through 4. Values 3 and 4 select synonym
        // mode, about 2 rounds in 5; 0 to 2 fall to the definition branch.
        var sorutip = (0..4).random()

        if(sorutip==3 || sorutip==4)
        {
            // Synonym mode needs a target synonym of at least two characters; otherwise the whole
            // pick restarts with a new random target and mode.
            if(sorukelime.syn.length<2)
            {
                soruHazirla()
                return
            }
            
            // With six or seven words of the type, the filter widens to the paired types 1/3 or
            // 0/4, and type 2 and any other type get no type condition. With eight or more, the
            // strict same-type filter from above is kept.
            if(6<=typeCount && 7>=typeCount)
            {
                queryString = when(sorukelime.type)
                {
                    3,1->{  "(book = $bookid AND (type = 1 OR type = 3) AND id != ${sorukelime.id}) AND "  }
                    4,0->{  "(book = $bookid AND (type = 4 OR type = 0) AND id != ${sorukelime.id}) AND "    }
                    2->{   "(book = $bookid AND id != ${sorukelime.id}) AND "    }
                    else -> { "(book = $bookid AND id != ${sorukelime.id}) AND "    }
                }
            }
            
            // Distractors must have synonyms longer than two characters; four are drawn at random
            // from the 20 weakest words that qualify.
            queryStringClause = "SELECT * FROM words " +
                    "WHERE id IN (SELECT id FROM words " +
                    "WHERE " + queryString + 
                    "length(syn) > 2 " +
                    "ORDER BY correct - wrong ASC Limit 20)" +
                    " ORDER BY RANDOM() LIMIT 4"
        }
        else if(sorutip==5)
        {
            if(sorukelime.ex.length<2)
            {
                soruHazirla()
                return
            }
            
            if(typeCount in 6..7)
            {
                queryString = when(sorukelime.type)
                {
                    3,1->{  "(book = $bookid AND (type = 3 OR type = 1) AND id != ${sorukelime.id}) AND "  }
                    4,0->{  "(book = $bookid AND (type = 4 OR type = 0) AND id != ${sorukelime.id}) AND "    }
                    else -> { "(book = $bookid AND id != ${sorukelime.id}) AND "    }
                }
            }
            
            queryStringClause = "SELECT * FROM words " +
                    "WHERE id IN (SELECT id FROM words " +
                    "WHERE " + queryString + 
                    "(length(ex) > 4) " +
                    "ORDER BY correct - wrong ASC Limit 10)" +
                    " ORDER BY RANDOM() LIMIT 4"
        }
        else
        {
            // Definition mode has its own thresholds. Under three words of the type, any word of
            // the book qualifies; from three to seven, the paired types 1/3 or 0/4; from eight up,
            // the same type only. Example: typeCount 5 with target type 3 draws from types 1 and
            // 3.
            if(typeCount<3)
            {
                queryString = "(book = $bookid AND id != ${sorukelime.id})"
            }
            else if(typeCount<8)
            {
                queryString = when(sorukelime.type)
                {
                    3,1->{  "(book = $bookid AND (type = 3 OR type = 1) AND id != ${sorukelime.id})"  }
                    4,0->{  "(book = $bookid AND (type = 4 OR type = 0) AND id != ${sorukelime.id})"    }
                    else -> { "(book = $bookid AND id != ${sorukelime.id})"    }
                }
            }
            else
            {
                queryString = "(book = $bookid AND type = ${sorukelime.type} AND id != ${sorukelime.id})"
            }


            // The pool is the 24 weakest words matching the filter, and four are drawn from it at
            // random. These filters end without AND because nothing is appended after them.
            queryStringClause = "SELECT * FROM words " +
                    "WHERE id IN (SELECT id FROM words " +
                    "WHERE " + queryString +
                    " ORDER BY correct - wrong ASC Limit 24)" +
                    " ORDER BY RANDOM() LIMIT 4"

        }
        

            val digerKelimeler : List<MyWord> =
                database.getRandomList(queryStringClause)

        // Fewer than four distractors cannot fill five rows, so the pick starts over; each retry
        // draws a new target and a new mode.
        if(digerKelimeler.size<4)
        {
            soruHazirla()
            return
        }

        // Holds the four distractors followed by the target; their order does not matter because
        // soruListele shuffles both columns.
        val SoruListe = ArrayList<MyWord>()

        digerKelimeler.forEach {
        
            SoruListe.add(it)
        
        }

        SoruListe.add(sorukelime)

            soruListele(sorutip,SoruListe)

    }

    fun soruListele(sorutip : Int,sorular:ArrayList<MyWord>)
    {
         sorulist  = ArrayList()
         cevaplist  = ArrayList()

        // Each word gets the color at its position, so the array must hold at least five entries.
        // A word and its answer share that color, which later marks the matched pair.
        val color = resources.getIntArray(R.array.colorEsles)
        
        var sayi = 0

        sorular.forEach {

            // The left entry shows the word itself.
            sorulist.add(EsSoru(it.id,it.word,color[sayi]))

            if(sorutip==3 || sorutip==4)
            {
                print(it.syn)

                // In synonym mode, the right entry is the synonym.
                cevaplist.add(EsSoru(it.id,it.syn,color[sayi]))
            }
            else if (sorutip==5)
            {
                if(it.ex.contains(it.word))
                {
                    val boslukluOrnek =
                        it.ex.replace(it.word,"______")
                    cevaplist.add(EsSoru(it.id,boslukluOrnek,color[sayi]))
                }
                else
                {
                    cevaplist.add(EsSoru(it.id,it.def,color[sayi]))

                }
                
            }
            else
            {
                // Otherwise the right entry is the definition.
                cevaplist.add(EsSoru(it.id,it.def,color[sayi]))

            }

            sayi++

        }

        // Shuffled independently, so the answer to left row A usually sits on another right row;
        // pairing relies on the shared id.
        Collections.shuffle(sorulist)
        Collections.shuffle(cevaplist)

        showQuestions()
    }

    /**
     * Fills the five rows on each side from the lists, so both must hold at least five entries.
     * Each circle gets its pair color but stays hidden until the pair is matched. Every row is
     * reset to not activated and enabled, undoing the state left by the previous round.
     */
    fun showQuestions()
    {
        //soru cevap text sayise kadar
        findViewById<TextView>(R.id.essoruA).text = sorulist[0].cevap
        findViewById<TextView>(R.id.essoruB).text = sorulist[1].cevap
        findViewById<TextView>(R.id.essoruC).text = sorulist[2].cevap
        findViewById<TextView>(R.id.essoruD).text = sorulist[3].cevap
        findViewById<TextView>(R.id.essoruE).text = sorulist[4].cevap

        findViewById<TextView>(R.id.escevapA).text = cevaplist[0].cevap
        findViewById<TextView>(R.id.escevapB).text = cevaplist[1].cevap
        findViewById<TextView>(R.id.escevapC).text = cevaplist[2].cevap
        findViewById<TextView>(R.id.escevapD).text = cevaplist[3].cevap
        findViewById<TextView>(R.id.escevapE).text = cevaplist[4].cevap

        findViewById<CircleView>(R.id.soruRenkA).setCircleColor(sorulist[0].color)
        findViewById<CircleView>(R.id.soruRenkB).setCircleColor(sorulist[1].color)
        findViewById<CircleView>(R.id.soruRenkC).setCircleColor(sorulist[2].color)
        findViewById<CircleView>(R.id.soruRenkD).setCircleColor(sorulist[3].color)
        findViewById<CircleView>(R.id.soruRenkE).setCircleColor(sorulist[4].color)

        findViewById<CircleView>(R.id.cevRenkA).setCircleColor(cevaplist[0].color)
        findViewById<CircleView>(R.id.cevRenkB).setCircleColor(cevaplist[1].color)
        findViewById<CircleView>(R.id.cevRenkC).setCircleColor(cevaplist[2].color)
        findViewById<CircleView>(R.id.cevRenkD).setCircleColor(cevaplist[3].color)
        findViewById<CircleView>(R.id.cevRenkE).setCircleColor(cevaplist[4].color)

        findViewById<CircleView>(R.id.soruRenkA).setShadowColor(sorulist[0].color)
        findViewById<CircleView>(R.id.soruRenkB).setShadowColor(sorulist[1].color)
        findViewById<CircleView>(R.id.soruRenkC).setShadowColor(sorulist[2].color)
        findViewById<CircleView>(R.id.soruRenkD).setShadowColor(sorulist[3].color)
        findViewById<CircleView>(R.id.soruRenkE).setShadowColor(sorulist[4].color)

        findViewById<CircleView>(R.id.cevRenkA).setShadowColor(cevaplist[0].color)
        findViewById<CircleView>(R.id.cevRenkB).setShadowColor(cevaplist[1].color)
        findViewById<CircleView>(R.id.cevRenkC).setShadowColor(cevaplist[2].color)
        findViewById<CircleView>(R.id.cevRenkD).setShadowColor(cevaplist[3].color)
        findViewById<CircleView>(R.id.cevRenkE).setShadowColor(cevaplist[4].color)

        findViewById<CircleView>(R.id.soruRenkA).visibility = View.GONE
        findViewById<CircleView>(R.id.soruRenkB).visibility = View.GONE
        findViewById<CircleView>(R.id.soruRenkC).visibility = View.GONE
        findViewById<CircleView>(R.id.soruRenkD).visibility = View.GONE
        findViewById<CircleView>(R.id.soruRenkE).visibility = View.GONE

        findViewById<CircleView>(R.id.cevRenkA).visibility = View.GONE
        findViewById<CircleView>(R.id.cevRenkB).visibility = View.GONE
        findViewById<CircleView>(R.id.cevRenkC).visibility = View.GONE
        findViewById<CircleView>(R.id.cevRenkD).visibility = View.GONE
        findViewById<CircleView>(R.id.cevRenkE).visibility = View.GONE

        findViewById<FrameLayout>(R.id.cevapLayA).isActivated = false
        findViewById<FrameLayout>(R.id.cevapLayA).isEnabled = true
        findViewById<FrameLayout>(R.id.cevapLayB).isActivated = false
        findViewById<FrameLayout>(R.id.cevapLayB).isEnabled = true
        findViewById<FrameLayout>(R.id.cevapLayC).isActivated = false
        findViewById<FrameLayout>(R.id.cevapLayC).isEnabled = true
        findViewById<FrameLayout>(R.id.cevapLayD).isActivated = false
        findViewById<FrameLayout>(R.id.cevapLayD).isEnabled = true
        findViewById<FrameLayout>(R.id.cevapLayE).isActivated = false
        findViewById<FrameLayout>(R.id.cevapLayE).isEnabled = true

        findViewById<FrameLayout>(R.id.soruLayA).isActivated = false
        findViewById<FrameLayout>(R.id.soruLayA).isEnabled = true
        findViewById<FrameLayout>(R.id.soruLayB).isActivated = false
        findViewById<FrameLayout>(R.id.soruLayB).isEnabled = true
        findViewById<FrameLayout>(R.id.soruLayC).isActivated = false
        findViewById<FrameLayout>(R.id.soruLayC).isEnabled = true
        findViewById<FrameLayout>(R.id.soruLayD).isActivated = false
        findViewById<FrameLayout>(R.id.soruLayD).isEnabled = true
        findViewById<FrameLayout>(R.id.soruLayE).isActivated = false
        findViewById<FrameLayout>(R.id.soruLayE).isEnabled = true

    }

    
    /**
     * Handles a tap on a left row, whose tag holds its index 0..4. A previously selected left row
     * loses its highlight, so only one is highlighted at a time. Example: with B (1) selected,
     * tapping D (tag 3) clears B and sets solButon to 3. If a right row is already chosen, the
     * pair is checked at once.
     */
    fun soruClicked(v:View)
    {
        //tagtan ogrenecegiz buton a,b,c mi ?

        val button = Integer.parseInt(v.tag.toString())

        if (solButon>-1)
        {
            when (solButon) {
                0 -> {findViewById<FrameLayout>(R.id.soruLayA).isActivated = false}
                1 -> {findViewById<FrameLayout>(R.id.soruLayB).isActivated = false}
                2 -> {findViewById<FrameLayout>(R.id.soruLayC).isActivated = false}
                3 -> {findViewById<FrameLayout>(R.id.soruLayD).isActivated = false}
                4 -> {findViewById<FrameLayout>(R.id.soruLayE).isActivated = false}
            }
            v.isActivated = true

            solButon = button
        }
        else {
            v.isActivated = true
            solButon = button
        }
        //if txt dolu ise onu cek ve kontrol et
        if(sagButon>-1)
        {
            // The check compares word ids, because the separate shuffles put a pair at different
            // indices.
            if (sorulist.get(solButon).id==cevaplist.get(sagButon).id) {
                Log.i("eslestirme","dogru")
                dogruEslendi()
                //bu esle icin false yapalim yani locked yapalim ki tekrar tiklanmasin
            } else {
                yanlisEslendi()
            }
        }


    }

    /**
     * Mirrors soruClicked for the right column, using sagButon and the cevapLay rows; the pair is
     * checked only when a left row is already selected.
     */
    fun cevapClicked(v:View)
    {
        //tagtan ogrenecegiz buton a,b,c mi ?

        val button = Integer.parseInt(v.tag.toString())

        if (sagButon>-1)
        {
            when (sagButon) {
                0 -> {findViewById<FrameLayout>(R.id.cevapLayA).isActivated = false}
                1 -> {findViewById<FrameLayout>(R.id.cevapLayB).isActivated = false}
                2 -> {findViewById<FrameLayout>(R.id.cevapLayC).isActivated = false}
                3 -> {findViewById<FrameLayout>(R.id.cevapLayD).isActivated = false}
                4 -> {findViewById<FrameLayout>(R.id.cevapLayE).isActivated = false}
            }
            v.isActivated = true

            sagButon = button
        }
        else {
            v.isActivated = true
            sagButon = button
        }

        //if txt dolu ise onu cek ve kontrol et
        if(solButon>-1)
        {
            if (sorulist.get(solButon).id==cevaplist.get(sagButon).id) {
                Log.i("eslestirme","dogru")
                dogruEslendi()
                //bu esle icin false yapalim yani locked yapalim ki tekrar tiklanmasin
            } else {
                yanlisEslendi()
            }
        }


    }

    /**
     * Locks a correct pair: both rows are disabled so they cannot be picked again, and their
     * circles appear in the pair's shared color.
     */
    fun dogruEslendi()
    {
        //soru kapatilir
        when (solButon) {
            0 ->
            {
                findViewById<FrameLayout>(R.id.soruLayA).isEnabled = false
                findViewById<CircleView>(R.id.soruRenkA).visibility = View.VISIBLE
            }
            1 ->
            {
                findViewById<FrameLayout>(R.id.soruLayB).isEnabled = false
                findViewById<CircleView>(R.id.soruRenkB).visibility = View.VISIBLE
            }
            2 ->
            {
                findViewById<FrameLayout>(R.id.soruLayC).isEnabled = false
                findViewById<CircleView>(R.id.soruRenkC).visibility = View.VISIBLE
            }
            3 ->
            {
                findViewById<FrameLayout>(R.id.soruLayD).isEnabled = false
                findViewById<CircleView>(R.id.soruRenkD).visibility = View.VISIBLE
            }
            4 ->
            {
                findViewById<FrameLayout>(R.id.soruLayE).isEnabled = false
                findViewById<CircleView>(R.id.soruRenkE).visibility = View.VISIBLE
            }
        }

        //ayni cevap kapatilir
        when (sagButon) {
            0 ->
            {
                findViewById<FrameLayout>(R.id.cevapLayA).isEnabled = false
                findViewById<CircleView>(R.id.cevRenkA).visibility = View.VISIBLE
            }
            1 ->
            {
                findViewById<FrameLayout>(R.id.cevapLayB).isEnabled = false
                findViewById<CircleView>(R.id.cevRenkB).visibility = View.VISIBLE
            }
            2 ->
            {
                findViewById<FrameLayout>(R.id.cevapLayC).isEnabled = false
                findViewById<CircleView>(R.id.cevRenkC).visibility = View.VISIBLE
            }
            3 ->
            {
                findViewById<FrameLayout>(R.id.cevapLayD).isEnabled = false
                findViewById<CircleView>(R.id.cevRenkD).visibility = View.VISIBLE
            }
            4 ->
            {
                findViewById<FrameLayout>(R.id.cevapLayE).isEnabled = false
                findViewById<CircleView>(R.id.cevRenkE).visibility = View.VISIBLE
            }
        }

        // Scoring uses the left entry's id, which equals the right one here. The selections may be
        // cleared only after this call, because it reads solButon.
        dogruCevap(sorulist.get(solButon).id)

        //sol buton sag butonu sifirla
        solButon = -1
        sagButon = -1

    }

    /**
     * After a wrong pairing, both rows lose their highlight and are enabled again, so the user can
     * try another combination.
     */
    fun yanlisEslendi()
    {
        Log.i("eslestirmeyanlis", "solbuton$solButon")
        Log.i("eslestirmeyanlis", "solbuton$sagButon")

        when (solButon) {
            0 -> {findViewById<FrameLayout>(R.id.soruLayA).isActivated = false
                findViewById<FrameLayout>(R.id.soruLayA).isEnabled = true}
            1 -> {findViewById<FrameLayout>(R.id.soruLayB).isActivated = false
                findViewById<FrameLayout>(R.id.soruLayB).isEnabled = true}
            2 -> {findViewById<FrameLayout>(R.id.soruLayC).isActivated = false
                findViewById<FrameLayout>(R.id.soruLayC).isEnabled = true}
            3 -> {findViewById<FrameLayout>(R.id.soruLayD).isActivated = false
                findViewById<FrameLayout>(R.id.soruLayD).isEnabled = true}
            4 -> {findViewById<FrameLayout>(R.id.soruLayE).isActivated = false
                findViewById<FrameLayout>(R.id.soruLayE).isEnabled = true}
        }
        when (sagButon) {
            0 -> {findViewById<FrameLayout>(R.id.cevapLayA).isActivated = false
                findViewById<FrameLayout>(R.id.cevapLayA).isEnabled = true}
            1 -> {findViewById<FrameLayout>(R.id.cevapLayB).isActivated = false
                findViewById<FrameLayout>(R.id.cevapLayB).isEnabled = true}
            2 -> {findViewById<FrameLayout>(R.id.cevapLayC).isActivated = false
                findViewById<FrameLayout>(R.id.cevapLayC).isEnabled = true}
            3 -> {findViewById<FrameLayout>(R.id.cevapLayD).isActivated = false
                findViewById<FrameLayout>(R.id.cevapLayD).isEnabled = true}
            4 -> {findViewById<FrameLayout>(R.id.cevapLayE).isActivated = false
                findViewById<FrameLayout>(R.id.cevapLayE).isEnabled = true}
        }

        // The wrong count is charged to the left word's id, not the right one.
        yanlisCevap(sorulist.get(solButon).id)

        //sol buton sag butonu sifirla
        solButon = -1
        sagButon = -1

        // The error tone plays after the selection state is cleared.
        playError()
    }
    /**
     * Plays a 60 ms tone on the alarm stream at volume 60 of 100, creating the shared generator on
     * first use.
     */
    fun playError() {
        if (toneGenerator == null) toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 60)
        toneGenerator?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 60)
    }
    fun playConfirm() {
        if (toneGenerator == null) toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 60)
        toneGenerator?.startTone(ToneGenerator.TONE_SUP_CONFIRM, 90)
    }

    /**
     * Records a correct match by adding the current sorupuan to the word's correct column, so the
     * first match of a round is worth 5 and the fifth is worth 1. Because soruHazirla ranks by
     * correct minus wrong, words with more points are asked less often.
     */
    fun dogruCevap(kelimeid: Int)
    {
        val queryString = "Update words " +
                "Set correct = correct + $sorupuan " +
                "Where id = $kelimeid"
        database.runQuery(queryString)
        dogruSay+= sorupuan

            // Wrong answers do not lower sorupuan, so it reaches 0 and the refresh button appears
            // exactly at the fifth correct match of a round, whatever mistakes came before.
            sorupuan--

            scoreHesapla()
            Log.i("eslestirmepuan",sorupuan.toString())

            if(sorupuan==0)
                findViewById<Button>(R.id.refreshbut).visibility = View.VISIBLE
        
        val correctImage = findViewById<ImageView>(R.id.correctanswer)
        correctImage.visibility = View.VISIBLE

        // A TimerTask runs on the Timer's background thread, so the hide after 600 ms is posted to
        // the UI thread. Each match schedules its own hide on the shared timer.
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    correctImage.visibility = View.GONE

                }
            }
        }, 600)
    }

    /**
     * Adds 1 to the word's wrong column, which moves it up in the weakest-first ranking
     * soruHazirla uses, and counts one wrong answer for the score; sorupuan is left unchanged.
     */
    fun yanlisCevap(kelimeid: Int)
    {
        val queryString = "Update words " +
                "Set wrong = wrong + 1 " +
                "Where id = $kelimeid"
        database.runQuery(queryString)
        yanlisSay+= 1

        
            scoreHesapla()

        val wrongImage = findViewById<ImageView>(R.id.wronganswer)
        wrongImage.visibility = View.VISIBLE

        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    wrongImage.visibility = View.GONE

                }
            }
        }, 600)

    }
    /**
     * Computes weighted points as a share of points plus wrong answers, truncated by integer
     * division. Example: 14 points and 3 wrong give 1400 / 17 = 82. The first branch avoids
     * dividing by zero before any answer; the second gives the same 100 the formula would.
     */
    fun scoreHesapla()
    {
        if (dogruSay == 0) {
            testScore = 0
        } else if (yanlisSay == 0 && dogruSay > 0) {
            testScore = 100
        } else {
            testScore = dogruSay * 100 / (dogruSay + yanlisSay)
        }
        // The percent sign comes before the number, for example Score: %82.
        findViewById<TextView>(R.id.testscore).text = "Score: %$testScore"

    }

    /**
     * The up arrow closes the screen, and the event is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stops pending hide tasks and frees the tone generator before the activity goes away. A
     * cancelled Timer cannot schedule again, so no answer handling may run after this point.
     */
    override fun onDestroy() {
        timer.cancel()
        toneGenerator?.release()
        super.onDestroy()
    }
}

/*
 * Runs a flashcard review screen for one book. On creation it reads the book id, language and word
 * total from the launching intent, loads ten random words from the book's least-known candidates,
 * and shows them in a swipeable card stack. The card listener keeps the top card's index in
 * currentPos, and the button handlers use it to pick the word to score or speak. The known and
 * unknown buttons swipe the top card up or down and add one to that word's correct or wrong count.
 * When the last card leaves, a refresh button appears and loads a new batch.
 */
package com.zallaria.wordsapp.View

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator

import com.zallaria.wordsapp.Adapter.SlideCardAdapter
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.Model.getLangLocale
import com.zallaria.wordsapp.R
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.Duration
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting
import com.yuyakaido.android.cardstackview.SwipeableMethod

import java.util.ArrayList
import java.util.Random

import kotlin.ranges.IntRange

class SlidingCard : AppCompatActivity(), TextToSpeech.OnInitListener {

    lateinit var cardManager: CardStackLayoutManager
    lateinit var database:WordsData
    lateinit var slideCardView:CardStackView

    lateinit var cardAdapter: SlideCardAdapter

    private var tts: TextToSpeech? = null
    private var ttsOk = false

    /**
     * Index into wordList of the card most recently reported by onCardAppeared; every button
     * handler reads the word at this index.
     */
    var currentPos = 0
    var bookid = 0

    var wordList = ArrayList<MyWord>()
    /**
     * Size of the least-known pool the ten cards are drawn from; it stays 40 unless the book has
     * more than 120 words.
     */
    var candidnumber = 40

    var booklang = "en"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sliding_cards)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        database = WordsData.getInstance(this)
        slideCardView = findViewById(R.id.sliding_card)
        if(intent.hasExtra("bookid")) {
            booklang = intent.getStringExtra("booklang").toString()
            bookid = intent.getIntExtra("bookid",0)
            val toplam = intent.getIntExtra("totalsay",0)
            // Larger books draw from a wider pool of candidate words
            if(toplam > 120){
                // For example, 280 words gives 280 / 2.8 = 100 candidates, and 121 words gives 43
                // after truncation.
                candidnumber = (toplam/2.8).toInt()
            }
        }

        cardManager = CardStackLayoutManager(this, object : CardStackListener {
            override fun onCardDragging(direction: Direction, ratio: Float) {
            }
            override fun onCardSwiped(direction: Direction) {
            }
            override fun onCardRewound() {
            }

            override fun onCardCanceled() {
            }
            override fun onCardAppeared(view: View, position: Int) {
               currentPos = position
            }
            override fun onCardDisappeared(view: View, position: Int) {
                // Matches only when the final card of the batch leaves, so an empty list, whose
                // last index is -1, never shows the button.
                if(position == wordList.size-1){
                    val refreshbut: Button = findViewById(R.id.refreshbut)
                    refreshbut.visibility = View.VISIBLE
                }
            }
        })
        cardManager.setStackFrom(StackFrom.Top)
        cardManager.setVisibleCount(3)
        cardManager.setTranslationInterval(8.0f)
        cardManager.setScaleInterval(0.95f)
        cardManager.setSwipeThreshold(0.3f)
        cardManager.setMaxDegree(20.0f)
        cardManager.setDirections(Direction.FREEDOM)
        cardManager.setCanScrollHorizontal(true)
        cardManager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
        cardManager.setOverlayInterpolator(LinearInterpolator())
        // dataWordList also assigns wordList, so the adapter and currentPos index the same list;
        // it must run after bookid and candidnumber are set.
        cardAdapter = SlideCardAdapter(dataWordList(),this@SlidingCard)

        slideCardView.layoutManager = cardManager
        slideCardView.adapter = cardAdapter
        slideCardView.itemAnimator = DefaultItemAnimator()

        tts = TextToSpeech(this, this)
    }

    fun knownSwipe(v: View){
        val swipe = SwipeAnimationSetting.Builder()
                .setDirection(Direction.Top)
                .setDuration(Duration.Slow.duration)
                .setInterpolator(AccelerateInterpolator())
                .build()
        // The swipe setting is stored on the layout manager, so each button sets its direction
        // before swipe() animates the top card.
        cardManager.setSwipeAnimationSetting(swipe)
        slideCardView.swipe()
        wordFamiliar(true)
    }
    fun wordFamiliar(know: Boolean){
        var column = "correct"
        if(!know){
            column = "wrong"
        }
        // column can only be correct or wrong, and the statement adds one to it for the word at
        // currentPos.
        val sql = "UPDATE words SET " + column + " = " + column +" + 1 WHERE id = " + wordList[currentPos].id
        Log.i("familiarword", sql)
        database.runQuery(sql)
    }

    fun unknownSwipe(v: View){
        val swipe = SwipeAnimationSetting.Builder()
                .setDirection(Direction.Bottom)
                .setDuration(Duration.Slow.duration)
                .setInterpolator(AccelerateInterpolator())
                .build()
        cardManager.setSwipeAnimationSetting(swipe)
        slideCardView.swipe()
        wordFamiliar(false)
    }
    fun skipVocabulary(v: View){
        val swipe = SwipeAnimationSetting.Builder()
                .setDirection(Direction.Right)
                .setDuration(Duration.Slow.duration)
                .setInterpolator(AccelerateInterpolator())
                .build()
        cardManager.setSwipeAnimationSetting(swipe)
        slideCardView.swipe()
    }
    fun cardRefresh(v:View){
        val refreshbut: Button = findViewById(R.id.refreshbut)
        refreshbut.visibility = View.GONE
        // 10 random words out of the least known candidates of the book
        val sql = "SELECT * FROM words WHERE id IN (SELECT id FROM words Where book = $bookid ORDER BY correct - wrong ASC Limit $candidnumber) ORDER BY RANDOM() LIMIT 10"
        wordList = database.getRandomList(sql)
        // The adapter gets the same list object, so its positions stay in step with currentPos.
        cardAdapter.wordList = wordList
        cardAdapter.notifyDataSetChanged()
    }
    fun dataWordList(): ArrayList<MyWord> {
        // 10 random words out of the least known candidates of the book
        val sql = "SELECT * FROM words WHERE id IN (SELECT id FROM words Where book = $bookid ORDER BY correct - wrong ASC Limit $candidnumber) ORDER BY RANDOM() LIMIT 10"
        wordList = database.getRandomList(sql)
        return wordList
    }

    private fun speakOut(oku: String) {
        // QUEUE_ADD appends to the speech queue, so repeated taps play in turn rather than cutting
        // each other off.
        tts?.speak(oku, TextToSpeech.QUEUE_ADD, null)
    }

    fun playVocabulary(v: View){
        speakOut(wordList[currentPos].word)
        // Fades the tapped view to 10% opacity over 200 ms, then back to full over 1500 ms, as tap
        // feedback.
        v.animate().alpha(0.1f).setDuration(200).withEndAction { v.animate().alpha(1f).duration = 1500 }
    }
    fun playExample(v: View){
        speakOut(wordList[currentPos].ex)
        v.animate().alpha(0.1f).setDuration(200).withEndAction { v.animate().alpha(1f).duration = 1500 }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // The language is set only after the engine reports success; ttsOk records the outcome
            // either way.
            setLangLocale()
            ttsOk = true
        } else {
            ttsOk = false
        }
    }
    fun setLangLocale(){
        tts!!.language = getLangLocale(booklang)
    }

    override fun onDestroy() {
        // Stops any speech in progress, then releases the engine, before the activity is torn
        // down.
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the up arrow enabled in onCreate by closing the screen.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns a value from start to endInclusive, inclusive. For 3..7, nextInt(5) yields 0 to 4,
     * and adding 3 gives 3 to 7.
     */
    fun IntRange.random() = Random().nextInt(endInclusive + 1 - start) + start
}

/*
 * A spelling drill for one book: it reads the book id and language from the intent, then loads a
 * round of words that are weak and chosen at random, shows each word's definition with its letters
 * hidden as underscores, and checks the typed text on every edit. A wrong prefix locks the field
 * at its current length, beeps and counts one miss. A full, case-insensitive match adds the misses
 * to the word's wrong column and the word's length to its correct column, then moves on. After the
 * last word a fresh round is loaded. Text-to-speech reads the current word aloud in the book's
 * language.
 */
package com.zallaria.wordsapp.View

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.Model.getLangLocale
import com.zallaria.wordsapp.R

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class VocaWrite : AppCompatActivity(),TextToSpeech.OnInitListener {
    var bookid = 0
    var selectedWord = 0 //kelimelerden hangisinin seçili olduğu
    lateinit var vocEditText : EditText
    lateinit var vocHintText : TextView
    lateinit var database : WordsData
    private var tts: TextToSpeech? = null
    private var ttsOk = false
    var booklang = "en"
    var wordList : ArrayList<MyWord> = ArrayList()
    /**
     * Misses for the current word only; nextQuestion resets it to zero after they are saved.
     */
    var kacharfhata = 0
    // One timer and one tone generator for the screen, released when it is destroyed.
    val timer = Timer()
    var toneGenerator: ToneGenerator? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voca_write)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        database = WordsData.getInstance(this)
        vocHintText = findViewById(R.id.vochint)
        vocEditText = findViewById(R.id.vocedit)
        //kelimelerdeki önizleme kısmını kapat:
        vocEditText.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        vocEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(writtenInput: Editable?) {
                if (writtenInput != null) {
                    checkWrittenText(writtenInput.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        if (intent.hasExtra("bookid")){
            booklang = intent.getStringExtra("booklang").toString()
            bookid = intent.getIntExtra("bookid",0)
            yeniKelimeListesi()
        }

        tts = TextToSpeech(this,this)
    }
    /**
     * Runs after every edit and expects wordList to hold an entry at selectedWord. The hint is
     * redrawn before the check, so the typed length is always within the word's length, as the
     * filters below keep it.
     */
    fun checkWrittenText(writtenInput: String) {
        val writtenLength = writtenInput.length//edittextin uzunluğu
        val currentword = wordList[selectedWord].word//kelimelerden seçili olan kelime
        val selWordId = wordList[selectedWord].id//seçili kelimenin ID si
        vocHintText.text = showHint(wordList[selectedWord].word,writtenInput.length)
        if (!currentword.lowercase(Locale.getDefault()).startsWith(writtenInput.lowercase(Locale.getDefault()))){
            // Capping the length at what is already typed blocks more characters until the user
            // deletes back to a matching prefix; for the word "cat", typing "cx" sets the cap to
            // 2.
            vocEditText.filters = arrayOf(InputFilter.LengthFilter(writtenLength))
            playError()
            kacharfhata++
        }else{
            // With a correct prefix the cap goes back to the full word length, so nothing can be
            // typed past the end of the word.
            vocEditText.filters = arrayOf(InputFilter.LengthFilter(currentword.length))
            if (currentword.lowercase(Locale.getDefault()) == writtenInput.lowercase(Locale.getDefault())){
                // The score is the word's length: finishing "house" adds 5 to correct.
                val score = currentword.length
                addToScore("UPDATE words SET wrong = wrong + "+ kacharfhata +" WHERE id = $selWordId")
                addToScore("UPDATE words SET correct = correct + $score WHERE id = $selWordId")
                // showQuestion clears the field, which runs checkWrittenText again with an empty
                // string; an empty string is a prefix of any word, so that call only redraws the
                // hint and resets the cap.
                nextQuestion()

            }
        }
    }
    fun addToScore(query : String){
        database.runQuery(query)
    }
    fun nextQuestion() {
        kacharfhata = 0
        // On the last index the round ends and a new list replaces the old one instead of moving
        // past its end.
        if (selectedWord == wordList.size -1){
            yeniKelimeListesi()
        }else{
            selectedWord++
            showQuestion()
        }
    }
    fun yeniKelimeListesi(){
        // The subquery takes the 30 words in the book with the lowest correct minus wrong; the
        // outer query picks 10 of those at random, or fewer if the book has fewer words.
        val mySQL = "SELECT * FROM words WHERE id IN (SELECT id FROM words Where book = $bookid ORDER BY correct - wrong ASC Limit 30) ORDER BY RANDOM() LIMIT 10"
        wordList = database.getRandomList(mySQL)
        selectedWord = 0
        showQuestion()
    }
    fun showQuestion() {
        val currentWordOBJ = wordList[selectedWord]
        val vocAnlamText : TextView = findViewById(R.id.vocdef)
        vocEditText.setText("")
        vocHintText.text = showHint(currentWordOBJ.word,0)//kelime alt çizgilerle gösteriliyor
        vocAnlamText.text = currentWordOBJ.def

    }
    /**
     * Shows the first kacharf letters and hides the rest: a space becomes two spaces, an
     * apostrophe stays, and any other character becomes " _". For "it's" with 1 letter typed the
     * result is "i _' _".
     */
    private fun showHint(kelime : String , kacharf : Int) : String{//kelimenin uzunluğunu alıyor ve kelimenin tümü yerine alt çizgi olarak gösteriyor
        val kulunluk = kelime.length
        var hint = kelime.substring(0,kacharf)
        var blanks = ""
        var charf : Char
        for (i in kacharf until kulunluk){
             charf = kelime[i]
            blanks += if (charf.toString() == " "){
                "  "
            }else if (charf.toString() == "'"){
                "'"
            } else if (charf.toString() != " "){
                " _"
            }else{
                ""
            }
        }
        hint += blanks
        return hint
    }
    private fun speakOut(oku: String) {
        // QUEUE_ADD places this word after any speech that is still playing instead of cutting it
        // off.
        tts?.speak(oku, TextToSpeech.QUEUE_ADD, null)
    }
    fun playVocabulary(v : View){
        speakOut(wordList[selectedWord].word)
        v.animate().alpha(0.1f).setDuration(100)
        v.animate().translationXBy(-2f).setDuration(100)
        // The TimerTask runs on the timer's own thread, so restoring the view after 100 ms has to
        // go through runOnUiThread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    v.animate().translationXBy(2f).setDuration(100)
                    v.animate().alpha(1.0f).setDuration(10)
                }
            }
        }, 100)
    }
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS){
            // Only reached after a successful init, so the tts!! in setLangLocale has an engine to
            // work on.
            setLangLocale()//Seçilen kitaba göre tts dili ayarlanıyor
            ttsOk = true
        }else{
            ttsOk = false
        }
    }

    override fun onDestroy() {
        timer.cancel()
        toneGenerator?.release()
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }

    fun setLangLocale() {
        tts!!.language = getLangLocale(booklang)
    }
    fun playError(){
        // The generator is made on the first error and then reused: it plays on the alarm stream
        // at volume 60 of 100, with a 100 ms tone each time.
        if (toneGenerator == null) toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 60)
        toneGenerator?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish() // Geri butonuna basıldığında aktiviteyi kapat
            }
        }
        return super.onOptionsItemSelected(item)
    }

}

/*
 * Shows the words of one book in a two-column staggered grid loaded from WordsData, and launches
 * the add, edit, delete, search and practice screens from it. onCreate reads the book from the
 * intent and wires a long-press pop-up and a scroll listener that slides the bottom menu and the
 * practice panel. It then loads the list and starts text-to-speech. getWordList is the single
 * reload path: it runs at start, on search submit or collapse, and when any screen started with
 * ADD_WORD returns RESULT_OK. numberofwords drives the premium limit and the minimum word count of
 * each practice mode.
 */
package com.zallaria.wordsapp.View

import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zallaria.wordsapp.Adapter.WordsAdapter
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.Model.RecyclerTouchListener
import com.zallaria.wordsapp.Model.getLangLocale
import com.zallaria.wordsapp.Model.isUserPremium
import com.zallaria.wordsapp.R
import java.lang.reflect.Field

class WordList : AppCompatActivity(), TextToSpeech.OnInitListener  {
    var wordList: ArrayList<MyWord> = ArrayList()
    lateinit var database: WordsData
    private var wordAdapter: WordsAdapter? = null
    private var recyclerView: RecyclerView? = null
    lateinit var menuparams: ViewGroup.LayoutParams
    /**
     * Request code shared by the add/edit screens and by most practice screens, so a RESULT_OK
     * from any of them triggers a full reload in onActivityResult.
     */
    val ADD_WORD: Int = 33
    /**
     * Stays 0 when the intent carries no "bookid" extra, and every database query and child intent
     * then uses 0.
     */
    var bookid: Int = 0
    var bookname: String = ""
    var booklang: String = "en"
    /**
     * Tracks whether the practice panel is slid in, so showPracticeMenu can toggle it and
     * scrolling can close it.
     */
    var practicevisible: Boolean = false
    /**
     * Tracks the bottom menu's slide state so each scroll direction starts its animation only
     * once, not on every scroll event.
     */
    var bottomvisible: Boolean = true

    var numberofwords: Int = 0

    private var tts: TextToSpeech? = null
    private var ttsOk: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_list)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val menulay = findViewById<LinearLayout>(R.id.bottommenu)
        // Kept for the scroll listener, which slides the bottom menu down by this height to move
        // it off screen.
        menuparams = menulay.layoutParams

        database = WordsData.getInstance(this)
        if (intent.hasExtra("bookid")) {
            bookid = intent.getIntExtra("bookid", 0)
            bookname = intent.getStringExtra("bookname") ?: ""
            // Book language
            val book = database.getBook(bookid)
            // Falls back to "en" when the book is not found or has no language; this value later
            // sets the speech locale and is passed to the writing, listening and card screens.
            booklang = book?.language ?: "en"
            supportActionBar?.title = bookname
        }

        recyclerView = findViewById(R.id.recycler_view)
        wordAdapter = WordsAdapter(wordList, this)
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView!!.adapter = wordAdapter

        // Only long presses act; a plain tap is ignored.
        recyclerView!!.addOnItemTouchListener(RecyclerTouchListener(applicationContext,
            recyclerView!!, object: RecyclerTouchListener.ClickListener {
                override fun onClick(view: View?, position: Int) {
                }

                override fun onLongClick(view: View?, position: Int) {
                    showWordMenu(view!!, position)
                }
            }))

        recyclerView?.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerview: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerview, dx, dy)
                // The ±6 dead band ignores small jitters. A scroll of dy = 10 hides the bottom
                // menu, dy = -10 brings it back, and dy = 4 does nothing. Scrolling either way
                // also closes an open practice panel.
                if (dy > 6) {
                    if (practicevisible) {
                        hidePracticeMenu()
                    }
                    if (bottomvisible) {
                        menulay.animate()
                            .translationY(menuparams.height.toFloat())
                            .duration = 400
                        bottomvisible = false
                    }
                }
                else if (dy < -6) {
                    if (practicevisible) {
                        hidePracticeMenu()
                    }
                    if (!bottomvisible) {
                        menulay.animate()
                            .translationY(0f)
                            .duration = 400
                        bottomvisible = true
                    }
                }
            }
        })

        getWordList()

        // Initializing Text-to-Speech for listening word
        tts = TextToSpeech(this, this)

    }

    /**
     * Works as a toggle: a second call while the panel is shown hides it again.
     */
    fun showPracticeMenu(v: View) {
        if (practicevisible) {
            hidePracticeMenu()
        }
        else {
            val lay: LinearLayout = findViewById<LinearLayout>(R.id.practicemenu)
            lay.animate()
                .translationX(0f)
                .setDuration(200)
            practicevisible = true
        }
    }

    fun hidePracticeMenu() {
        val lay: LinearLayout = findViewById<LinearLayout>(R.id.practicemenu)
        // 500 is the horizontal offset that puts the panel off screen; showPracticeMenu returns it
        // to 0.
        lay.animate()
            .translationX(500f)
            .setDuration(200)
        practicevisible = false
    }

    /**
     * Clears the adapter and refills it from a fresh query. A null or empty search loads the whole
     * book, and any other text loads the filtered result.
     */
    fun getWordList(search: String? = null) {
        wordAdapter?.removeAll()
        when {
            ((search==null) || (search.isEmpty())) -> {
                wordList = database.getWordList(bookid)
                // numberofwords is set by each unfiltered load, so search results never change it.
                numberofwords = wordList.size
            }
            else -> wordList = database.getWordList(bookid, search=search)
        }
        wordAdapter?.addAll(wordList)
    }

    // Text-To-Speech for listening word
    private fun speakOut(oku:String) {
        // QUEUE_ADD plays the word after any speech still in progress instead of cutting it off.
        tts?.speak(oku, TextToSpeech.QUEUE_ADD, null)
    }

    fun playVocabulary(word: String) {
        speakOut(word)
    }

    fun addNewWord(v: View) {
        // The limit is strict. With 50 words adding is still allowed, but once a reload counts 51
        // the premium dialog appears instead.
        if ((!isUserPremium)&&(numberofwords>50)) {
            val text = getString(R.string.list_requestprem)
            RequestPremium(text)
        }
        else {
            val intent = Intent(this, AddWord::class.java)
            intent.putExtra("bookid", bookid)
            startActivityForResult(intent, ADD_WORD)
        }
    }

    private fun RequestPremium(text: String) {
        // The positive button only closes the dialog, while the negative one opens the purchase
        // screen.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_premtitle))
            .setMessage(text)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(getString(R.string.app_cancel)) { _, _ ->
            }
            .setNegativeButton(getString(R.string.app_goprem)) { _, _ ->
                val intent = Intent(this, PurchaseVoca::class.java)
                startActivity(intent)
            }
            .show()
    }

    private fun NotEnoughVoc(text: String) {
        AlertDialog.Builder(this)
            .setMessage(text)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(getString(R.string.app_ok)) { _, _ -> }
            .show()
    }

    fun showWordMenu(v:View, pos: Int) {
        val wra = ContextThemeWrapper(this, R.style.popupMenuStyle)
        val poppyMenu = PopupMenu(wra, v)
        val menInflater = poppyMenu.menuInflater
        menInflater.inflate(R.menu.wordlist_menu, poppyMenu.menu)
        // Captured when the pop-up is built, so the edit action uses the word that was
        // long-pressed.
        val nword = wordList[pos]
        poppyMenu.setOnMenuItemClickListener {
            when(it.itemId) {
                R.id.menudel -> {
                    wordAdapter?.remove(pos)
                    // The id is read from wordList before the element is removed on the next line,
                    // so this order must stay. numberofwords is decremented here because no reload
                    // follows a delete.
                    database.deleteWord(wordList[pos].id)
                    wordList.remove(wordList[pos])
                    numberofwords--
                }
                R.id.menuedit -> {
                    val intent = Intent(this, AddWord::class.java)
                    intent.putExtra("wordid", nword.id)
                    startActivityForResult(intent, ADD_WORD)

                }
            }
            true
        }
        // Force the popup to show menu icons through its private helper
        try {
            // Reads PopupMenu's private popup helper through reflection and calls setForceShowIcon
            // on it. If either lookup fails, the error is logged and the menu still opens, only
            // without icons.
            val fieldMpopup: Field = PopupMenu::class.java.getDeclaredField("mPopup")
            fieldMpopup.setAccessible(true)
            val mpopup = fieldMpopup.get(poppyMenu)
            mpopup.javaClass
                .getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                .invoke(mpopup, true)
        }
        catch (ex: Exception) {
            Log.e("PopUP", "Menu icons showing error.")
        }
        poppyMenu.show()
    }

    /* CREATING OPTIONS MENU FOR SEARCH */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.wordlist_testmenu, menu)
        val searchItem = menu?.findItem(R.id.searchword)
        val searchView = searchItem?.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false lets SearchView carry out its default submit handling after the
            // filtered list is loaded.
            override fun onQueryTextSubmit(query: String): Boolean {
                getWordList(query)
                return false
            }

            // Typing does not filter; results change only on submit.
            override fun onQueryTextChange(newText: String): Boolean {
                return true
            }
        })
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Closing the search field reloads the unfiltered list, which also resets
            // numberofwords.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                getWordList()
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only RESULT_OK under ADD_WORD reloads the list, so cancelled screens and those started with
     * plain startActivity leave the current, possibly filtered, list as is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Updating Word List
        if (resultCode == RESULT_OK) {
            if (requestCode == ADD_WORD) {
                getWordList()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /* START TEST MODULES */

    fun multiCoiceTest(v: View? = null) {
        // Each practice mode has its own minimum: 6 words here, 8 for matching, 4 for cards and 2
        // for writing and listening. Below it, a message is shown that includes the current count,
        // for example "3".
        if (numberofwords < 6) {
            val text = getString(R.string.list_testmulti, "$numberofwords")
            NotEnoughVoc(text)
        }
        else {
            val intent = Intent(this, VocaTest::class.java)
            intent.putExtra("bookid", bookid)
            startActivityForResult(intent, ADD_WORD)
            hidePracticeMenu()
        }
    }

    /**
     * Matching needs at least 8 words, so with 7 only the message is shown.
     */
    fun matchingTest(v: View? = null) {
        if (numberofwords < 8) {
            val text = getString(R.string.list_testmatch, "$numberofwords")
            NotEnoughVoc(text)
        }
        else {
            val intent = Intent(this, MatchingTest::class.java)
            intent.putExtra("bookid", bookid)
            startActivityForResult(intent, ADD_WORD)
            hidePracticeMenu()
        }
    }

    fun writingTest(v: View? = null) {
        if (numberofwords < 2) {
            val text = getString(R.string.list_testwrite, "$numberofwords")
            NotEnoughVoc(text)
        }
        else {
            val intent = Intent(this, VocaWrite::class.java)
            intent.putExtra("bookid", bookid)
            intent.putExtra("booklang", booklang)
            startActivityForResult(intent, ADD_WORD)
            hidePracticeMenu()
        }
    }

    /**
     * Unlike the other modes this one uses startActivity, so returning from it never reloads the
     * list.
     */
    fun listeningPractice(v: View? = null) {
        if (numberofwords < 2) {
            val text = getString(R.string.list_testlisten, "$numberofwords")
            NotEnoughVoc(text)
        }
        else {
            val intent = Intent(this, ListenVoc::class.java)
            intent.putExtra("bookid", bookid)
            intent.putExtra("booklang", booklang)
            intent.putExtra("totalsay", numberofwords)
            startActivity(intent)
            hidePracticeMenu()
        }
    }

    /**
     * Card study needs at least 4 words and passes the count as "totalsay", as the listening mode
     * does.
     */
    fun cardStudy(v: View? = null) {
        if (numberofwords < 4) {
            val text = getString(R.string.list_testcards, "$numberofwords")
            NotEnoughVoc(text)
        }
        else {
            val intent = Intent(this, SlidingCard::class.java)
            intent.putExtra("bookid", bookid)
            intent.putExtra("booklang", booklang)
            intent.putExtra("totalsay", numberofwords)
            startActivityForResult(intent, ADD_WORD)
            hidePracticeMenu()
        }
    }

    /* END OF TEST MODULES*/

    /* START OF TextToSpeech for listening words*/
    //Global variable tts and ttsOk are defined
    override fun onInit(status: Int) {
        // Runs once the engine set up in onCreate is ready. The locale comes from the book's
        // language, and ttsOk is reset to false on failure.
        if (status == TextToSpeech.SUCCESS) {
            tts!!.language = getLangLocale(booklang)
            ttsOk = true
        }
        else {
            ttsOk = false
        }
    }
    override fun onDestroy() {
        // Stops any queued speech and releases the engine before the activity goes away.
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }
    /* END OF TTS for listening words*/

    /* ACTIONBAR MENU CONTROL */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // The up arrow enabled in onCreate simply closes this screen.
            finish()
        }
        else if (id == R.id.remoteadd) {
            // Uses the same strict limit of more than 50 words as addNewWord, with a different
            // message.
            if ((!isUserPremium) && (numberofwords > 50)) {
                val text = getString(R.string.list_premremote)
                RequestPremium(text)
            }
            else {
                val intent = Intent(this, RemoteEntry::class.java)
                intent.putExtra("bookid", bookid)
                intent.putExtra("bookname", bookname)
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

}

/*
 * Tests the word list screen that MainActivity opens for a book. The helpers open it from the
 * first book row, read the words bound in its grid and pick items from a word's long-press menu.
 * The word tests cover the grid and its bottom bar, adding, editing and deleting words through
 * AddWord and the menu, and the free-user limit. Other tests cover the practice check, search,
 * speech, the adapter's score colours and quoting in the database. After AddWord, each test
 * returns RESULT_OK to the list, and that result makes the list reload from the database.
 */
package com.zallaria.wordsapp

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.textfield.TextInputEditText
import com.zallaria.wordsapp.Adapter.WordsAdapter
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.View.AddWord
import com.zallaria.wordsapp.View.VocaTest
import com.zallaria.wordsapp.View.WordList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

class WordsTest : AppTest() {

    /**
     * Opens a fresh MainActivity and clicks row 0, so the book asked for must be the first row. In
     * these tests that is the book added last, or the one left after the others are deleted.
     */
    fun openList(book: Int): WordList {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        idle()
        val row = main.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<View>(R.id.bookbackLay).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(book, intent.getIntExtra("bookid", 0))
        // visible() attaches the window, so the grid lays out and has view holders to look up.
        val list = Robolectric.buildActivity(WordList::class.java, intent).setup().visible().get()
        idle()
        return list
    }

    fun grid(list: WordList) = list.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Scrolls to each position and idles, so a holder is bound before it is read. Without this,
     * findViewHolderForAdapterPosition returns null for rows off screen.
     */
    fun shownWords(list: WordList): List<String> {
        val g = grid(list)
        return (0 until g.adapter!!.itemCount).map {
            g.scrollToPosition(it); idle()
            g.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.wordtext).text.toString()
        }
    }

    /**
     * The item's left and top are relative to the grid, so x and y are its centre in the grid's
     * coordinates for the touch event.
     */
    fun longPressMenu(list: WordList, pos: Int, item: String) {
        val view = grid(list).findViewHolderForAdapterPosition(pos)!!.itemView
        val x = view.left + view.width / 2f
        val y = view.top + view.height / 2f
        val down = SystemClock.uptimeMillis()
        // Only a down event is sent. Idling a full second with no up event passes the long-press
        // timeout, so the popup menu opens.
        grid(list).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // Picks the menu entry by its text; first() throws if no entry matches.
        val index = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == item }
        menu.performItemClick(null, index, 0)
        idle()
    }

    @Test
    fun wordListShowsTheBooksWordsByTypeAndSlidesTheBar() {
        val book = addBook("Grid")
        // Type 2 is the one drawn in the verb colour, as the check on run below shows.
        db.addNewWord(MyWord(0, book, "run", 2, "to move fast", "", ""))
        db.addNewWord(MyWord(0, book, "quickly", 4, "fast", "", ""))
        addWords(book, 20)
        val other = addBook("Other")
        addWords(other, 3)
        val list = openList(other)
        assertEquals(3, grid(list).adapter!!.itemCount)
        // Three words in the other book show as three items in two columns.
        assertEquals(2, (grid(list).layoutManager as StaggeredGridLayoutManager).spanCount)
        list.finish()

        // Deleting the other book makes Grid row 0, so openList can open it.
        db.deleteBook(other)
        val full = openList(book)
        val g = grid(full)
        assertEquals(22, g.adapter!!.itemCount)
        val words = (0 until 2).map { g.findViewHolderForAdapterPosition(it)!!.itemView }
        // Only the first two positions are bound in a known way, and run is one of them, though
        // its column is not fixed.
        val verb = words.first { it.findViewById<TextView>(R.id.wordtext).text == "run" }
        assertEquals(full.getColor(R.color.colorVerb), verb.findViewById<TextView>(R.id.wordtext).currentTextColor)
        assertEquals("to move fast", verb.findViewById<TextView>(R.id.worddef).text.toString())

        val bar = full.findViewById<LinearLayout>(R.id.bottommenu)
        // Scrolling down 300 px moves the bar down by its own height, out of sight. Scrolling back
        // up 100 px returns it to 0. The second of idling lets the slide finish, and 0.5 px covers
        // float rounding.
        g.scrollBy(0, 300)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(bar.height.toFloat(), bar.translationY, 0.5f)
        g.scrollBy(0, -100)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, bar.translationY, 0.5f)

        // Each call to showPracticeMenu flips practicevisible.
        full.showPracticeMenu(bar)
        assertTrue(full.practicevisible)
        full.showPracticeMenu(bar)
        assertTrue(!full.practicevisible)
    }

    @Test
    fun addWordsSavesEachAndClearsTheForm() {
        val book = addBook("Adding")
        val list = openList(book)
        list.addNewWord(View(list))
        val started = shadowOf(list).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddWord::class.java, started.intent).setup().get()
        idle()
        val word = add.findViewById<TextInputEditText>(R.id.wordtext)
        word.setText("house")
        // Spinner position 0 is saved as type 1 and position 1 as type 2, as the saved list below
        // shows.
        add.findViewById<Spinner>(R.id.type_spinner).setSelection(0)
        add.findViewById<TextInputEditText>(R.id.worddef).setText("a building")
        add.findViewById<TextInputEditText>(R.id.wordex).setText("A big house")
        add.addNewWord(word)
        // A save clears the word field and reports the word with the added text. The screen stays
        // open for the next word.
        assertEquals("", word.text.toString())
        assertEquals("house" + add.getString(R.string.addw_addedvoc), add.findViewById<TextView>(R.id.eklenentxt).text.toString())
        word.setText("go")
        add.findViewById<Spinner>(R.id.type_spinner).setSelection(1)
        add.findViewById<TextInputEditText>(R.id.worddef).setText("to leave")
        add.addNewWord(word)
        assertTrue(!add.isFinishing)

        // Sorting by id puts the words in the order they were saved.
        val saved = db.getWordList(book).sortedBy { it.id }
        assertEquals(listOf("house", "go"), saved.map { it.word })
        assertEquals(listOf(1, 2), saved.map { it.type })
        assertEquals("A big house", saved[0].ex)

        // Only this RESULT_OK makes the list reload and show both new words.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(2, grid(list).adapter!!.itemCount)
    }

    @Test
    fun emptyWordOrDefinitionShowsAnErrorAndSavesNothing() {
        val book = addBook("Errors")
        val add = Robolectric.buildActivity(AddWord::class.java, android.content.Intent().putExtra("bookid", book)).setup().get()
        val word = add.findViewById<TextInputEditText>(R.id.wordtext)
        // The empty word is checked first; the definition error only appears once the word has
        // text.
        add.addNewWord(word)
        assertEquals(add.getString(R.string.addw_addvoc), word.error)
        word.setText("cat")
        add.addNewWord(word)
        assertEquals(add.getString(R.string.addw_adddef), add.findViewById<TextInputEditText>(R.id.worddef).error)
        assertEquals(0, db.getWordsCount(book))
    }

    @Test
    fun freeUserWithMoreThanFiftyWordsGetsThePremiumDialog() {
        val book = addBook("Big")
        // With 51 words a free user is not let into AddWord: nothing is started and the premium
        // request dialog shows instead.
        addWords(book, 51)
        val list = openList(book)
        list.addNewWord(View(list))
        assertNull(shadowOf(list).nextStartedActivityForResult)
        assertEquals(list.getString(R.string.list_requestprem), dialogMessage())
    }

    @Test
    fun longPressEditOpensTheWordAndSavesItBack() {
        val book = addBook("Edit")
        db.addNewWord(MyWord(0, book, "big", 3, "it's large", "that's big", "huge"))
        val list = openList(book)
        longPressMenu(list, 0, list.getString(R.string.menu_edit))
        val started = shadowOf(list).nextStartedActivityForResult
        // The edit entry passes the word's id as wordid, and AddWord then fills every field from
        // the stored word.
        val id = db.getWordList(book)[0].id
        assertEquals(id, started.intent.getIntExtra("wordid", 0))
        val edit = Robolectric.buildActivity(AddWord::class.java, started.intent).setup().get()
        idle()
        val spinner = edit.findViewById<Spinner>(R.id.type_spinner)
        // Stored type 3 shows as spinner position 2.
        assertEquals(2, spinner.selectedItemPosition)
        assertEquals("huge", edit.findViewById<TextInputEditText>(R.id.wordsyn).text.toString())
        assertEquals("it's large", edit.findViewById<TextInputEditText>(R.id.worddef).text.toString())
        assertEquals("that's big", edit.findViewById<TextInputEditText>(R.id.wordex).text.toString())
        edit.findViewById<TextInputEditText>(R.id.wordtext).setText("small")
        // Position 4 saves as type 0, the one position that does not map to position plus one.
        spinner.setSelection(4)
        edit.addNewWord(spinner)
        assertTrue(edit.isFinishing)
        // The count stays at 1 and the id keeps its word, so the edit updates the row and does not
        // add a new one.
        assertEquals(1, db.getWordsCount(book))
        val saved = db.getWord(id)!!
        assertEquals("small", saved.word)
        assertEquals(0, saved.type)
        // The definition and example are saved unchanged, apostrophes included.
        assertEquals(listOf("it's large", "that's big"), db.getWordList(book).flatMap { listOf(it.def, it.ex) })
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf("small"), shownWords(list))
        assertEquals("it's large", grid(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.worddef).text.toString())
    }

    @Test
    fun practiceMinimumFollowsWordsAddedAndDeletedWhileTheListIsOpen() {
        val book = addBook("Growing")
        addWords(book, 5)
        val list = openList(book)
        list.addNewWord(View(list))
        val started = shadowOf(list).nextStartedActivityForResult
        // The sixth word goes straight into the database while AddWord is open. Only the returned
        // result makes the list read it.
        db.addNewWord(MyWord(0, book, "sixth", 1, "def6", "", ""))
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        // With six words the practice test starts VocaTest.
        list.multiCoiceTest()
        assertEquals(VocaTest::class.java.name, shadowOf(list).nextStartedActivityForResult.intent.component!!.className)
        // After one delete five words remain, and the check refuses with list_testmulti filled
        // with 5. So the delete must also lower the count the list checks.
        longPressMenu(list, 0, list.getString(R.string.menu_delete))
        list.multiCoiceTest()
        assertNull(shadowOf(list).nextStartedActivityForResult)
        assertEquals(list.getString(R.string.list_testmulti, "5"), dialogMessage())
    }

    @Test
    fun longPressDeleteRemovesTheWord() {
        val book = addBook("Delete")
        addWords(book, 3)
        val list = openList(book)
        // The word is taken from the list before the delete so that its id and text can be checked
        // afterwards.
        val victim = list.wordList[1]
        longPressMenu(list, 1, list.getString(R.string.menu_delete))
        assertEquals(2, grid(list).adapter!!.itemCount)
        assertNull(db.getWord(victim.id))
        assertTrue(victim.word !in shownWords(list))
    }

    @Test
    fun searchFiltersOnSubmitAndClosingRestores() {
        val book = addBook("Search")
        for (w in listOf("Apple", "pineapple", "pear")) db.addNewWord(MyWord(0, book, w, 1, "fruit", "", ""))
        val list = openList(book)
        val item = shadowOf(list).optionsMenu.findItem(R.id.searchword)
        item.expandActionView()
        val search = item.actionView as SearchView
        // Typing without submitting leaves all three words.
        search.setQuery("app", false)
        assertEquals(3, grid(list).adapter!!.itemCount)
        // Only a submit filters. The match ignores case, so app finds Apple and pineapple but not
        // pear.
        search.setQuery("app", true)
        idle()
        assertEquals(setOf("Apple", "pineapple"), shownWords(list).toSet())
        // Collapsing the search view brings back the full list.
        item.collapseActionView()
        idle()
        assertEquals(3, grid(list).adapter!!.itemCount)
    }

    @Test
    fun playIconSpeaksTheWordInTheBooksLanguage() {
        // The second argument gives the book the language code de, which the speech must use as
        // Locale.GERMAN.
        val book = addBook("Sounds", "de")
        db.addNewWord(MyWord(0, book, "Haus", 1, "house", "", ""))
        val list = openList(book)
        val tts = speech(list)
        grid(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.playicon).performClick()
        assertEquals("Haus", tts.lastSpokenText)
        assertEquals(Locale.GERMAN, tts.currentLanguage)
    }

    @Test
    fun scoreColourRules() {
        val adapter = WordsAdapter(arrayListOf(), app)
        // The expected scores are 100 for (0, 0) and (2, 5), 53 for (50, 5) and 2 for (500, 0).
        assertEquals(100, adapter.puanHesapla(0, 0))
        assertEquals(100, adapter.puanHesapla(2, 5))
        assertEquals(53, adapter.puanHesapla(50, 5))
        assertEquals(2, adapter.puanHesapla(500, 0))
        // The expected colours fit red = 255·p/100 and green = 255·(100−p)/100, each rounded down,
        // with blue fixed at 30. For 53 that gives red 135 and green 119.
        assertEquals(android.graphics.Color.rgb(0, 255, 30), adapter.percentToRGB(0))
        assertEquals(android.graphics.Color.rgb(255, 0, 30), adapter.percentToRGB(100))
        assertEquals(android.graphics.Color.rgb(135, 119, 30), adapter.percentToRGB(53))
    }

    @Test
    fun quotedTextSurvivesTheDatabaseAndSearchIgnoresCase() {
        val book = addBook("Quotes")
        // Single quotes, doubled single quotes and apostrophes must come back from the database
        // exactly as written.
        db.addNewWord(MyWord(0, book, "don't", 0, "it's ''quoted''", "that's it", ""))
        db.addNewWord(MyWord(0, book, "DONE", 0, "d", "", ""))
        val word = db.getWordList(book).first { it.word == "don't" }
        assertEquals("it's ''quoted''", word.def)
        assertEquals("that's it", word.ex)
        // Search matches a substring and ignores case, so do finds both don't and DONE.
        assertEquals(setOf("don't", "DONE"), db.getWordList(book, search = "do").map { it.word }.toSet())
        // A search term with an apostrophe still runs and finds don't alone.
        assertEquals(listOf("don't"), db.getWordList(book, search = "n't").map { it.word })
        // An empty search returns every word in the book.
        assertEquals(2, db.getWordList(book, search = "").size)
    }
}

/*
 * Robolectric tests for the book list in MainActivity, the AddBook form, the colour picker, and
 * the book queries in WordsData. Each test seeds the database through AppTest's addBook and
 * addWords, starts the screens, and drives them as a user would: row popup menus, dialog buttons,
 * and activity results passed back by hand. It then checks both the row texts and the stored rows.
 * Book stats load off the main thread, so tests wait on row text before reading scores.
 */
package com.zallaria.wordsapp

import android.app.Activity
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.GridView
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.zallaria.wordsapp.Adapter.BooksAdapter
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.View.AddBook
import com.zallaria.wordsapp.View.ColorPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class BooksTest : AppTest() {

    /**
     * Returns the laid-out row at an adapter position. The non-null assertion fails if that row
     * has no view holder on screen.
     */
    fun row(activity: MainActivity, pos: Int): View =
        activity.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(pos)!!.itemView

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Opens the row's overflow menu, then calls the popup's item listener directly with the item
     * found by id. Idling afterwards runs whatever the choice posted, such as a dialog.
     */
    fun rowMenu(activity: MainActivity, pos: Int, item: Int) {
        row(activity, pos).findViewById<View>(R.id.itemmenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    /**
     * Delete and clear-scores are both carried out through the dialog's negative button, as the
     * tests using confirm show.
     */
    fun confirm() = dialogButton(DialogInterface.BUTTON_NEGATIVE)

    /**
     * Books are listed newest first, so "Work", added after "Travel", is row 0.
     */
    @Test
    fun startListsBooksNewestFirst() {
        val older = addBook("Travel", "fr")
        addWords(older, 2)
        // Sets 30 right and 30 wrong on each of Travel's 2 words. The stats become 2 words, 60
        // right and 60 wrong. That gives a score of 60/120 = 50 and a completion of 60/(2 × 120) =
        // 25.
        db.runQuery("UPDATE words SET correct = 30, wrong = 30 WHERE book = $older")
        addBook("Work", "de")
        val activity = startMain()
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertEquals("Work", text(row(activity, 0), R.id.bookname))
        val second = row(activity, 1)
        assertEquals("Travel", text(second, R.id.bookname))
        // The stored language code "fr" is displayed as its language name.
        assertEquals("French", text(second, R.id.booklang))
        // The stats fields stay empty until the background load has posted back, so the test waits
        // for the score before reading all three.
        waitUntil { text(second, R.id.bookscore).isNotEmpty() }
        assertEquals("2", text(second, R.id.wordcount))
        assertEquals("%50", text(second, R.id.bookscore))
        assertEquals("%25", text(second, R.id.bookcompleted))

        // The row is rebound to another book before its own stats load has started; only the new book's count lands.
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The holder is bound first to Travel, which has 2 words, and then at once to Work, which
        // has none.
        val holder = recycler.findViewHolderForAdapterPosition(1) as BooksAdapter.MyViewHolder
        (recycler.adapter as BooksAdapter).onBindViewHolder(holder, 1)
        (recycler.adapter as BooksAdapter).onBindViewHolder(holder, 0)
        // The watcher is attached after both binds, so it records only text written later by the
        // loads.
        val counts = ArrayList<String>()
        holder.wordcount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { counts.add(s.toString()) }
            override fun afterTextChanged(s: Editable?) {}
        })
        waitUntil { counts.isNotEmpty() }
        // The pause and idle give a late Travel load time to land. The list must still hold only
        // Work's "0".
        Thread.sleep(200)
        idle()
        assertEquals(listOf("0"), counts)

        // Passing false opens the drawer without animation, so the drawer is already open after
        // one idle.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(android.view.Gravity.START, false)
        idle()
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(android.view.Gravity.START))
    }

    @Test
    fun addBookSavesItAndTheListShowsIt() {
        // One existing book keeps a free user below the three-book limit, so addNewBook opens
        // AddBook rather than the premium dialog.
        addBook("First")
        val main = startMain()
        main.addNewBook(View(main))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(AddBook::class.java.name, started.intent.component!!.className)

        val add = Robolectric.buildActivity(AddBook::class.java, started.intent).setup().get()
        add.findViewById<TextInputEditText>(R.id.booktext).setText("Verbs")
        // Spinner position 3 is saved as "de" and shown as "German", as asserted below.
        add.findViewById<Spinner>(R.id.book_spinner).setSelection(3)
        add.findViewById<CheckBox>(R.id.checknotif).isChecked = false
        add.findViewById<View>(R.id.savebuton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        assertTrue(add.isFinishing)

        // Main does not observe AddBook. Passing RESULT_OK back makes it reload, and the new book
        // appears at row 0 as the newest.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("Verbs", text(row(main, 0), R.id.bookname))
        assertEquals("German", text(row(main, 0), R.id.booklang))
        val saved = db.getBookList().first { it.name == "Verbs" }
        assertEquals("de", saved.language)
        // An unchecked notification box is stored as notif = 0.
        assertEquals(0, saved.notif)
    }

    /**
     * With a name but no language, the error is written into the spinner's selected view. With a
     * language but no name, it goes to the name field's error. Neither case saves a book or closes
     * the form.
     */
    @Test
    fun addBookShowsErrorsForNoLanguageAndNoName() {
        val add = Robolectric.setupActivity(AddBook::class.java)
        idle()
        add.findViewById<TextInputEditText>(R.id.booktext).setText("Named")
        add.findViewById<View>(R.id.savebuton).performClick()
        val spinner = add.findViewById<Spinner>(R.id.book_spinner)
        assertEquals(add.getString(R.string.add_selectlang), (spinner.selectedView as TextView).text.toString())

        add.findViewById<TextInputEditText>(R.id.booktext).setText("")
        spinner.setSelection(1)
        idle()
        add.findViewById<View>(R.id.savebuton).performClick()
        assertEquals(add.getString(R.string.add_setbookname), add.findViewById<TextInputEditText>(R.id.booktext).error)
        assertTrue(db.getBookList().isEmpty())
        assertTrue(!add.isFinishing)
    }

    /**
     * AppTest starts every test as a free user. Three books are enough to block adding a fourth:
     * no activity starts and the premium dialog appears instead.
     */
    @Test
    fun freeUserWithThreeBooksGetsThePremiumDialog() {
        addBook("A"); addBook("B"); addBook("C")
        val main = startMain()
        main.addNewBook(View(main))
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(main.getString(R.string.main_premaddvoc), dialogMessage())
    }

    /**
     * The picker's grid holds 8 colours. Clicking position 2 returns renkno 3, which is one more
     * than the position.
     */
    @Test
    fun pickedColourComesBackAndIsSaved() {
        val add = Robolectric.setupActivity(AddBook::class.java)
        add.selectColor(add.findViewById(R.id.bookcolor))
        val started = shadowOf(add).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ColorPicker::class.java, started.intent).setup().get()
        val grid = picker.findViewById<GridView>(R.id.gridView1)
        assertEquals(8, grid.adapter.count)
        grid.performItemClick(grid.getChildAt(2), 2, 2)
        assertEquals(3, shadowOf(picker).resultIntent.getIntExtra("renkno", 0))

        shadowOf(add).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // The number returned becomes the card colour from the matching colour resource. The book
        // stores that colour as a string that parses back to the same int.
        val expected = add.getColor(R.color.sururenk3)
        assertEquals(expected, add.findViewById<CardView>(R.id.bookcolor).cardBackgroundColor.defaultColor)
        add.findViewById<TextInputEditText>(R.id.booktext).setText("Colours")
        add.findViewById<Spinner>(R.id.book_spinner).setSelection(1)
        add.findViewById<View>(R.id.savebuton).performClick()
        assertEquals(expected, android.graphics.Color.parseColor(db.getBookList()[0].color))
    }

    /**
     * "Old" is the older book, so it sits at row 1. Editing passes its id as bookid and fills in
     * its name, its language ("es" shown as Spanish) and its unchecked notification box.
     */
    @Test
    fun editBookFillsTheFormAndSavesBack() {
        val id = addBook("Old", "es", notif = 0)
        addBook("Other")
        val main = startMain()
        rowMenu(main, 1, R.id.bookedit)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(id, started.intent.getIntExtra("bookid", 0))
        val edit = Robolectric.buildActivity(AddBook::class.java, started.intent).setup().get()
        idle()
        val name = edit.findViewById<TextInputEditText>(R.id.booktext)
        assertEquals("Old", name.text.toString())
        assertEquals("Spanish", edit.findViewById<Spinner>(R.id.book_spinner).selectedItem.toString())
        assertTrue(!edit.findViewById<CheckBox>(R.id.checknotif).isChecked)
        name.setText("New")
        edit.findViewById<View>(R.id.savebuton).performClick()
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        // The book count stays at 2, so saving an edit updates the row instead of inserting a new
        // one.
        assertEquals(2, db.getBookList().size)
        assertEquals("New", db.getBook(id)!!.name)
        assertEquals("New", text(row(main, 1), R.id.bookname))
    }

    /**
     * Deleting a book also removes its words, leaves the other book's words alone, and shrinks the
     * list to one row.
     */
    @Test
    fun deleteBookRemovesItAndItsWords() {
        val id = addBook("Gone")
        addWords(id, 3)
        val kept = addBook("Kept")
        addWords(kept, 1)
        val main = startMain()
        rowMenu(main, 1, R.id.booksil)
        confirm()
        assertEquals(listOf("Kept"), db.getBookList().map { it.name })
        assertEquals(0, db.getWordsCount(id))
        assertEquals(1, db.getWordsCount(kept))
        assertEquals(1, main.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    /**
     * The list shows D, C, B, A at rows 0 to 3, and ids holds A, B, C, D. Deleting row 1 (C) moves
     * B up to row 1, so a tap there must open ids[1]. All four stats loads finish before the
     * delete.
     */
    @Test
    fun afterADeleteTappingARowBelowOpensThatRowsBook() {
        val ids = listOf("A", "B", "C", "D").map { addBook(it).also { id -> addWords(id, 1) } }
        val main = startMain()
        waitUntil { (0..3).all { text(row(main, it), R.id.bookscore).isNotEmpty() } }
        rowMenu(main, 1, R.id.booksil)
        confirm()
        row(main, 1).findViewById<View>(R.id.bookbackLay).performClick()
        assertEquals(ids[1], shadowOf(main).nextStartedActivityForResult.intent.getIntExtra("bookid", 0))
    }

    /**
     * Both books' words get 5 right and 3 wrong. "Scored" is older and sits at row 1, with a score
     * of 10/16 = 62.5, shown as "%62". Clearing zeroes only that book's words: score and
     * completion both drop to "%0", while the other book keeps its 5.
     */
    @Test
    fun clearScoresSetsTheBooksWordsToZero() {
        val id = addBook("Scored")
        addWords(id, 2)
        val other = addBook("Other")
        addWords(other, 1)
        db.runQuery("UPDATE words SET correct = 5, wrong = 3")
        val main = startMain()
        waitUntil { text(row(main, 1), R.id.bookscore) == "%62" }
        rowMenu(main, 1, R.id.clearscores)
        confirm()
        waitUntil { text(row(main, 1), R.id.bookscore) == "%0" }
        assertEquals("%0", text(row(main, 1), R.id.bookcompleted))
        // The rows load their stats on another thread; the database is read once they are done.
        Thread.sleep(200)
        assertTrue(db.getWordList(id).all { it.correct == 0 && it.wrong == 0 })
        assertEquals(5, db.getWordList(other)[0].correct)
    }

    /**
     * One word with 3 right and 1 wrong gives a score of 3/4 = 75. Its completion is 3/120 = 2.5,
     * which is shown as "%2". Each value is tapped and its toast checked.
     */
    @Test
    fun tappingScoreAndCompletionShowsToasts() {
        val id = addBook("Toasts")
        addWords(id, 1)
        db.runQuery("UPDATE words SET correct = 3, wrong = 1")
        val main = startMain()
        val r = row(main, 0)
        waitUntil { text(r, R.id.bookscore).isNotEmpty() }
        r.findViewById<View>(R.id.bookscore).performClick()
        assertEquals(main.getString(R.string.main_bookscore, "%75"), ShadowToast.getTextOfLatestToast())
        r.findViewById<View>(R.id.bookcompleted).performClick()
        assertEquals(main.getString(R.string.main_bookcomplete, "%2"), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The arrays have the shape that getBookStats returns: word count, sum of right answers, sum
     * of wrong answers. The adapter is built on an empty list only to call these functions.
     */
    @Test
    fun scoreAndCompletionPercentages() {
        val adapter = BooksAdapter(arrayListOf(), app)
        // With no answers at all, both percentages are 0.
        assertEquals(0, adapter.getYuzdeBasari(intArrayOf(4, 0, 0)))
        assertEquals(0, adapter.getYuzdeTamam(intArrayOf(4, 0, 0)))
        // 1 right out of 3 answers truncates to 33.
        assertEquals(33, adapter.getYuzdeBasari(intArrayOf(1, 1, 2)))
        assertEquals(100, adapter.getYuzdeBasari(intArrayOf(1, 9, 0)))
        // 240 answers on 2 words is the whole 120 a word; only the right share counts.
        assertEquals(75, adapter.getYuzdeTamam(intArrayOf(2, 180, 60)))
        // One word with 120 right answers is fully complete.
        assertEquals(100, adapter.getYuzdeTamam(intArrayOf(1, 120, 0)))
    }

    /**
     * The name with an apostrophe round-trips. The list order is newest first. Book a's stats are
     * 3 words, 3 × 2 = 6 right and 3 × 1 = 3 wrong. Two of its words have type 2. An unknown id
     * returns null, and sutVar is false for this data.
     */
    @Test
    fun bookAndScoreQueries() {
        val a = addBook("It's mine", "ru")
        val b = addBook("Empty")
        db.addNewWord(MyWord(0, a, "w", 2, "d", "", ""))
        db.addNewWord(MyWord(0, a, "v", 2, "d", "", ""))
        db.addNewWord(MyWord(0, a, "n", 1, "d", "", ""))
        db.runQuery("UPDATE words SET correct = 2, wrong = 1 WHERE book = $a")
        assertEquals("It's mine", db.getBook(a)!!.name)
        assertEquals(listOf(b, a), db.getBookList().map { it.id })
        assertEquals(listOf(3, 6, 3), db.getBookStats(a).toList())
        assertEquals(listOf(0, 0, 0), db.getBookStats(b).toList())
        assertEquals(2, db.getTypeCount(2, a))
        assertEquals(0, db.getWordsCount(b))
        assertNull(db.getBook(999))
        assertTrue(!db.sutVar())
    }
}

/*
 * Screen that creates a book or, when started with a "bookid" extra, loads that book for editing.
 * The language spinner is filled first, so showSelectedBook can select an entry in it. The chosen
 * color lives in bcolor: it starts at a default hex string, takes the stored book color when
 * editing, and is replaced when ColorPicker returns a result. addNewBook checks the form, writes a
 * WordBook carrying bookid and bcolor, and finishes with RESULT_OK.
 */
package com.zallaria.wordsapp.View

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.material.textfield.TextInputEditText
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.WordBook
import com.zallaria.wordsapp.Model.countryIndex
import com.zallaria.wordsapp.Model.languageIndex
import com.zallaria.wordsapp.R

class AddBook : AppCompatActivity() {

    /**
     * Stays 0 for a new book; it is set from the intent only in edit mode and goes unchanged into
     * the saved WordBook.
     */
    var bookid = 0
    /**
     * Hex color string; it must stay parseable by Color.parseColor, which showSelectedBook and
     * onActivityResult both call on it.
     */
    var bcolor = "#95a5a6"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_book)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.add_newbook)
        populateSpinner()

        if (intent.hasExtra("bookid")) {
            bookid = intent.getIntExtra("bookid", 0)
            showSelectedBook()
            supportActionBar?.title = getString(R.string.add_editbook)
        }
    }

    //load books
    fun populateSpinner() {
        val langs = findViewById<Spinner>(R.id.book_spinner)
        val adapter = ArrayAdapter.createFromResource(
            this,R.array.books_array,android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        langs.adapter = adapter

    }

    //load selected book
    fun showSelectedBook() {
        val btncek = findViewById<Button>(R.id.savebuton)
        btncek.text = getString(R.string.add_savebook)
        val selectedbook = WordsData.getInstance(this).getBook(bookid)
        val bname = findViewById<TextInputEditText>(R.id.booktext)
        val checknotifs = findViewById<CheckBox>(R.id.checknotif)
        val langs = findViewById<Spinner>(R.id.book_spinner)
        Log.i("selectedbook", selectedbook!!.language)
        // The selection is posted to the spinner's queue rather than applied at once, so it runs
        // after onCreate returns. countryIndex turns the stored language code into a position in
        // books_codes_array.
        langs.post {
            val blang = selectedbook.language
            val blangindex =
                countryIndex(blang, resources.getStringArray(R.array.books_codes_array))
            langs.setSelection(blangindex)
        }
        bname.setText(selectedbook.name)
        // notif is stored as an int, and only 1 checks the box.
        checknotifs.isChecked = selectedbook.notif == 1
        bcolor = selectedbook.color
        val colcard = findViewById<CardView>(R.id.bookcolor)
        colcard.setCardBackgroundColor(Color.parseColor(bcolor))

    }

    //add new book or edit book
    fun addNewBook(v: View) {
        val bookname = findViewById<TextInputEditText>(R.id.booktext)
        val notifs = findViewById<CheckBox>(R.id.checknotif)
        val spinner = findViewById<Spinner>(R.id.book_spinner)

        val blang = spinner.selectedItem.toString()
        val countrylist = resources.getStringArray(R.array.books_codes_array)
        val lno = resources.getStringArray(R.array.books_array)
        // languageIndex gives the selected label's position in books_array, and that same position
        // picks the code from books_codes_array, so both arrays must list languages in the same
        // order.
        val booklang = countrylist[languageIndex(blang, lno)]
        Log.i("booklang", booklang)
        // An entry with an empty code counts as no language chosen. The error goes on the
        // spinner's selected TextView, since a Spinner has no error field.
        if (booklang.isEmpty()) {
            val errorText = spinner.selectedView as TextView
            errorText.error = ""
            errorText.setTextColor(Color.RED)
            errorText.text = getString(R.string.add_selectlang)
        } else if (bookname.text.toString().isEmpty()) {
            bookname.error = getString(R.string.add_setbookname)
        } else {
            val nbook = WordBook(
                bookid,
                bookname.text.toString(),
                booklang,
                bcolor,
                notif = if (notifs.isChecked) 1 else 0
            )
            WordsData.getInstance(this).addNewBook(nbook)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // select color for book
    fun selectColor(v: View? = null) {
        val cintent = Intent(this, ColorPicker::class.java)
        // Request code 21 must match the check in onActivityResult.
        startActivityForResult(cintent, 21)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a color resource name, for example "sururenk3" for renkin 3, and looks up its id;
     * getIdentifier gives 0 when no resource has that name.
     */
    fun getSuruRenk(renkin: Int): Int {
    return resources.getIdentifier("sururenk" + renkin, "color", packageName)
}

    // activity sonuc alici
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result from another request, or a cancelled pick, leaves bcolor unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 21) {
            val renkno = data?.getIntExtra("renkno", 0)
            val colcard = findViewById<CardView>(R.id.bookcolor)
            // renkno comes back 1-based from ColorPicker (grid position 0 gives 1), which matches
            // the sururenk numbering used by getSuruRenk.
            bcolor = resources.getString(getSuruRenk(renkno!!))
            colcard.setCardBackgroundColor(Color.parseColor(bcolor))

        }
    }

}

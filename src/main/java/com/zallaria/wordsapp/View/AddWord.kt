/*
 * Screen that adds words to a book (a "bookid" extra) or edits one word (a "wordid" extra). The
 * spinner is filled before any stored word is shown, so showEditWord can select its type.
 * addNewWord checks the word and definition fields, builds a MyWord from the form and the two ids,
 * and saves it with RESULT_OK. In edit mode it then finishes; in add mode it clears the form for
 * the next entry.
 */
package com.zallaria.wordsapp.View

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.R

class AddWord : AppCompatActivity() {

    /**
     * Only one of bookid and wordid is set from the intent; the other stays 0.
     */
    var bookid = 0
    var wordid = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_word)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        populateSpinner()
        //get book id if addnew
        if (intent.hasExtra("bookid")) {
            bookid = intent.getIntExtra("bookid", 0)
            supportActionBar?.title = getString(R.string.addw_newvoc)
        }
        //get selected word for edit
        else if (intent.hasExtra("wordid")) {
            supportActionBar?.title = getString(R.string.addw_editword)
            wordid = intent.getIntExtra("wordid", 0)
            val gword = WordsData.getInstance(this).getWord(wordid)
            // If no word is found, the form stays empty while wordid keeps the requested id.
            if (gword != null) {
                showEditWord(gword)
            }
        }
    }

    //load data for edit
    fun showEditWord(nword: MyWord) {

        val kelime = findViewById<TextInputEditText>(R.id.wordtext)
        val anlam = findViewById<TextInputEditText>(R.id.worddef)
        val ornek = findViewById<TextInputEditText>(R.id.wordex)
        val syn = findViewById<TextInputEditText>(R.id.wordsyn)
        val spinner = findViewById<Spinner>(R.id.type_spinner)
        val types = resources.getStringArray(R.array.types_array)
        Log.i("addword", nword.type.toString())
        // Word types 1–4 map to spinner positions 0–3, and any other type, such as 0, selects
        // position 4. This reverses the mapping in addNewWord: type 3, for example, selects
        // types[2].
        when (nword.type){
            1-> spinner.post { spinner.setSelection(0) }
            2-> spinner.post { spinner.setSelection(1) }
            3-> spinner.post { spinner.setSelection(2) }
            4-> spinner.post { spinner.setSelection(3) }
            else-> spinner.post { spinner.setSelection(4) }
        }

        kelime.setText(nword.word)
        anlam.setText(nword.def)
        ornek.setText(nword.ex)
        syn.setText(nword.syn)
    }

    //load data
    fun populateSpinner() {
        val types = findViewById<Spinner>(R.id.type_spinner)
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.types_array,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        types.adapter = adapter
    }

    //add new or edit
    fun addNewWord(v: View) {
        val kelime = findViewById<TextInputEditText>(R.id.wordtext)
        val anlam = findViewById<TextInputEditText>(R.id.worddef)
        val ornek = findViewById<TextInputEditText>(R.id.wordex)
        val syn = findViewById<TextInputEditText>(R.id.wordsyn)
        val spinner = findViewById<Spinner>(R.id.type_spinner)
        val types = resources.getStringArray(R.array.types_array)

        var type = spinner.selectedItem.toString()
        // Matches by label text, not by position: types[0]..types[3] become 1..4 and any other
        // label becomes 0. A word saved as type 2 reloads at position 1.
        var btype = when (type) {
            types[0] -> 1
            types[1] -> 2
            types[2] -> 3
            types[3] -> 4
            else -> 0
        }

        // contain empty
        if (kelime.text.toString().isEmpty()) {
            kelime.error = getString(R.string.addw_addvoc)
        } else if (anlam.text.toString().isEmpty()) {
            anlam.error = getString(R.string.addw_adddef)
        } else {
            // The last two MyWord values are always written as 0 here.
            val mword = MyWord(
                wordid,
                bookid,
                kelime.text.toString(),
                btype,
                anlam.text.toString(),
                ornek.text.toString(),
                syn.text.toString(),
                0,
                0
            )
            WordsData.getInstance(this).addNewWord(mword)
            // Set before the add-mode branch, so the caller gets RESULT_OK even after several
            // words were added.
            setResult(Activity.RESULT_OK)
            // exit if edit
            if (wordid > 0) {
                finish()
            }
            //else stay for new words
            val gorun = findViewById<TextView>(R.id.eklenentxt)
            gorun.text = mword.word + getString(R.string.addw_addedvoc)
            kelime.setText("")
            anlam.setText("")
            ornek.setText("")
            syn.setText("")

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Stores word books and their words in a SQLite database with two tables, books and words, where
 * words.book holds the id of a row in books. Reads turn cursor rows into WordBook or MyWord
 * objects, passing book names, def and ex through textToUser. Writes pass those same fields
 * through textToDatabase first, so the two conversions must stay paired. Each method opens
 * readableDatabase or writableDatabase on its own, and only some of them close it afterwards. Word
 * lists are sorted by correct minus wrong in ascending order, so the least-known words come first.
 */
package com.zallaria.wordsapp.DataBase

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.Model.WordBook
import com.zallaria.wordsapp.Model.textToDatabase
import com.zallaria.wordsapp.Model.textToUser

/**
 * Database singleton, accessed through its companion object.
 */
class WordsData private constructor (var context: Context)
    : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION){
    /**
     * The constructor is private, so the lambda handed to DataSingleton is the only place in this
     * class where a WordsData is built from a Context.
     */
    companion object : DataSingleton<WordsData, Context>({ WordsData(it) }){
        // Passed to SQLiteOpenHelper; because onUpgrade and onDowngrade only log, raising this
        // number changes no schema on an existing database.
        private var DATABASE_VERSION = 1

        private var DATABASE_NAME = "wordsapp.db"
    }

    /**
     * Only logs the old version; no ALTER or re-create runs, so new columns never reach databases
     * created before them.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldv: Int, newv: Int) {
        Log.i("upgradedatabase", oldv.toString());
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade, with a log
     * entry, so opening with a lower version continues on the existing schema.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        Log.i("downgraded", oldVersion.toString());
    }

    override fun onCreate(db: SQLiteDatabase) {
        // notif defaults to 1, which getNotifEnabledBooks treats as enabled; addNewBook always
        // supplies notif, so the default applies only to inserts that leave it out.
        val BOOK_TABLE_CREATE = "CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, language TEXT, bcolor TEXT, notif INTEGER DEFAULT 1);"
        db.execSQL(BOOK_TABLE_CREATE)

        // book is a plain integer with no foreign key, so deleteBook has to remove a book's words
        // itself; correct and wrong start at 0 and feed the correct - wrong ordering used by the
        // list queries.
        val WORDS_TABLE_CREATE = "CREATE TABLE words (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "book INTEGER, " +
                "word TEXT, " +
                "type INTEGER DEFAULT 0, " +
                "def TEXT, " +
                "ex TEXT, " +
                "syn TEXT, " +
                "correct INTEGER DEFAULT 0, " +
                "wrong INTEGER DEFAULT 0" +
                ");"

        db.execSQL(WORDS_TABLE_CREATE)
    }

    /**
     * Returns true only when books has a sutid column and at least one row; onCreate never creates
     * that column.
     */
    fun sutVar(): Boolean {
        val db = readableDatabase
        val query = "SELECT sutid FROM books"
        // Without a sutid column in books the query throws, which means no.
        val cursor = try { db.rawQuery(query, null) } catch (e: SQLiteException) { db.close(); return false }
        val sutdone: Boolean = !(cursor == null || cursor.count <= 0)
        cursor.close()
        db.close()
        return sutdone
    }

    /**
     * Deleting an id that does not exist changes nothing and raises no error.
     */
    fun deleteWord(id: Int) {
        val db = writableDatabase
        val query = "DELETE FROM words Where id = $id"
        db.execSQL(query)
        db.close()
    }

    /**
     * Returns null when no book has this id; a null bcolor becomes an empty string, and the fifth
     * WordBook argument is always 0 here.
     */
    fun getBook(id: Int): WordBook?{
        val db = readableDatabase
        var wordBook: WordBook? = null
        val query = "SELECT * FROM books Where id = $id"
        val cursor = db.rawQuery(query, null)
        if (cursor != null && cursor.count > 0){
            cursor.moveToFirst()
            var bookColor: String? = ""
            val bookid = cursor.getInt(cursor.getColumnIndex("id"))
            val bookName = cursor.getString(cursor.getColumnIndex("name"))
            val bookLanguage = cursor.getString(cursor.getColumnIndex("language"))
            bookColor = cursor.getString(cursor.getColumnIndex("bcolor"))
            if (bookColor == null) bookColor = ""
            val notif = cursor.getInt(cursor.getColumnIndex("notif"))
            Log.i("bookcolor", bookColor)
            wordBook = WordBook(bookid, textToUser(bookName), bookLanguage, bookColor, 0, notif)
        }
        cursor.close()
        db.close()
        return wordBook
    }

    /**
     * COUNT always yields one row, so a book without words gives 0; this method leaves the
     * database open.
     */
    fun getWordsCount(id: Int): Int{
        val db = readableDatabase
        val query = "SELECT COUNT(id) FROM words Where book = $id"
        val cursor = db.rawQuery(query, null)
        var count = 0
        if (cursor != null && cursor.count > 0){
            cursor.moveToFirst()
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    /**
     * Result order is [word count, total correct, total wrong]; COUNT(*) always returns a row, so
     * the zero array is kept only if rawQuery gives a null cursor.
     */
    fun getBookStats(id: Int): IntArray {
        val query = "SELECT COUNT(*), SUM(correct), SUM(wrong) FROM words Where book = $id"
        val db = readableDatabase
        var stats = intArrayOf(0, 0, 0)
        val cursor = db.rawQuery(query, null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            stats = intArrayOf(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2))
        }
        cursor.close()
        return stats
    }

    /**
     * Counts the words of one book that have the given type value; 0 when none match.
     */
    fun getTypeCount(typ: Int, book: Int): Int{
        val query = "SELECT COUNT(id) FROM words Where book = $book AND type = $typ"
        val db = readableDatabase
        var count = 0
        val cursor = db.rawQuery(query, null)
        if (cursor != null && cursor.count > 0){
            cursor.moveToFirst()
            count = cursor.getInt(0)
        }
        cursor.close()
        db.close()
        return count
    }

    /**
     * An id above 0 updates that row and otherwise inserts a new one. The update leaves book,
     * correct and wrong unchanged, while the insert lets correct and wrong take their default of
     * 0. Only def and ex are encoded; word and syn are stored as given.
     */
    fun addNewWord(word: MyWord){
        val query = "INSERT INTO words (book, word, type, def, ex, syn) VALUES (?, ?, ?, ?, ?, ?)"
        val queryU = "UPDATE words SET word = ?, type = ?, def = ?, ex = ?, syn = ? WHERE id = ?"
        val db = writableDatabase
        if (word.id > 0) {
            db.execSQL(queryU, arrayOf<Any?>(word.word, word.type, textToDatabase(word.def),
                    textToDatabase(word.ex), word.syn, word.id))
        } else {
            db.execSQL(query, arrayOf<Any?>(word.book, word.word, word.type, textToDatabase(word.def),
                    textToDatabase(word.ex), word.syn))
        }
    }

    /**
     * Resets both counters for every word of the book, which puts all of them on an equal footing
     * in the correct - wrong ordering.
     */
    fun clearScores(id: Int){
        val query = "UPDATE words SET correct = 0, wrong = 0 Where book = $id"
        val db = writableDatabase
        db.execSQL(query)
        db.close()
    }

    /**
     * The book row goes first, then its words, as two separate statements with no transaction
     * around them.
     */
    fun deleteBook(id: Int){
        val queryBook = "DELETE From books Where id = $id"
        val queryWords = "DELETE From words Where book = $id"
        val db = writableDatabase
        db.execSQL(queryBook)
        db.execSQL(queryWords)
        db.close()
    }

    /**
     * Runs the given SQL text unchanged on the writable database, with no bound arguments, and
     * returns no result.
     */
    fun runQuery(query: String){
        val db = writableDatabase
        db.execSQL(query)
        db.close()

    }

    /**
     * An existing id sends the book to updateBook; otherwise a new row is inserted, with only the
     * name encoded.
     */
    fun addNewBook(book: WordBook){
        if (book.id > 0) {
            updateBook(book)
            return
        }
        val query = "INSERT INTO books (name, language, bcolor, notif) VALUES " +
                "(?, ?, ?, ?)"
        writableDatabase.execSQL(query, arrayOf<Any?>(textToDatabase(book.name), book.language, book.color, book.notif))
    }

    /**
     * Overwrites all four editable columns of the row matching book.id.
     */
    fun updateBook(book: WordBook){
        val query = "UPDATE books SET name = ?, "+
                "language = ?, bcolor = ?, notif = ? WHERE id = ?"
        Log.i("dataentry", query)
        writableDatabase.execSQL(query, arrayOf<Any?>(textToDatabase(book.name), book.language, book.color, book.notif, book.id))
    }

    /**
     * Newest books first because ids autoincrement and are sorted descending; an empty table gives
     * an empty list.
     */
    fun getBookList(): ArrayList<WordBook>{
        val db = readableDatabase
        val bookList: ArrayList<WordBook> = arrayListOf()
        var bookColor: String?
        val query = "SELECT * FROM books ORDER BY id DESC"
        val cursor = db.rawQuery(query, null)
        if (cursor != null && cursor.count > 0){
            cursor.moveToFirst()
            do {
                val bookid = cursor.getInt(cursor.getColumnIndex("id"))
                val bookName = cursor.getString(cursor.getColumnIndex("name"))
                val bookLanguage = cursor.getString(cursor.getColumnIndex("language"))
                bookColor = cursor.getString(cursor.getColumnIndex("bcolor"))
                val notif = cursor.getInt(cursor.getColumnIndex("notif"))
                if (bookColor == null) bookColor = ""

                Log.i("bookcolor", bookColor)
                val newBook = WordBook(bookid, textToUser(bookName), bookLanguage, bookColor, 0, notif)

                bookList.add(newBook)
            }while (cursor.moveToNext())
        }
        cursor.close()
        return bookList
    }

    /**
     * Returns null when no word has this id; def and ex are decoded and syn is returned as stored.
     */
    fun getWord(id: Int): MyWord? {
        val query = "SELECT * FROM words WHERE id = " + id
        val db = readableDatabase
        var word: MyWord? = null
        val cursor = db.rawQuery(query, null)
        if(cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val wordId = cursor.getInt(cursor.getColumnIndex("id"))
            val book = cursor.getInt(cursor.getColumnIndex("book"))
            val wordWord = cursor.getString(cursor.getColumnIndex("word"))
            val type = cursor.getInt(cursor.getColumnIndex("type"))
            val def = textToUser(cursor.getString(cursor.getColumnIndex("def")))
            val ex = textToUser(cursor.getString(cursor.getColumnIndex("ex")))
            val syn = cursor.getString(cursor.getColumnIndex("syn"))
            val kc = cursor.getInt(cursor.getColumnIndex("correct"))
            val kw = cursor.getInt(cursor.getColumnIndex("wrong"))

            word = MyWord(wordId, book, wordWord, type, def, ex, syn, kc, kw)
        }
        cursor.close()
        db.close()
        return word
    }

    /**
     * Collects ids of books whose notif is exactly 1 and returns a read-only copy of the list.
     */
    fun getNotifEnabledBooks(): List<Int>{
        val ids = arrayListOf<Int>()
        val query = "SELECT id FROM books WHERE notif = 1"
        val cursor = readableDatabase.rawQuery(query, null)
        if(cursor != null && cursor.count > 0) {
            cursor.moveToFirst()

            do{
                ids.add(cursor.getInt(cursor.getColumnIndex("id")))

            }while (cursor.moveToNext())
        }

        cursor.close()
        return ids.toList()
    }

    /**
     * The inner query takes up to 60 of the lowest-scoring words from the given books, and the
     * outer query picks one of them at random. The ids are written in through the list's toString:
     * for example, [3, 5] becomes "IN ([3, 5])", which the replace calls below turn into "IN (3,
     * 5)".
     */
    fun getNotifWord(ids: List<Int>): MyWord?{

        val query = "SELECT * FROM words WHERE id IN (SELECT id FROM words WHERE book IN (${ids}) " +
                "ORDER BY correct - wrong ASC Limit 60) ORDER BY RANDOM() LIMIT 1";

        val db = readableDatabase

        var word: MyWord? = null
        // The list's brackets from toString() are turned into the SQL parentheses
        val cursor = db.rawQuery(query.replace("([", "(").replace("])",")"), null)
        if(cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val wordId = cursor.getInt(cursor.getColumnIndex("id"))
            val book = cursor.getInt(cursor.getColumnIndex("book"))
            val wordWord = cursor.getString(cursor.getColumnIndex("word"))
            val type = cursor.getInt(cursor.getColumnIndex("type"))
            val def = textToUser(cursor.getString(cursor.getColumnIndex("def")))
            val ex = textToUser(cursor.getString(cursor.getColumnIndex("ex")))
            val syn = cursor.getString(cursor.getColumnIndex("syn"))
            val kc = cursor.getInt(cursor.getColumnIndex("correct"))
            val kw = cursor.getInt(cursor.getColumnIndex("wrong"))

            word = MyWord(wordId, book, wordWord, type, def, ex, syn, kc, kw)
        }
        cursor.close()
        db.close()
        return word
    }

    /**
     * A null or empty search returns every word of the book, up to limit. Otherwise the search is
     * bound as "%search%", so "ab" matches "cabin" by substring; SQLite's LIKE ignores case for
     * ASCII letters.
     */
    fun getWordList(book: Int, limit: Int = 10000, search: String? = null): ArrayList<MyWord> {

        var query = "SELECT * FROM words WHERE book = $book ORDER BY correct - wrong ASC LIMIT $limit"
        var args: Array<String>? = null
        if (!search.isNullOrEmpty()) {
            query = "SELECT * FROM words WHERE book = $book AND word like ? ORDER BY correct - wrong ASC LIMIT $limit"
            args = arrayOf("%$search%")
        }
        val db = readableDatabase
        val wordList = ArrayList<MyWord>()
        var word: MyWord
        val cursor = db.rawQuery(query, args)
        if(cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do{
                val wordId = cursor.getInt(cursor.getColumnIndex("id"))
                val book = cursor.getInt(cursor.getColumnIndex("book"))
                val wordWord = cursor.getString(cursor.getColumnIndex("word"))
                val type = cursor.getInt(cursor.getColumnIndex("type"))
                val def = textToUser(cursor.getString(cursor.getColumnIndex("def")))
                val ex = textToUser(cursor.getString(cursor.getColumnIndex("ex")))
                val syn = cursor.getString(cursor.getColumnIndex("syn"))
                val kc = cursor.getInt(cursor.getColumnIndex("correct"))
                val kw = cursor.getInt(cursor.getColumnIndex("wrong"))

                word = MyWord(wordId, book, wordWord, type, def, ex, syn, kc, kw)

                wordList.add(word)
            }while (cursor.moveToNext())
        }
        cursor.close()
        db.close()

        return wordList
    }

    /**
     * Runs a query supplied by the caller as it is. Its rows must contain all nine word columns
     * read below, for example SELECT * FROM words, and the result keeps the order of those rows.
     */
    fun getRandomList(query: String): ArrayList<MyWord>{
        val db = readableDatabase
        val wordList = ArrayList<MyWord>()
        var word: MyWord
        val cursor = db.rawQuery(query, null)
        if(cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do{
                val wordId = cursor.getInt(cursor.getColumnIndex("id"))
                val book = cursor.getInt(cursor.getColumnIndex("book"))
                val wordWord = cursor.getString(cursor.getColumnIndex("word"))
                val type = cursor.getInt(cursor.getColumnIndex("type"))
                val def = textToUser(cursor.getString(cursor.getColumnIndex("def")))
                val ex = textToUser(cursor.getString(cursor.getColumnIndex("ex")))
                val syn = cursor.getString(cursor.getColumnIndex("syn"))
                val kc = cursor.getInt(cursor.getColumnIndex("correct"))
                val kw = cursor.getInt(cursor.getColumnIndex("wrong"))

                word = MyWord(wordId, book, wordWord, type, def, ex, syn, kc, kw)

                wordList.add(word)
            }while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return wordList
    }
}

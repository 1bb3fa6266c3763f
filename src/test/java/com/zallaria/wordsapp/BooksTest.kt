package com.zallaria.wordsapp

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class BooksTest : AppTest() {
    @Test
    fun startListsBooksNewestFirst() {
        val older = addBook("Travel", "fr")
        addWords(older, 2)
        addBook("Work", "de")
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(2, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Work", first.findViewById<TextView>(R.id.bookname).text)
        assertEquals("Travel", second.findViewById<TextView>(R.id.bookname).text)
        assertEquals("French", second.findViewById<TextView>(R.id.booklang).text)
        waitUntil { second.findViewById<TextView>(R.id.bookscore).text.isNotEmpty() }
        assertEquals("2", second.findViewById<TextView>(R.id.wordcount).text)
        assertEquals("%0", second.findViewById<TextView>(R.id.bookscore).text)
    }
}

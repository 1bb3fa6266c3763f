/*
 * Displays a list of word books in a RecyclerView, one row per WordBook, with its name, language
 * name, word count, an optional coloured cover and two percentage figures. onBindViewHolder first
 * fills the row from the WordBook. It then routes the row's menu and click targets to MainActivity
 * callbacks. Last, it launches a coroutine that reads the book's stats from WordsData on the IO
 * dispatcher and writes them back on Main. The adapter owns booklist, and add, addAll, removeAt
 * and removeAll each change it and notify the RecyclerView.
 */
package com.zallaria.wordsapp.Adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.MainActivity
import com.zallaria.wordsapp.R
import com.zallaria.wordsapp.Model.WordBook
import com.zallaria.wordsapp.Model.countryIndex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BooksAdapter(

    private var booklist: ArrayList<WordBook>,
    internal var context: Context
) : RecyclerView.Adapter<BooksAdapter.MyViewHolder>() {

    /**
     * Created once with the adapter; only setScoreAndCount reads from it.
     */
    var dbase: WordsData = WordsData.getInstance(context)


    inner class MyViewHolder  (view: View) :
        RecyclerView.ViewHolder( view ){
        var bookmenu : ImageView = view.findViewById(R.id.itemmenu)
        var bookimage : ImageView = view.findViewById(R.id.bookimage)
        var bookname : TextView = view.findViewById(R.id.bookname)
        var booklang : TextView = view.findViewById(R.id.booklang)
        var bookscore : TextView = view.findViewById(R.id.bookscore)
        var bookcomp : TextView = view.findViewById(R.id.bookcompleted)
        var wordcount : TextView = view.findViewById(R.id.wordcount)
        var bookLay : LinearLayout = view.findViewById(R.id.bookbackLay)
        // Null until the first bind; afterwards it holds the stats coroutine launched for the book
        // this holder currently shows.
        var statsJob : Job? = null

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BooksAdapter.MyViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_booklist, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BooksAdapter.MyViewHolder, position: Int) {
        var book = booklist[position]
        holder.bookname.text = book.name
        holder.booklang.text = getCountryName(book.language)
        holder.wordcount.text = book.count.toString()

        // Colour strings of four characters or fewer are skipped; longer ones go to
        // Color.parseColor, which throws IllegalArgumentException if the string is not a parsable
        // colour.
        if (book.color.length > 4 ){
            val shape = AppCompatResources
                .getDrawable(context, R.drawable.shape_bookback)
            // With PorterDuff SRC the filter paints the shape's pixels in the solid book colour.
            shape?.setColorFilter(Color.parseColor(book.color), PorterDuff.Mode.SRC)
            holder.bookimage.background = shape
        }
        holder.bookmenu.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val popup = PopupMenu(context, holder.bookmenu)
                popup.inflate(R.menu.recycle_menu)
                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // Each action receives the WordBook captured at bind time, not a position.
                        when (item.itemId) {
                            R.id.booksil -> {
                                // Every callback is reached only when the context is a
                                // MainActivity; with any other context the click does nothing.
                                if (context is MainActivity) {
                                    val returnfun = context as MainActivity
                                    returnfun.deleteBook(book)
                                }
                            }
                            R.id.bookedit -> {
                                if (context is MainActivity) {
                                    val returnfun = context as MainActivity
                                    returnfun.editBook(book)
                                }
                            }
                            R.id.clearscores -> {
                                if (context is MainActivity) {
                                    val returnfun = context as MainActivity
                                    returnfun.clearScores(book)
                                }
                            }

                        }
                        // True marks the click as handled for every item id, including ones not
                        // listed above.
                        return true
                    }
                }
                )
                popup.show()
            }
        })
        holder.bookLay.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (context is MainActivity) {
                    val returnfun = context as MainActivity
                    // The holder's current position, so rows moved by a delete open their own book.
                    returnfun.openWordListe(holder.adapterPosition)
                }
            }
        })
        holder.bookcomp.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (context is MainActivity) {
                    val returnfun = context as MainActivity
                    // Passes the displayed text, such as "%45", so the value is whatever the
                    // latest stats load wrote, or the layout's initial text if the load has not
                    // finished.
                    returnfun.showCompletion(holder.bookcomp.text.toString())
                }
            }
        })
        holder.bookscore.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (context is MainActivity) {
                    val returnfun = context as MainActivity
                    returnfun.showScore(holder.bookscore.text.toString())
                }
            }

        })

        // Stats are loaded for each bind after the static fields are set, so the word count from
        // book.count is later replaced by counts[0]. A rebound holder drops its earlier book's load.
        holder.statsJob?.cancel()
        holder.statsJob = CoroutineScope(Dispatchers.Main).launch{

            // Suspends inside the launched coroutine; the database read itself runs on IO.
            setScoreAndCount(book.id, holder.bookcomp,holder.bookscore, holder.wordcount)
        }
    }

    override fun getItemCount(): Int {

        // Row count always follows booklist, so every change to it must be followed by a notify
        // call.
        return booklist.size
    }

    fun removeAll() {
        booklist.clear()
        notifyDataSetChanged()
    }

    fun removeAt(pos: Int) {
        // pos must lie in 0 until size, or the lookup throws IndexOutOfBoundsException.
        booklist.remove(booklist[pos])
        notifyItemRemoved(pos)
    }

    /**
     * The parameter shadows the field. Each element is appended through add, giving one insert
     * notification per book.
     */
    fun addAll(booklist: ArrayList<WordBook>) {
        for (result in booklist) {
            add(result)
        }
    }

    fun add(book: WordBook) {
        booklist.add(book)
        // After the append the new book sits at the last index, size - 1.
        notifyItemInserted(booklist.size - 1)
    }


    fun getCountryName(lang:String):String{
        var result: String
        var langcodes = context.resources.getStringArray(R.array.books_codes_array)
        // Index and name are read from two parallel string arrays, so their entries must stay in
        // the same order.
        var index = countryIndex(lang,langcodes)
        result = context.resources.getStringArray(R.array.books_array)[index]
        return result
    }


    suspend fun setScoreAndCount(id: Int, comp: TextView, sco: TextView, num: TextView) {
        return withContext(Dispatchers.IO) {
            // The returned array must have at least three entries, since indexes 0 to 2 are read
            // below.
            var counts = dbase.getBookStats(id)
            Log.i("bookstats","${counts[0]}, ${counts[1]}, ${counts[2]}" )
            withContext(Dispatchers.Main) {
                // Formats as a leading percent sign, e.g. "%75".
                comp.text = "%${getYuzdeTamam(counts)}"
                sco.text = "%${getYuzdeBasari(counts)}"
                num.text = counts[0].toString()
            }

        }
    }

    fun getYuzdeBasari(data : IntArray): Int {
        // Answered is the sum of entries 1 and 2, with entry 1 counted as successes. For [10, 30,
        // 10]: 100 * 30 / 40 = 75. With nothing answered the result stays 0, avoiding division by
        // zero.
        val answered =(data[1] + data[2])
        var rate = 0
        if(answered > 0) {
            rate = ((100.00 * data[1])/answered.toDouble()).toInt()
        }
        return rate
    }

    // Answered trials relative to 120 trials per word, weighted by the success ratio
    fun getYuzdeTamam(data : IntArray): Int {
        val answered =(data[1] + data[2])
        var rate = 0
        if(answered > 0){
            var trialnumberforword = 120
            // For [10, 30, 10]: completion = 40 / (10 * 120) * 100 ≈ 3.33, then 3.33 * 30 / 40 =
            // 2.5, truncated to 2. If entry 0 is 0 while answers exist, the division yields
            // Infinity and toInt gives Int.MAX_VALUE.
            val completion = answered.toDouble() / (data[0].toDouble() * trialnumberforword.toDouble()) *100
            rate = (completion * data[1] / answered.toDouble()).toInt()
        }
        return rate
    }

}

/*
 * Shows rows of MyWord entries, each with its word colored by type, its definition, a play button
 * and a circle colored from the word's correct and wrong counts. puanHesapla turns those counts
 * into a score from 0 to 100, and percentToRGB turns the score into a color running from green to
 * red. The add, addAll, replace, remove and removeAll methods change the backing list in place and
 * then send the matching RecyclerView notification.
 */
package com.zallaria.wordsapp.Adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.R
import com.zallaria.wordsapp.View.WordList
import com.mikhaellopez.circleview.CircleView

import java.util.ArrayList

/**
 * wordlist holds the caller's own list object, so the mutating methods below also change that list
 * for whoever passed it in.
 */
class WordsAdapter(private var wordlist: ArrayList<MyWord>, internal var context: Context) : RecyclerView.Adapter<WordsAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var wordtext: TextView
        var worddef: TextView
        var soundicon: ImageButton
        var succolor: CircleView

        init {
            wordtext = view.findViewById(R.id.wordtext)
            worddef = view.findViewById(R.id.worddef)
            soundicon = view.findViewById(R.id.playicon)
            succolor = view.findViewById(R.id.wordColor)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_wordlist, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val nword = wordlist[position]

        holder.wordtext.text = nword.word
        holder.wordtext.setTextColor(getTypeColor(nword.type))
        holder.worddef.text = nword.def

        // The tap plays the word only when the adapter was built with a WordList context; with any
        // other context it does nothing.
        holder.soundicon.setOnClickListener {
            if (context is WordList) {
                (context as WordList).playVocabulary(nword.word)
            }
        }

        holder.succolor.setCircleColor(percentToRGB(puanHesapla(nword.correct,nword.wrong)))
    }

    override fun getItemCount(): Int {
        return wordlist.size
    }

    fun removeAll(){
        wordlist.clear()
        notifyDataSetChanged()
    }

    /**
     * Each word goes through add, so every word fires its own notifyItemInserted.
     */
    fun addAll(wlist: ArrayList<MyWord>){
        for(w in wlist)
            this.add(w)
    }

    fun add(word: MyWord){
        wordlist.add(word)
        notifyItemInserted(wordlist.size - 1)
    }

    fun replace(word:MyWord , pos : Int){
        wordlist[pos] = word
        notifyItemChanged(pos)
    }

    fun remove(position: Int) {
        wordlist.remove(wordlist[position])
        notifyItemRemoved(position)
    }

     fun getTypeColor(type:Int):Int{
        return when(type){
            1 -> context.resources.getColor(R.color.colorNoun)
            2 -> context.resources.getColor(R.color.colorVerb)
            3 -> context.resources.getColor(R.color.colorAdj)
            4 -> context.resources.getColor(R.color.colorAdv)
            else -> context.resources.getColor(R.color.colorOther)
        }
    }


    /**
     * A score of 0 gives green (0,255,30), 100 gives red (255,0,30), and 91 gives (232,22,30).
     */
    fun percentToRGB(not: Int): Int {
        val nR = not * 255 / 100
        val nG = (100 - not) * 255 / 100

        return Color.rgb(nR,nG,30)
    }

    /**
     * Only the surplus of d over y counts. For example, d=10 and y=1 give f=9, positive_a=0.1,
     * x=91*0.1=9.1, and a return of 91. A surplus of 0 or less gives x=0.901 and returns 100. A
     * surplus of exactly 90 returns 0, and any larger surplus is capped at 0.99 and returns 2.
     */
    fun puanHesapla(d: Int, y: Int):Int {
        var positive_a: Double

        val f = d - y

        positive_a = if (f > 0) {
            f / 90.0
        } else {
            0.01
        }

        if (positive_a > 1) {
            positive_a = 0.99
        }

        val x = (90 + positive_a * 10) * positive_a

        return 100 - x.toInt()

    }

}

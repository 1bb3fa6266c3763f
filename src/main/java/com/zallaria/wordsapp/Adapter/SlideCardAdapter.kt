/*
 * Binds a list of MyWord entries to cards inflated from slide_card_layout, one card per list
 * position. onBindViewHolder hands each word to its holder's setData, which fills the four text
 * views, colors the word through the adapter's getTypeColor and shows or hides the example block.
 */
package com.zallaria.wordsapp.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.R

import java.util.ArrayList

class SlideCardAdapter(var wordList : ArrayList<MyWord> , val context : Context) : RecyclerView.Adapter<SlideCardAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideCardAdapter.ViewHolder {
        val view : View = LayoutInflater.from(parent.context).inflate(R.layout.slide_card_layout,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlideCardAdapter.ViewHolder, position: Int) {
        holder.setData(wordList[position])
    }

    override fun getItemCount(): Int {
        return wordList.size
    }

    /**
     * Inner so that setData can reach getTypeColor, which reads colors through the adapter's
     * context.
     */
    inner class ViewHolder(view:View) : RecyclerView.ViewHolder(view) {
        val wword = view.findViewById<TextView>(R.id.kelime)
        val wdef = view.findViewById<TextView>(R.id.tranlam)
        val wsyn = view.findViewById<TextView>(R.id.synonim)
        val wex = view.findViewById<TextView>(R.id.example)
        val lay = view.findViewById<LinearLayout>(R.id.anlambloc)
        val exlay = view.findViewById<LinearLayout>(R.id.exampLay)


        fun setData(myWord: MyWord?) {
            // A null word or missing type falls back to 0, which getTypeColor maps to colorOther.
            wword.setTextColor(getTypeColor(myWord?.type ?: 0 ))
            wword.setText(myWord?.word)
            wdef.setText(myWord?.def)
            wsyn.setText(myWord?.syn)
            wex.setText(myWord?.ex)

            // Show the example block only when there is a meaningful example text
            if(myWord!!.ex.length > 4){
                exlay.visibility = LinearLayout.VISIBLE
            }else{
                exlay.visibility = LinearLayout.GONE
            }

        }
    }

    /**
     * Type codes 1 to 4 map to the noun, verb, adjective and adverb colors; every other value,
     * including 0 and negatives, gets colorOther.
     */
    fun getTypeColor(type:Int):Int{
        return when(type){
            1 -> context.resources.getColor(R.color.colorNoun)
            2 -> context.resources.getColor(R.color.colorVerb)
            3 -> context.resources.getColor(R.color.colorAdj)
            4 -> context.resources.getColor(R.color.colorAdv)
            else -> context.resources.getColor(R.color.colorOther)
        }
    }


}

/*
 * Each cell of the colour grid is one plain View filled with one entry of colors. Positions index
 * that array directly, and each item's id is simply its position.
 */
package com.zallaria.wordsapp.Adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter

/**
 * ColorPicker's grid adapter: one swatch of the given colour a cell.
 */
class ColorAdapter(private val context: Context, private val colors: IntArray) : BaseAdapter() {

    override fun getCount(): Int {
        return colors.size
    }

    override fun getItem(position: Int): Any {
        return colors[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val swatch = convertView ?: View(context)
        // Converts 64 dp to pixels each time a cell is bound, so a density of 2.0 gives a 128 px
        // tall cell. The width matches the grid column. AbsListView.LayoutParams is the type a
        // grid's children must carry.
        val size = (64 * context.resources.displayMetrics.density).toInt()
        swatch.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
        swatch.setBackgroundColor(colors[position])
        return swatch
    }
}

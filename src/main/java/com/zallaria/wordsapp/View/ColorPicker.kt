/*
 * Shows the colors of the sururenkler integer array in a grid and returns the tapped one to the
 * caller. A tap puts "renkno" as position + 1 into the result with RESULT_OK and closes the
 * screen. Leaving without a tap sets no result.
 */
package com.zallaria.wordsapp.View

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
import com.zallaria.wordsapp.Adapter.ColorAdapter
import com.zallaria.wordsapp.R

class ColorPicker : AppCompatActivity() {
    var gridView: GridView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_picker)
        val renklist = resources.getIntArray(R.array.sururenkler)
        gridView = findViewById(R.id.gridView1)
        gridView?.setAdapter(ColorAdapter(this,renklist))

        gridView?.setOnItemClickListener {
                parent,
                view,
                position,
                id ->
            val resultIntent = Intent()
            Log.i("sururenksec",position.toString())
            // 1-based: the first cell gives renkno 1.
            resultIntent.putExtra("renkno", position + 1)
            setResult(Activity.RESULT_OK, resultIntent);
            this.finish()
        }
    }

}

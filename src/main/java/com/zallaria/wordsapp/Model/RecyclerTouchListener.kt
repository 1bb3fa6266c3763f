/*
 * Turns raw touches on a RecyclerView into row taps and long presses. A GestureDetector classifies
 * each event. onInterceptTouchEvent sends a tap to the listener. The detector's onLongPress
 * callback sends a long press itself. Neither path consumes the touch, so the rows still get it.
 */
package com.zallaria.wordsapp.Model

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports taps and long presses on the rows of a RecyclerView, with the row's adapter position.
 */
class RecyclerTouchListener(context: Context, recyclerView: RecyclerView, private val clickListener: ClickListener?)
    : RecyclerView.OnItemTouchListener {

    /**
     * Both callbacks get the row view found under the touch and that row's adapter position.
     */
    interface ClickListener {
        fun onClick(view: View?, position: Int)
        fun onLongClick(view: View?, position: Int)
    }

    /**
     * The detector needs each event of the gesture to recognise a tap or a long press. It only
     * receives those that onInterceptTouchEvent passes on, which are the ones over a row.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true here is what makes onTouchEvent report a finished tap to
        // onInterceptTouchEvent.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // The row is looked up again from the press coordinates, because the detector does not
            // know which row the gesture began on.
            val child = recyclerView.findChildViewUnder(e.x, e.y)
            if (child != null) {
                clickListener?.onLongClick(child, recyclerView.getChildAdapterPosition(child))
            }
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        // The detector is only fed while the touch is over a row. It returns true only for the
        // event that completes a single tap, so onClick fires once per tap.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            clickListener?.onClick(child, rv.getChildAdapterPosition(child))
        }
        // Returning false never steals the gesture, so the RecyclerView still scrolls and the rows
        // still handle their own clicks.
        return false
    }

    /**
     * Nothing is handled here, because onInterceptTouchEvent never returns true.
     */
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}

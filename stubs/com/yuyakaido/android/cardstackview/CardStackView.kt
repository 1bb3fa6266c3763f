// Small replacement for the CardStackView library, which is not served: a RecyclerView that shows
// its adapter's items as a stack of cards, the top card in front.
package com.yuyakaido.android.cardstackview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class CardStackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RecyclerView(context, attrs, defStyle) {

    /**
     * Takes the top card off the stack. As with an animated swipe, the card leaves after this
     * returns, once the main thread runs again.
     */
    fun swipe() {
        val manager = layoutManager
        if (manager is CardStackLayoutManager) {
            post { manager.swipeTopCard() }
        }
    }
}

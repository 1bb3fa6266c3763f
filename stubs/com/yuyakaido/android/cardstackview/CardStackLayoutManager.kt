// Small replacement for the CardStackView library, which is not served: lays out the top cards of
// the stack and takes them off one by one, reporting each to the CardStackListener.
package com.yuyakaido.android.cardstackview

import android.content.Context
import android.view.View
import android.view.animation.Interpolator
import androidx.recyclerview.widget.RecyclerView

class CardStackLayoutManager(private val context: Context, private val listener: CardStackListener)
    : RecyclerView.LayoutManager() {

    private var topPosition = 0
    private var appearedPosition = -1
    private var visibleCount = 3
    private var translationInterval = 8.0f
    private var scaleInterval = 0.95f
    private var stackFrom = StackFrom.None
    private var swipeSetting = SwipeAnimationSetting.Builder().build()

    fun setStackFrom(stackFrom: StackFrom) { this.stackFrom = stackFrom }
    fun setVisibleCount(visibleCount: Int) { this.visibleCount = visibleCount }
    fun setTranslationInterval(interval: Float) { translationInterval = interval }
    fun setScaleInterval(interval: Float) { scaleInterval = interval }
    /**
     * These setters ignore their argument in this stub, so swipe threshold, rotation, allowed
     * directions, horizontal scrolling, swipeable method and overlay interpolator change nothing.
     * In the CardStackView library they control how cards are dragged and swiped.
     */
    fun setSwipeThreshold(threshold: Float) {}
    fun setMaxDegree(degree: Float) {}
    fun setDirections(directions: List<Direction>) {}
    fun setCanScrollHorizontal(canScroll: Boolean) {}
    fun setSwipeableMethod(method: SwipeableMethod) {}
    fun setOverlayInterpolator(interpolator: Interpolator) {}
    fun setSwipeAnimationSetting(setting: SwipeAnimationSetting) { swipeSetting = setting }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val last = minOf(topPosition + visibleCount, state.itemCount) - 1
        // Cards further back are added first, so the top card is drawn in front.
        for (position in last downTo topPosition) {
            val card = recycler.getViewForPosition(position)
            addView(card)
            measureChildWithMargins(card, 0, 0)
            layoutDecorated(card, paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
            val depth = position - topPosition
            val scale = Math.pow(scaleInterval.toDouble(), depth.toDouble()).toFloat()
            card.scaleX = scale
            card.scaleY = scale
            val offset = depth * translationInterval * context.resources.displayMetrics.density
            card.translationY = if (stackFrom == StackFrom.Top) -offset else offset
        }
        val top = findViewByPosition(topPosition)
        if (top != null && appearedPosition != topPosition) {
            appearedPosition = topPosition
            listener.onCardAppeared(top, topPosition)
        }
    }

    override fun onItemsChanged(recyclerView: RecyclerView) {
        // New data starts the stack again at its first card.
        topPosition = 0
        appearedPosition = -1
    }

    internal fun swipeTopCard() {
        val top = findViewByPosition(topPosition) ?: return
        listener.onCardDisappeared(top, topPosition)
        topPosition++
        listener.onCardSwiped(swipeSetting.direction)
        requestLayout()
    }
}

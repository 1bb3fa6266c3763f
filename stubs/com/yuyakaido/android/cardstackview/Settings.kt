// Small replacement for the CardStackView library, which is not served: the settings the app
// passes to the card stack.
package com.yuyakaido.android.cardstackview

import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator

/**
 * Defines card stack directions, durations and swipe modes; the animation builder defaults to
 * Right, Normal and an accelerating interpolator.
 */
enum class Direction {
    Left, Right, Top, Bottom;

    companion object {
        @JvmField
        val FREEDOM: List<Direction> = listOf(Left, Right, Top, Bottom)
    }
}

enum class Duration(val duration: Int) {
    Fast(100), Normal(200), Slow(500)
}

enum class StackFrom {
    None, Top, Bottom
}

enum class SwipeableMethod {
    AutomaticAndManual, Automatic, Manual, None
}

class SwipeAnimationSetting(val direction: Direction, val duration: Int, val interpolator: Interpolator) {

    class Builder {
        private var direction = Direction.Right
        private var duration = Duration.Normal.duration
        private var interpolator: Interpolator = AccelerateInterpolator()

        fun setDirection(direction: Direction) = apply { this.direction = direction }
        fun setDuration(duration: Int) = apply { this.duration = duration }
        fun setInterpolator(interpolator: Interpolator) = apply { this.interpolator = interpolator }
        fun build() = SwipeAnimationSetting(direction, duration, interpolator)
    }
}

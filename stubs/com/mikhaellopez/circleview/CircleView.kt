// Small replacement for the CircleView library, which is not served: a View that draws a filled
// circle in its colour, with a shadow of its shadow colour. Only the members this app calls.
package com.mikhaellopez.circleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CircleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var shadowColor = Color.TRANSPARENT

    fun setCircleColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setShadowColor(color: Int) {
        shadowColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = minOf(width, height) / 2f
        paint.setShadowLayer(radius / 8f, 0f, 0f, shadowColor)
        canvas.drawCircle(width / 2f, height / 2f, radius * 7f / 8f, paint)
    }
}

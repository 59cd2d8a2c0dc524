package ai.haystack.dating.customViews

import ai.haystack.dating.R
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * An arc drawn around the avatar that turns while the search runs. Made in code, so it takes an id
 * of its own for the constraints that place it.
 */
class ArcView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * context.resources.displayMetrics.density
        color = context.resources.getColor(R.color.login_bg_color)
    }

    init {
        id = View.generateViewId()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = paint.strokeWidth / 2
        canvas.drawArc(RectF(inset, inset, width - inset, height - inset), 0f, 90f, false, paint)
    }

    fun startAnimation() {
        ObjectAnimator.ofFloat(this, "rotation", 0f, 360f).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }
}

/*
 * Draws the face oval. Setting relativeWidth or a size change recomputes frameRect, and each draw
 * strokes the oval in the colour that faceFitted picks, with a gradient shader when
 * gradientOrientation is set. Every setter and applyColors invalidate the view, so a change
 * appears on the next draw.
 */
package com.zenmebex.liveness.sdk.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import com.zenmebex.liveness.sdk.R
import kotlin.math.cos
import kotlin.math.sin

// The oval frame the face is fitted into on the capture screen: relativeWidth wide and 4/3 of
// that high, centred. Green when the face is fitted, gray when not; a gradient towards yellow
// runs in gradientOrientation while a status icon is shown.
class FaceFrameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * frameRect is updated in place and never replaced, so a reference to it always sees the
     * current bounds.
     */
    val frameRect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke is 4 dp converted to pixels by the screen density; at density 2.75 that is 11
        // px.
        strokeWidth = 4 * resources.displayMetrics.density
    }
    private var fittedColor = 0
    private var idleColor = 0
    private var gradientColor = 0

    var relativeWidth = 0f
        set(value) {
            field = value
            updateFrame()
        }
    var faceFitted = false
        set(value) {
            field = value
            invalidate()
        }
    var gradientOrientation: GradientDrawable.Orientation? = null
        set(value) {
            field = value
            invalidate()
        }
    var debugVisualization = false
        set(value) {
            field = value
            invalidate()
        }

    init {
        applyColors(context)
    }

    fun applyColors(context: Context) {
        fittedColor = context.getColor(R.color.liveness_green)
        idleColor = context.getColor(R.color.liveness_gray)
        gradientColor = context.getColor(R.color.liveness_yellow)
        invalidate()
    }

    fun onScanCompleted() = invalidate()

    /**
     * The frame is recomputed once the view's size is known. Before the first layout, width and
     * height are 0, so a relativeWidth set early is only centred after this runs.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = updateFrame()

    private fun updateFrame() {
        // For example, in a 1080 by 1920 view with relativeWidth 600, the oval is 800 high and
        // frameRect becomes (240, 560, 840, 1360).
        val height = relativeWidth * 4 / 3
        frameRect.set(
            (width - relativeWidth) / 2, (this.height - height) / 2,
            (width + relativeWidth) / 2, (this.height + height) / 2
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val color = if (faceFitted) fittedColor else idleColor
        val orientation = gradientOrientation
        paint.color = color
        // The shader is set on every draw, so clearing gradientOrientation also clears the shader.
        paint.shader = orientation?.let { gradient(it, color) }
        canvas.drawOval(frameRect, paint)
        if (debugVisualization) {
            // The shader is cleared first so the debug rectangle is flat yellow. It stays cleared
            // until the next draw sets it again.
            paint.shader = null
            paint.color = gradientColor
            canvas.drawRect(frameRect, paint)
        }
    }

    // Orientation's constants run clockwise from TOP_BOTTOM in 45 degree steps: yellow at the start
    // side, the frame colour at the end side.
    private fun gradient(orientation: GradientDrawable.Orientation, color: Int): Shader {
        // For TOP_BOTTOM (ordinal 0) the angle is 90 degrees: cos rounds to 0 and sin to 1, so
        // yellow starts at the oval's top edge and runs to the bottom. For TR_BL (ordinal 1) the
        // angle is 135 degrees: cos rounds to -1 and sin to 1, so the gradient runs from the top
        // right corner to the bottom left.
        val angle = Math.toRadians(90.0 + 45 * orientation.ordinal)
        // Rounding snaps each direction to -1, 0 or 1, so a diagonal gradient reaches the corners
        // of frameRect rather than the edge of the oval.
        val dx = Math.round(cos(angle)) * frameRect.width() / 2
        val dy = Math.round(sin(angle)) * frameRect.height() / 2
        val x = frameRect.centerX()
        val y = frameRect.centerY()
        return LinearGradient(x - dx, y - dy, x + dx, y + dy, gradientColor, color, Shader.TileMode.CLAMP)
    }
}

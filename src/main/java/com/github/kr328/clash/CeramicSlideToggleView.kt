/*
 * Draws a pill-shaped toggle whose knob slides between the left and right ends, animating itself
 * from inside onDraw. Setting target and redrawing starts a slide: each frame moves progress a
 * share of the remaining gap and schedules another frame until the two meet. The track colour
 * depends first on warning, then on whether progress has passed halfway. The border, the knob's
 * shadow, the knob and a centre bar are drawn on top of the track.
 */
package com.github.kr328.clash

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View

class CeramicSlideToggleView(context: Context?) : View(context) {
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val trackRect: RectF = RectF()
    /**
     * Uptime of the previous animation frame. A value of 0 means no slide is running, so the first
     * frame assumes 16 ms.
     */
    var lastTick: Long = 0
    /**
     * Knob position as currently drawn, from 0 at the left end to 1 at the right end.
     */
    var progress: Float = 0.0f
    /**
     * Position that progress eases towards on each frame.
     */
    var target: Float = 0.0f
    /**
     * When set, it overrides the track and bar colours with the warning colours, whatever the
     * progress.
     */
    var warning: Boolean = false

    public override fun onDraw(canvas: Canvas) {
        val density: Float = getResources().getDisplayMetrics().density
        val width: Float = getWidth().toFloat()
        val height: Float = getHeight().toFloat()
        if (width > 0.0f && height > 0.0f) {
            // Eases the knob towards the target, redrawing every frame until it gets there
            if (Math.abs(this.progress - this.target) > 0.005f) {
                val uptimeMillis: Long = SystemClock.uptimeMillis()
                val elapsed: Long =
                    if (lastTick == 0L) 16L else (uptimeMillis - lastTick).coerceAtMost(50L)
                this.lastTick = uptimeMillis
                val from: Float = this.progress
                val to: Float = this.target
                // At 16 ms the step is 0.224 of the remaining gap. Sliding from 0 to 1, progress
                // goes to 0.224, then to about 0.398. The cap at 1 prevents overshoot.
                val step: Float = Math.min(elapsed.toFloat() * 0.014f, 1.0f)
                this.progress = from + ((to - from) * step)
                // Snaps the last few thousandths to the target, so the loop ends instead of
                // creeping forever.
                if (Math.abs(this.progress - this.target) <= 0.005f) {
                    this.progress = this.target
                }
                postInvalidateDelayed(16L)
            } else {
                // Resetting here makes the next slide start with a 16 ms step instead of the whole
                // idle time.
                this.lastTick = 0L
            }
            val radius: Float = height / 2.0f
            // Insetting by half a dp keeps the 1dp border stroke inside the view bounds.
            trackRect.set(0.5f * density, 0.5f * density, width - (0.5f * density), height - (0.5f * density))
            paint.setStyle(Paint.Style.FILL)
            if (warning) {
                paint.setShader(
                    LinearGradient(
                        0.0f,
                        0.0f,
                        width,
                        height,
                        intArrayOf(Color.rgb(225, 29, 72), Color.rgb(244, 63, 94)),
                        null,
                        Shader.TileMode.CLAMP
                    )
                )
            } else if (progress > 0.5f) {
                // Past halfway the track switches to the on gradient, so the colour flips
                // mid-slide rather than at the end.
                paint.setShader(
                    LinearGradient(
                        0.0f,
                        0.0f,
                        width,
                        height,
                        intArrayOf(
                            Color.rgb(5, 150, 105),
                            Color.rgb(16, 185, 129),
                            Color.rgb(14, 165, 233)
                        ),
                        null,
                        Shader.TileMode.CLAMP
                    )
                )
            } else {
                // The off gradient runs vertically, while the other two run diagonally.
                paint.setShader(
                    LinearGradient(
                        0.0f,
                        0.0f,
                        0.0f,
                        height,
                        intArrayOf(Color.rgb(221, 229, 241), Color.rgb(233, 239, 248)),
                        null,
                        Shader.TileMode.CLAMP
                    )
                )
            }
            canvas.drawRoundRect(trackRect, radius, radius, paint)
            // The shader is cleared so the border below uses its plain colour.
            paint.setShader(null)
            paint.setStyle(Paint.Style.STROKE)
            paint.setStrokeWidth(1.0f * density)
            paint.setColor(
                if (progress > 0.5f) Color.argb(
                    80,
                    5,
                    150,
                    105
                ) else Color.argb(24, 15, 23, 42)
            )
            canvas.drawRoundRect(trackRect, radius, radius, paint)
            val inset: Float = 3.5f * density
            // For example, a view 32 px tall at density 2 gives an inset of 7 and a knob radius of
            // 9.
            val knobRadius: Float = (height - (2.0f * inset)) / 2.0f
            // The centre travels from inset+knobRadius to width minus that. With 64 px width,
            // those sizes and progress 0.5: (64-14-18)*0.5+16 = 32.
            val knobX: Float =
                (width - (inset * 2.0f) - (knobRadius * 2.0f)) * progress + (inset + knobRadius)
            paint.setStyle(Paint.Style.FILL)
            paint.setColor(Color.argb(38, 15, 23, 42))
            // A faint circle 1.5dp lower, drawn before the knob, serves as its shadow.
            canvas.drawCircle(knobX, (1.5f * density) + radius, knobRadius, paint)
            paint.setShader(
                LinearGradient(
                    knobX - knobRadius,
                    radius - knobRadius,
                    knobX + knobRadius,
                    radius + knobRadius,
                    intArrayOf(Color.WHITE, Color.rgb(243, 246, 252)),
                    null,
                    Shader.TileMode.CLAMP
                )
            )
            // The knob is filled with a diagonal gradient across its own bounds.
            canvas.drawCircle(knobX, radius, knobRadius, paint)
            paint.setShader(null)
            paint.setStyle(Paint.Style.STROKE)
            paint.setStrokeCap(Paint.Cap.ROUND)
            paint.setStrokeWidth(2.6f * density)
            paint.setColor(
                if (warning) Color.rgb(225, 29, 72) else
                    if (progress > 0.5f) Color.rgb(16, 185, 129) else Color.rgb(148, 163, 184)
            )
            val lineHalf: Float = 4.5f * density
            // A rounded vertical bar 9dp tall marks the knob centre in the state colour.
            canvas.drawLine(knobX, radius - lineHalf, knobX, radius + lineHalf, paint)
        }
    }
}

/*
 * Pushes account, tunnel mode and node status into the main screen's views and draws its tab
 * icons. Each suspend setter switches to Dispatchers.Main with withContext before touching a view,
 * so callers may run on any dispatcher. setMode treats the two mode buttons as a pair: exactly one
 * gets the gradient, accent text and raised elevation. TabIconView draws every shape as a fraction
 * of its own width and height, and BuildNodesWatcher links text edits to renderNodes.
 */
package com.github.kr328.clash

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.github.kr328.clash.core.model.TunnelState
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AyiMainDesign {
    @SuppressLint("SetTextI18n")
    suspend fun setAccount(username: String, expiry: String) {
        withContext(Dispatchers.Main) {
            // A blank name, whether empty or only whitespace, falls back to a fixed placeholder,
            // and the home and settings labels always show the same value.
            val name = username.ifBlank { "Example App 会员" }
            usernameHome.text = name
            usernameSettings.text = name
            expiryHome.text = "到期 $expiry"
            expirySettings.text = "$expiry · 正常"
        }
    }

    suspend fun setMode(mode: TunnelState.Mode) {
        withContext(Dispatchers.Main) {
            // Any mode other than Global is shown as the rule button being selected.
            val global = mode == TunnelState.Mode.Global
            modeRule.background = if (global) null else gradient(intArrayOf(blueHi, cyan), 12, null)
            modeGlobal.background = if (global) gradient(intArrayOf(blueHi, cyan), 12, null) else null
            modeRule.setTextColor(if (global) muted else inkOnAccent)
            modeGlobal.setTextColor(if (global) inkOnAccent else muted)
            // Elevation flips with the background, so only the highlighted button casts a 4dp
            // shadow.
            modeRule.elevation = if (global) 0f else dp(4)
            modeGlobal.elevation = if (global) dp(4) else 0f
        }
    }

    suspend fun setNodeMessage(message: String) {
        withContext(Dispatchers.Main) {
            nodeStatus.text = message
        }
    }

    // Stroked tab icon: 0 draws a house, 1 a node graph, anything else a gear.
    @SuppressLint("ViewConstructor")
    class TabIconView(
        activity: MainActivity,
        private val index: Int,
    ) : View(activity) {
        /**
         * Stroke style with round caps and joins makes every icon an outline with soft line ends
         * rather than a filled shape.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        /**
         * The setter calls invalidate so that a tint change repaints the icon at once.
         */
        var tint: Int = Color.rgb(142, 160, 190)
            set(value) {
                field = value
                invalidate()
            }

        override fun onDraw(canvas: Canvas) {
            val x = width.toFloat()
            val y = height.toFloat()
            paint.color = tint
            // Stroke width is 1.9dp converted to pixels, so at density 3 the lines are 5.7px wide.
            paint.strokeWidth = resources.displayMetrics.density * 1.9f
            when (index) {
                0 -> {
                    // The roof runs from (14%, 47%) up to an apex at (50%, 16%) and back down to
                    // (86%, 47%); the door is a small rounded rectangle centred between 43% and
                    // 57% of the width.
                    val roof = Path().apply {
                        moveTo(x * 0.14f, y * 0.47f)
                        lineTo(x * 0.5f, y * 0.16f)
                        lineTo(x * 0.86f, y * 0.47f)
                    }
                    canvas.drawPath(roof, paint)
                    canvas.drawLine(x * 0.24f, y * 0.42f, x * 0.24f, y * 0.84f, paint)
                    canvas.drawLine(x * 0.76f, y * 0.42f, x * 0.76f, y * 0.84f, paint)
                    canvas.drawLine(x * 0.24f, y * 0.84f, x * 0.76f, y * 0.84f, paint)
                    canvas.drawRoundRect(x * 0.43f, y * 0.62f, x * 0.57f, y * 0.84f, x * 0.02f, x * 0.02f, paint)
                }
                1 -> {
                    // Three lines join the three node circles into a triangle; each circle's
                    // radius is 8.5% of the width.
                    canvas.drawLine(x * 0.28f, y * 0.29f, x * 0.70f, y * 0.30f, paint)
                    canvas.drawLine(x * 0.29f, y * 0.31f, x * 0.50f, y * 0.73f, paint)
                    canvas.drawLine(x * 0.69f, y * 0.32f, x * 0.50f, y * 0.73f, paint)
                    listOf(0.26f to 0.28f, 0.73f to 0.29f, 0.50f to 0.75f).forEach { (nx, ny) ->
                        canvas.drawCircle(x * nx, y * ny, x * 0.085f, paint)
                    }
                }
                else -> {
                    val cx = x * 0.5f
                    val cy = y * 0.5f
                    // Outer ring radius is 29% of the width and the hub is 9.5%.
                    canvas.drawCircle(cx, cy, x * 0.29f, paint)
                    canvas.drawCircle(cx, cy, x * 0.095f, paint)
                    // Eight gear teeth, one every 45 degrees
                    for (angle in 0 until 360 step 45) {
                        // Each tooth is a radial segment from 34% to 43% of the size; at 90
                        // degrees cos is 0 and sin is 1, giving a vertical stroke below the
                        // centre. X scales by width and y by height, so a non-square view
                        // stretches the gear into an ellipse.
                        val radians = Math.toRadians(angle.toDouble())
                        canvas.drawLine(
                            cx + cos(radians).toFloat() * x * 0.34f,
                            cy + sin(radians).toFloat() * y * 0.34f,
                            cx + cos(radians).toFloat() * x * 0.43f,
                            cy + sin(radians).toFloat() * y * 0.43f,
                            paint,
                        )
                    }
                }
            }
        }
    }

    // Re-renders the node list whenever the search text changes.
    private inner class BuildNodesWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        /**
         * Every single edit re-renders the entire list; the before and after callbacks do nothing.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            renderNodes()
        }

        override fun afterTextChanged(s: Editable?) = Unit
    }
}

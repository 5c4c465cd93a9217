/*
 * Draws a compact label chip in which a small stroked icon sits to the left of bold text, with the
 * icon and text centred together as one block. The constructor sets the text styling once.
 * `onDraw` then works out the block's position and draws one of four icons chosen by `kind`. It
 * draws the label last. The icon uses the current text colour, so any colour change reaches both
 * parts.
 */
package com.github.kr328.clash

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView

// Point at the given fraction of the rect's width, measured from its left edge.
private fun RectF.scaleX(fraction: Float): Float = width() * fraction + left

// Point at the given fraction of the rect's height, measured from its top edge.
private fun RectF.scaleY(fraction: Float): Float = height() * fraction + top

/**
 * `kind` picks the icon: "guide", "nodes" and "globe" each have their own drawing, and any other
 * string, including an empty one, gets the five-circle icon in the else branch.
 */
class ModeChipView(context: Context, val kind: String, label: String) : TextView(context) {
        init {
            text = label
            textSize = 9.5f
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            contentDescription = label
        }

        /**
         * `super.onDraw` is never called, so `TextView`'s own text rendering is skipped and the
         * label appears only through the `drawText` call at the end.
         */
        override fun onDraw(canvas: Canvas) {
            val density = resources.displayMetrics.density
            val iconSize = 14f * density
            val iconGap = 4.5f * density
            val textWidth = paint.measureText(text.toString())
            val contentWidth = iconSize + iconGap + textWidth
            // Centres icon, gap and text as one block; e.g. density 2 gives icon 28 and gap 9, and
            // with text width 50 the block is 87, so in a 120-px view left = 16.5.
            val left = (width - contentWidth) / 2f
            // A square icon box that is vertically centred; every shape below is placed by
            // fractions of this box, through `scaleX` and `scaleY`.
            val iconRect = RectF(left, (height - iconSize) / 2f, left + iconSize, (height + iconSize) / 2f)
            val color = currentTextColor
            val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                style = Paint.Style.STROKE
                strokeWidth = 1.35f * density
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            // Stroke style means every circle and rectangle comes out hollow, as an outline only.
            when (kind) {
                "guide" -> {
                    canvas.drawRoundRect(
                        iconRect.scaleX(0.18f),
                        iconRect.scaleY(0.16f),
                        iconRect.scaleX(0.82f),
                        iconRect.scaleY(0.84f),
                        2.2f * density,
                        2.2f * density,
                        iconPaint
                    )
                    // The three lines sit inside the rounded rectangle, and the last one is
                    // shorter, ending at 0.54 instead of 0.66.
                    canvas.drawLine(iconRect.scaleX(0.34f), iconRect.scaleY(0.38f), iconRect.scaleX(0.66f), iconRect.scaleY(0.38f), iconPaint)
                    canvas.drawLine(iconRect.scaleX(0.34f), iconRect.scaleY(0.54f), iconRect.scaleX(0.66f), iconRect.scaleY(0.54f), iconPaint)
                    canvas.drawLine(iconRect.scaleX(0.34f), iconRect.scaleY(0.69f), iconRect.scaleX(0.54f), iconRect.scaleY(0.69f), iconPaint)
                }

                "nodes" -> {
                    // The four edges run between circle centres and are drawn before the circles,
                    // so each ring is drawn over the ends of its lines.
                    canvas.drawLine(iconRect.scaleX(0.25f), iconRect.scaleY(0.30f), iconRect.scaleX(0.72f), iconRect.scaleY(0.23f), iconPaint)
                    canvas.drawLine(iconRect.scaleX(0.25f), iconRect.scaleY(0.30f), iconRect.scaleX(0.50f), iconRect.scaleY(0.72f), iconPaint)
                    canvas.drawLine(iconRect.scaleX(0.72f), iconRect.scaleY(0.23f), iconRect.scaleX(0.78f), iconRect.scaleY(0.67f), iconPaint)
                    canvas.drawLine(iconRect.scaleX(0.50f), iconRect.scaleY(0.72f), iconRect.scaleX(0.78f), iconRect.scaleY(0.67f), iconPaint)
                    // Circle centres match the line endpoints above; each radius is 0.105 of the
                    // box width, e.g. 2.94 px when the box is 28 px.
                    listOf(0.25f to 0.30f, 0.72f to 0.23f, 0.50f to 0.72f, 0.78f to 0.67f).forEach { (x, y) ->
                        canvas.drawCircle(iconRect.scaleX(x), iconRect.scaleY(y), iconRect.width() * 0.105f, iconPaint)
                    }
                }

                "globe" -> {
                    // The outer ring's radius is 0.39 of the box, e.g. 10.92 px for a 28-px box.
                    val radius = iconRect.width() * 0.39f
                    canvas.drawCircle(iconRect.scaleX(0.5f), iconRect.scaleY(0.5f), radius, iconPaint)
                    canvas.drawOval(iconRect.scaleX(0.31f), iconRect.scaleY(0.11f), iconRect.scaleX(0.69f), iconRect.scaleY(0.89f), iconPaint)
                    canvas.drawLine(iconRect.scaleX(0.12f), iconRect.scaleY(0.5f), iconRect.scaleX(0.88f), iconRect.scaleY(0.5f), iconPaint)
                    // Android measures angles clockwise from the 3 o'clock position, so a sweep
                    // from 0 to 180 draws the lower half of the ellipse; `useCenter = false`
                    // leaves out the radii to the centre.
                    canvas.drawArc(iconRect.scaleX(0.16f), iconRect.scaleY(0.31f), iconRect.scaleX(0.84f), iconRect.scaleY(0.69f), 0f, 180f, false, iconPaint)
                }

                else -> {
                    val nodes = listOf(0.24f to 0.38f, 0.50f to 0.20f, 0.76f to 0.38f, 0.36f to 0.70f, 0.66f to 0.70f)
                    // These connectors start and end short of the circle centres in `nodes`, so
                    // the lines stop near the rings' edges instead of running through them.
                    canvas.drawLine(iconRect.scaleX(0.31f), iconRect.scaleY(0.34f), iconRect.scaleX(0.43f), iconRect.scaleY(0.25f), iconPaint)
                    canvas.drawLine(iconRect.scaleX(0.57f), iconRect.scaleY(0.25f), iconRect.scaleX(0.69f), iconRect.scaleY(0.34f), iconPaint)
                    canvas.drawLine(iconRect.scaleX(0.29f), iconRect.scaleY(0.47f), iconRect.scaleX(0.34f), iconRect.scaleY(0.61f), iconPaint)
                    canvas.drawLine(iconRect.scaleX(0.71f), iconRect.scaleY(0.47f), iconRect.scaleX(0.67f), iconRect.scaleY(0.61f), iconPaint)
                    canvas.drawLine(iconRect.scaleX(0.46f), iconRect.scaleY(0.70f), iconRect.scaleX(0.56f), iconRect.scaleY(0.70f), iconPaint)
                    nodes.forEach { (x, y) ->
                        canvas.drawCircle(iconRect.scaleX(x), iconRect.scaleY(y), iconRect.width() * 0.105f, iconPaint)
                    }
                }
            }
            // Uses the `TextView`'s own paint for the label, so it keeps the text size set in
            // `init`.
            this.paint.color = currentTextColor
            this.paint.typeface = Typeface.DEFAULT_BOLD
            // `ascent` is negative and `descent` is positive, so this centres the glyph box
            // vertically; e.g. height 40, ascent −20 and descent 6 give 20 + 7 = 27.
            val baseline = height / 2f - (this.paint.ascent() + this.paint.descent()) / 2f
            canvas.drawText(text.toString(), left + iconSize + iconGap, baseline, this.paint)
        }
}

/*
 * Three custom Views that paint everything in onDraw with Canvas and Paint: a softly moving
 * background of three drifting radial glows, an animated route diagram from a local point to a
 * destination, and a still outline icon chosen by a string key. The two animated views share one
 * loop: while the view is shown and its window is visible, each draw advances a phase from elapsed
 * uptime, capped at 80 ms per frame, and posts the next frame with postInvalidateDelayed, so the
 * loop stops by itself once hidden. onWindowVisibilityChanged clears the stored tick so the first
 * frame after reappearing does not jump. The state flags are plain vars read at draw time; setting
 * them does not invalidate, so changes show on the next frame, and warning outranks connected in
 * every colour choice.
 */
package com.github.kr328.clash

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * Has no members of its own; it only groups the nested view classes.
 */
class AyiMainDesign {
    class LivingAuroraView(context: MainActivity) : View(context) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Not wrapped here; it only feeds sin and cos, so growing without bound still gives a
         * smooth periodic drift.
         */
        var phase: Float = 0F
        var lastTick: Long = 0L

        var connected: Boolean = false
        var warning: Boolean = false

        override fun onDraw(canvas: Canvas) {
            // The redraw loop lives inside onDraw: a frame is scheduled only while visible, so a
            // hidden view stops animating with no timer to cancel.
            if (isShown && windowVisibility == VISIBLE) {
                val now = SystemClock.uptimeMillis()
                if (lastTick != 0L) {
                    // The cap keeps a stall from jumping the glows: at most 80 × 0.00042 = 0.0336
                    // radians per frame.
                    val delta = (now - lastTick).coerceAtMost(80L)
                    phase += delta * 0.00042f
                }
                lastTick = now
                // 36 ms between frames is roughly 28 frames per second.
                postInvalidateDelayed(36L)
            } else {
                // Clearing the tick makes the next visible frame skip the delta step instead of
                // adding the whole hidden interval.
                lastTick = 0L
            }

            val w = width.toFloat()
            val h = height.toFloat()
            // All three tiers use low alphas, 22 to 38 out of 255, so the glows tint the backdrop
            // rather than cover it.
            val primary = when {
                warning -> Color.argb(36, 225, 29, 72)
                connected -> Color.argb(38, 16, 185, 129)
                else -> Color.argb(36, 59, 130, 246)
            }
            val accent = when {
                warning -> Color.argb(28, 245, 158, 11)
                connected -> Color.argb(30, 14, 165, 233)
                else -> Color.argb(28, 99, 102, 241)
            }
            val deep = when {
                warning -> Color.argb(22, 244, 63, 94)
                connected -> Color.argb(24, 52, 211, 153)
                else -> Color.argb(26, 14, 165, 233)
            }

            // The first glow's centre swings between 0.02w and 0.30w across, and between 0.02h and
            // 0.12h down, near the top-left.
            val f1x = w * (0.16f + sin(phase) * 0.14f)
            val f1y = h * (0.07f + cos(phase * 0.85).toFloat() * 0.05f)
            // The radius scales with width only, so on a tall view the glows stay round and reach
            // by width.
            paint.shader = RadialGradient(
                f1x,
                f1y,
                w * 0.84f,
                intArrayOf(primary, Color.TRANSPARENT),
                null,
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(f1x, f1y, w * 0.84f, paint)

            // The multipliers 0.7 and 1.05 differ from the first glow's, so the three centres
            // never move in lockstep.
            val f2x = w * (0.86f + cos(phase * 0.7).toFloat() * 0.12f)
            val f2y = h * (0.36f + sin(phase * 1.05).toFloat() * 0.08f)
            paint.shader = RadialGradient(
                f2x,
                f2y,
                w * 0.74f,
                intArrayOf(accent, Color.TRANSPARENT),
                null,
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(f2x, f2y, w * 0.74f, paint)

            // The third glow drifts between 0.56w and 0.88w near the bottom, mirroring the first.
            val f3x = w * (0.72f - sin(phase * 0.65).toFloat() * 0.16f)
            val f3y = h * (0.88f + cos(phase * 0.9).toFloat() * 0.06f)
            paint.shader = RadialGradient(
                f3x,
                f3y,
                w * 0.78f,
                intArrayOf(deep, Color.TRANSPARENT),
                null,
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(f3x, f3y, w * 0.78f, paint)
            // Leaves the shared paint with no shader once the frame is done.
            paint.shader = null
        }

        /**
         * Resetting here and invalidating on VISIBLE restarts the loop, since onDraw schedules
         * every following frame.
         */
        override fun onWindowVisibilityChanged(visibility: Int) {
            super.onWindowVisibilityChanged(visibility)
            lastTick = 0L
            if (visibility == VISIBLE) invalidate()
        }
    }

    class MeridianStageView(context: android.content.Context) : View(context) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val arcPath = Path()
        /**
         * Kept in [0, 1) by the modulo in onDraw; it drives the dash offset, the moving dot and
         * the pulse.
         */
        var phase: Float = 0F
        var lastTick: Long = 0L

        var warning: Boolean = false
        var isConnected: Boolean = false
        var destCode: String = "TYO"
        var destLabel: String = "全球优选专线"
        var latencyMs: Int = 0

        override fun onDraw(canvas: Canvas) {
            if (isShown && windowVisibility == VISIBLE) {
                val now = SystemClock.uptimeMillis()
                // The first frame after a reset assumes 16 ms, so motion starts right away without
                // a large jump.
                val delta = if (lastTick == 0L) 16L else (now - lastTick).coerceAtMost(80L)
                lastTick = now
                // A healthy connection runs a cycle in about 1 / 0.00055 ≈ 1818 ms; any other
                // state slows it to about 4167 ms.
                val speed = if (isConnected && !warning) 0.00055f else 0.00024f
                // Example: phase 0.99 plus 16 × 0.00055 = 0.0088 gives 0.9988; one more step of
                // that size wraps back to 0.0076.
                phase = (phase + delta * speed) % 1f
                postInvalidateDelayed(24L)
            } else {
                lastTick = 0L
            }

            val d = resources.displayMetrics.density
            val w = width.toFloat()
            val h = height.toFloat()
            // This return comes after the next frame is posted, so a view not yet laid out keeps
            // polling until it has a size.
            if (w <= 0f || h <= 0f) return

            // Start low on the left, control point high in the middle, target on the right; these
            // three points define the quadratic arc.
            val sx = w * 0.14f
            val sy = h * 0.66f
            val cx = w * 0.50f
            val cy = h * 0.14f
            val tx = w * 0.86f
            val ty = h * 0.56f

            // A local function, called once, that picks the halo tint behind the target point.
            fun atmosColor() = when {
                warning -> Color.argb(38, 225, 29, 72)
                isConnected -> Color.argb(46, 16, 185, 129)
                else -> Color.argb(32, 37, 99, 235)
            }

            paint.style = Paint.Style.FILL
            paint.shader = RadialGradient(
                w * 0.84f,
                h * 0.50f,
                w * 0.45f,
                intArrayOf(atmosColor(), Color.TRANSPARENT),
                null,
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(w * 0.84f, h * 0.50f, w * 0.45f, paint)
            paint.shader = null

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = d * 0.75f
            paint.color = Color.argb(18, 15, 23, 42)
            // Both ovals reach below the view (1.62h and 1.44h), so only their upper curves fall
            // inside, together with the two cross lines.
            canvas.drawOval(w * 0.04f, h * 0.22f, w * 0.96f, h * 1.62f, paint)
            canvas.drawOval(w * 0.20f, h * 0.40f, w * 0.80f, h * 1.44f, paint)
            canvas.drawLine(w * 0.05f, h * 0.60f, w * 0.95f, h * 0.60f, paint)
            canvas.drawLine(w * 0.50f, h * 0.12f, w * 0.50f, h * 0.92f, paint)

            // The path is rebuilt every frame because its points depend on the current width and
            // height.
            arcPath.reset()
            arcPath.moveTo(sx, sy)
            arcPath.quadTo(cx, cy, tx, ty)

            // A faint solid track is drawn first so the gaps between the dashes above still show
            // the route.
            paint.strokeWidth = d * 1.4f
            paint.color = Color.argb(56, 148, 163, 184)
            canvas.drawPath(arcPath, paint)

            // The gradient runs from start to target, so these colours read left to right along
            // the arc.
            val colors = when {
                warning -> intArrayOf(
                    Color.argb(140, 251, 113, 133),
                    Color.rgb(225, 29, 72),
                )
                isConnected -> intArrayOf(
                    Color.rgb(37, 99, 235),
                    Color.rgb(14, 165, 233),
                    Color.rgb(16, 185, 129),
                )
                else -> intArrayOf(
                    Color.argb(120, 148, 163, 184),
                    Color.argb(180, 37, 99, 235),
                    Color.argb(165, 2, 132, 199),
                )
            }
            paint.strokeWidth = d * if (isConnected) 2.3f else 1.8f
            paint.shader = LinearGradient(
                sx,
                sy,
                tx,
                ty,
                colors,
                null,
                Shader.TileMode.CLAMP,
            )
            // The dash pattern is 8dp on and 5dp off, a 13dp period; the offset spans 52dp,
            // exactly four periods, as phase goes from 0 to 1, so the wrap to 0 causes no visible
            // jump.
            paint.pathEffect = DashPathEffect(
                floatArrayOf(d * 8f, d * 5f),
                -phase * d * 52f,
            )
            canvas.drawPath(arcPath, paint)
            // Cleared so the fills that follow are neither dashed nor gradient-shaded.
            paint.pathEffect = null
            paint.shader = null

            if (isConnected && !warning) {
                // Point on the quadratic Bézier arc at t = phase
                val inv = 1f - phase
                // Example at phase 0.5: x = 0.25·0.14w + 0.5·0.5w + 0.25·0.86w = 0.5w, and y =
                // 0.25·0.66h + 0.5·0.14h + 0.25·0.56h = 0.375h.
                val tpx = inv * inv * sx + 2f * inv * phase * cx + phase * phase * tx
                val tpy = inv * inv * sy + 2f * inv * phase * cy + phase * phase * ty
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(90, 16, 185, 129)
                canvas.drawCircle(tpx, tpy, 6f * d, paint)
                paint.color = Color.WHITE
                canvas.drawCircle(tpx, tpy, 2.4f * d, paint)
            }

            // The source marker is always blue, whatever the state; only the target marker changes
            // colour.
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(38, 37, 99, 235)
            canvas.drawCircle(sx, sy, 7.5f * d, paint)
            paint.color = Color.rgb(37, 99, 235)
            canvas.drawCircle(sx, sy, 3.6f * d, paint)

            val destColor = when {
                warning -> Color.rgb(225, 29, 72)
                isConnected -> Color.rgb(5, 150, 105)
                else -> Color.rgb(37, 99, 235)
            }
            // Only the positive half of the sine counts: at phase 0.25 the halo radius is (5 + 8)
            // = 13dp, and through phase 0.5 to 1 it rests at 8dp.
            val pulse = sin(phase * Math.PI * 2.0).toFloat().coerceAtLeast(0f)
            val pulseR = (pulse * 5f + 8f) * d
            // The halo reuses the destination colour's RGB at alpha 46.
            paint.color = Color.argb(46, Color.red(destColor), Color.green(destColor), Color.blue(destColor))
            canvas.drawCircle(tx, ty, pulseR, paint)
            paint.color = destColor
            canvas.drawCircle(tx, ty, 4f * d, paint)

            textPaint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.textSize = 9f * d
            textPaint.color = Color.rgb(100, 116, 139)
            // Text x and baseline y are dp offsets from the edges, so the labels keep their place
            // at any density.
            canvas.drawText("CN · DIRECT", 14f * d, 20f * d, textPaint)

            textPaint.textSize = 12.5f * d
            textPaint.color = Color.rgb(15, 23, 42)
            canvas.drawText("本地直连", 14f * d, 36f * d, textPaint)

            textPaint.textAlign = Paint.Align.RIGHT
            textPaint.textSize = 9f * d
            textPaint.color = if (isConnected && !warning) {
                Color.rgb(5, 150, 105)
            } else {
                Color.rgb(100, 116, 139)
            }
            // In warning state both the code and the label are replaced by fixed texts, whatever
            // destCode and destLabel hold.
            canvas.drawText(if (warning) "OFFLINE" else destCode, w - 14f * d, 20f * d, textPaint)

            textPaint.textSize = 12.5f * d
            textPaint.color = Color.rgb(15, 23, 42)
            canvas.drawText(if (warning) "专线待更换" else destLabel, w - 14f * d, 36f * d, textPaint)

            textPaint.textSize = 9.5f * d
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.color = Color.rgb(71, 85, 105)
            canvas.drawText("● 国内微信直连", 14f * d, h - 11f * d, textPaint)

            textPaint.textAlign = Paint.Align.CENTER
            textPaint.color = Color.rgb(100, 116, 139)
            canvas.drawText("AES-256 · 固定防封", w * 0.50f, h - 11f * d, textPaint)

            textPaint.textAlign = Paint.Align.RIGHT
            // Order of precedence: warning, then a positive latency, then connected, then idle; a
            // latency of 0 or below counts as unknown.
            val pingText = when {
                warning -> "线路异常"
                latencyMs > 0 -> "${latencyMs} ms"
                isConnected -> "专线畅通"
                else -> "待命就绪"
            }
            // Green whenever a latency is known or the link is healthy, otherwise slate grey.
            textPaint.color = if (latencyMs > 0 || (isConnected && !warning)) {
                Color.rgb(5, 150, 105)
            } else {
                Color.rgb(100, 116, 139)
            }
            canvas.drawText(pingText, w - 14f * d, h - 11f * d, textPaint)
        }

        /**
         * Same reset and restart as in the background view.
         */
        override fun onWindowVisibilityChanged(visibility: Int) {
            super.onWindowVisibilityChanged(visibility)
            lastTick = 0L
            if (visibility == VISIBLE) invalidate()
        }
    }

    class LineIconView(
        strokeColor: Int,
        context: Context,
        val kind: String,
    ) : View(context) {
        /**
         * Outline paint; its stroke width is set from density in every onDraw.
         */
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = strokeColor
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        /**
         * Green accent paint; each branch that uses it sets its style to FILL first.
         */
        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(5, 150, 105)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        init {
            // The tinted rounded background is set once here, not redrawn in onDraw.
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    Color.argb(22, 37, 99, 235),
                    Color.argb(14, 14, 165, 233),
                ),
            ).apply {
                cornerRadius = 11f * resources.displayMetrics.density
                // Truncating density can give 0 on low-density screens, for example 0.75, so the
                // border is forced to at least 1 px.
                setStroke(
                    resources.displayMetrics.density.toInt().coerceAtLeast(1),
                    Color.argb(46, 37, 99, 235),
                )
            }
        }

        override fun onDraw(canvas: Canvas) {
            val d = resources.displayMetrics.density
            paint.strokeWidth = 1.4f * d
            accentPaint.strokeWidth = 1.5f * d
            // Horizontal coordinates are fractions of width and vertical ones fractions of height;
            // the local height shadows the View property.
            val size = width.toFloat()
            val height = height.toFloat()
            val cx = size / 2f
            val cy = height / 2f

            // Any kind string other than the three listed falls through to the circle icon in the
            // else branch.
            when (kind) {
                "ai" -> {
                    val top = height * 0.25f
                    val bottom = height * 0.75f
                    val cornerRadius = 5f * d
                    canvas.drawRoundRect(
                        size * 0.19f,
                        top,
                        size * 0.81f,
                        bottom,
                        cornerRadius,
                        cornerRadius,
                        paint,
                    )
                    canvas.drawCircle(size * 0.39f, height * 0.47f, size * 0.042f, paint)
                    canvas.drawCircle(size * 0.61f, height * 0.47f, size * 0.042f, paint)
                    // Android angles run clockwise from 3 o'clock, so starting at 12° and sweeping
                    // 156° draws the lower, smile-shaped half of the oval.
                    canvas.drawArc(
                        size * 0.36f,
                        height * 0.50f,
                        size * 0.64f,
                        height * 0.67f,
                        12f,
                        156f,
                        false,
                        paint,
                    )
                    // A stem from the box top up to 0.15h, topped by a filled green dot at 0.12h.
                    canvas.drawLine(cx, top, cx, height * 0.15f, paint)
                    accentPaint.style = Paint.Style.FILL
                    canvas.drawCircle(cx, height * 0.12f, size * 0.042f, accentPaint)
                }
                "renew" -> {
                    val outerR = 4f * d
                    val left = size * 0.14f
                    val right = size * 0.86f
                    // An outer rounded box with a full-width line at 0.39h, then a small inner box
                    // holding a green dot next to a short line.
                    canvas.drawRoundRect(left, height * 0.24f, right, height * 0.76f, outerR, outerR, paint)
                    canvas.drawLine(left, height * 0.39f, right, height * 0.39f, paint)
                    canvas.drawRoundRect(size * 0.23f, height * 0.50f, size * 0.43f, height * 0.62f, 1.5f * d, 1.5f * d, paint)
                    canvas.drawLine(size * 0.56f, height * 0.56f, size * 0.76f, height * 0.56f, paint)
                    accentPaint.style = Paint.Style.FILL
                    canvas.drawCircle(size * 0.33f, height * 0.56f, size * 0.035f, accentPaint)
                }
                "contact" -> {
                    val windowR = 4f * d
                    canvas.drawRoundRect(size * 0.14f, height * 0.23f, size * 0.86f, height * 0.77f, windowR, windowR, paint)
                    canvas.drawCircle(size * 0.35f, height * 0.45f, size * 0.08f, paint)
                    // Starting at 198° and sweeping 144° keeps the upper part of the oval, drawn
                    // below the small circle at 0.45h.
                    canvas.drawArc(size * 0.23f, height * 0.51f, size * 0.47f, height * 0.72f, 198f, 144f, false, paint)
                    canvas.drawLine(size * 0.54f, height * 0.41f, size * 0.76f, height * 0.41f, paint)
                    canvas.drawLine(size * 0.54f, height * 0.56f, size * 0.72f, height * 0.56f, paint)
                }
                else -> {
                    canvas.drawCircle(cx, cy, size * 0.34f, paint)
                    // Starting at 205° and sweeping 235° leaves an open hook; below it a short
                    // stem from 0.52h to 0.60h and a green dot at 0.70h.
                    canvas.drawArc(
                        size * 0.37f,
                        height * 0.26f,
                        size * 0.64f,
                        height * 0.53f,
                        205f,
                        235f,
                        false,
                        paint,
                    )
                    canvas.drawLine(cx, height * 0.52f, cx, height * 0.60f, paint)
                    accentPaint.style = Paint.Style.FILL
                    canvas.drawCircle(cx, height * 0.70f, size * 0.035f, accentPaint)
                }
            }
        }
    }
}

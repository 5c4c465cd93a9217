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
 *
 * AyiMainDesign itself builds the main screen in code: home, nodes and settings pages under a
 * tab bar, each view a field that the activity's setters fill on the main thread.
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
import android.app.Dialog
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.annotation.SuppressLint
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.design.Design
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.cos
import kotlin.math.sin

// Point at the given fraction of the rect's width, measured from its left edge.
private fun RectF.scaleX(fraction: Float): Float = width() * fraction + left

// Point at the given fraction of the rect's height, measured from its top edge.
private fun RectF.scaleY(fraction: Float): Float = height() * fraction + top

class AyiMainDesign(private val activity: MainActivity) : Design<AyiMainDesign.Request>(activity) {
    val accent = Color.rgb(37, 99, 235)
    val accentLine = Color.argb(70, 37, 99, 235)
    val blueHi = Color.rgb(59, 130, 246)
    val cyan = Color.rgb(6, 182, 212)
    val ink = Color.rgb(15, 23, 42)
    val inkSoft = Color.rgb(51, 65, 85)
    val inkOnAccent = Color.WHITE
    val muted = Color.rgb(100, 116, 139)
    val line = Color.rgb(226, 232, 240)
    val cardGlass = Color.argb(235, 255, 255, 255)
    val cardGlassDeep = Color.rgb(241, 246, 255)
    val rose = Color.rgb(225, 29, 72)
    val emerald = Color.rgb(5, 150, 105)
    val emeraldDeep = Color.rgb(4, 120, 87)

    var currentGroup = ""
    var currentNode = ""
    var allNodes: List<Proxy> = emptyList()
    var routeBroken = false
    var testingSingleNode: String? = null
    var activeChip = "全部"

    val rootFrame = FrameLayout(activity)
    val auroraBg = LivingAuroraView(activity)
    val meridianStage = MeridianStageView(activity)
    val ceramicToggle = CeramicSlideToggleView(activity)
    val usernameHome = label("", 17f, ink, true)
    val usernameSettings = label("", 16f, ink, true)
    val expiryHome = label("", 11f, muted, false)
    val expirySettings = label("", 11f, muted, false)
    val statusPill = label("", 11f, accent, true)
    val connectionTitle = label("", 20f, ink, true)
    val connectionSubtitle = label("", 11.5f, muted, false)
    val toggleTitle = label("", 14.5f, ink, true)
    val toggleSub = label("", 10.5f, muted, false)
    val toggleBar = LinearLayout(activity)
    val routeAlertTitle = label("", 14f, rose, true)
    val routeAlertDesc = label("", 11f, inkSoft, false)
    val routeAlertCard = LinearLayout(activity)
    val selectedNode = label("固定高速地区", 15f, ink, true)
    val modeRule = ModeChipView(activity, "nodes", "智能分流")
    val modeGlobal = ModeChipView(activity, "globe", "全局加速")
    val downRate = label("0 B/s", 15f, ink, true)
    val upRate = label("0 B/s", 15f, ink, true)
    val nodeStatus = label("", 11f, muted, false)
    val chipViews = ArrayList<Pair<String, TextView>>()
    private val search = EditText(activity)
    private val nodeList = LinearLayout(activity)
    private val pages = ArrayList<View>()
    private val tabs = ArrayList<TabIconView>()

    override val root: View get() = rootFrame

    init {
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val stack = FrameLayout(activity)
        listOf(homePage(), nodesPage(), settingsPage()).forEach {
            pages += it
            stack.addView(it)
        }
        column.addView(stack, LinearLayout.LayoutParams(MATCH, 0, 1f))
        column.addView(tabBar(), lp(height = dp(62)))
        rootFrame.addView(auroraBg, FrameLayout.LayoutParams(MATCH, MATCH))
        rootFrame.addView(column, FrameLayout.LayoutParams(MATCH, MATCH))
        rootFrame.setOnApplyWindowInsetsListener(BarInsetsListener { top, bottom ->
            column.setPadding(column.paddingLeft, top, column.paddingRight, bottom)
        })
        column.setOnApplyWindowInsetsListener(SurfaceInsetsListener {
            column.setPaddingRelative(it.start, column.paddingTop, it.end, column.paddingBottom)
        })
        rootFrame.post(MainDesignRunnable(0, this))
        showPage(0, false)
    }

    private fun homePage(): View = page {
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(usernameHome)
                addView(expiryHome)
            }, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(statusPill.apply { setPadding(dp(10), dp(5), dp(10), dp(5)) })
        }, lp(bottom = 12))
        addView(meridianStage, lp(height = dp(170), bottom = 12))
        addView(connectionTitle)
        addView(connectionSubtitle, lp(bottom = 12))
        routeAlertCard.apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(dp(14), dp(12), dp(14), dp(12))
            background = round(Color.rgb(255, 241, 242), 16, Color.argb(80, 225, 29, 72))
            addView(routeAlertTitle)
            addView(routeAlertDesc, lp(top = 4, bottom = 10))
            addView(actionButton("联系客服免费换线", true, MainDesignAction(this@AyiMainDesign, 6)), lp(height = dp(42)))
        }
        addView(routeAlertCard, lp(bottom = 12))
        toggleBar.apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(toggleTitle)
                addView(toggleSub)
            }, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(ceramicToggle, LinearLayout.LayoutParams(dp(64), dp(34)))
            setOnClickListener(MainDesignClickListener(this@AyiMainDesign, 0))
            setOnTouchListener(PressScaleTouchListener(0))
        }
        addView(toggleBar, lp(bottom = 12))
        addView(card {
            addView(label("当前节点", 10.5f, muted, false))
            addView(selectedNode)
            setOnClickListener(MainDesignClickListener(this@AyiMainDesign, 1))
        }, lp(bottom = 12))
        addView(LinearLayout(context).apply {
            modeRule.setOnClickListener(InvokeClickListener(MainDesignAction(this@AyiMainDesign, 3)))
            modeGlobal.setOnClickListener(InvokeClickListener(MainDesignAction(this@AyiMainDesign, 4)))
            addView(modeRule, LinearLayout.LayoutParams(0, dp(40), 1f))
            addView(modeGlobal, LinearLayout.LayoutParams(0, dp(40), 1f))
        }, lp(bottom = 12))
        addView(LinearLayout(context).apply {
            addView(card {
                addView(label("↓ 下载", 10.5f, muted, false))
                addView(downRate)
            }, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginEnd = dp(5) })
            addView(card {
                addView(label("↑ 上传", 10.5f, muted, false))
                addView(upRate)
            }, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = dp(5) })
        }, lp(bottom = 12))
        addView(LinearLayout(context).apply {
            listOf(Triple("ai", "AI 会员", 8), Triple("renew", "续费", 7), Triple("contact", "客服", 0)).forEach { (kind, text, action) ->
                addView(card {
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(LineIconView(accent, context, kind), LinearLayout.LayoutParams(dp(26), dp(26)))
                    addView(label(text, 10.5f, inkSoft, true))
                    setOnClickListener(InvokeClickListener(MainDesignAction(this@AyiMainDesign, action)))
                }, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginEnd = dp(4) })
            }
            addView(ModeChipView(context, "guide", "使用说明").apply {
                setTextColor(accent)
                background = round(cardGlass, 14, line)
                setOnClickListener(InvokeClickListener(MainDesignAction(this@AyiMainDesign, 1)))
            }, LinearLayout.LayoutParams(0, MATCH, 1f))
        })
    }

    private fun nodesPage(): View = page {
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("节点", 20f, ink, true), LinearLayout.LayoutParams(0, WRAP, 1f))
            val refresh = label("⟳", 20f, accent, true)
            refresh.setOnClickListener(ItemClickListener(refresh, this@AyiMainDesign))
            addView(refresh, LinearLayout.LayoutParams(dp(40), dp(40)))
        }, lp(bottom = 8))
        addView(LinearLayout(context).apply {
            addView(actionButton("同步最新节点", false, MainDesignAction(this@AyiMainDesign, 2)),
                LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginEnd = dp(5) })
            addView(actionButton("一键测速", true, MainDesignAction(this@AyiMainDesign, 11)),
                LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginStart = dp(5) })
        }, lp(bottom = 8))
        search.hint = "搜索节点"
        search.setSingleLine()
        search.addTextChangedListener(BuildNodesWatcher())
        addView(search, lp(bottom = 8))
        addView(LinearLayout(context).apply {
            listOf("全部", "美国", "日本", "新加坡", "台湾").forEach { chip ->
                val view = label(chip, 11f, muted, true).apply {
                    gravity = Gravity.CENTER
                    setOnClickListener(ItemClickListener(this@AyiMainDesign, 3, chip))
                }
                chipViews += chip to view
                addView(view, LinearLayout.LayoutParams(0, dp(32), 1f).apply { marginEnd = dp(4) })
            }
            chipViews.first().second.performClick()
        }, lp(bottom = 8))
        addView(nodeStatus, lp(bottom = 8))
        nodeList.orientation = LinearLayout.VERTICAL
        addView(nodeList)
    }

    private fun settingsPage(): View = page {
        addView(card {
            addView(usernameSettings)
            addView(expirySettings)
        }, lp(bottom = 12))
        listOf(
            "同步最新节点" to 10, "使用说明" to 9, "AI 会员代充" to 15, "联系客服" to 14,
            "网络设置" to 12, "应用设置" to 13, "检查更新" to 16, "关于" to 17,
        ).forEach { (text, action) ->
            addView(actionButton(text, false, MainDesignAction(this@AyiMainDesign, action)), lp(height = dp(46), bottom = 8))
        }
        addView(actionButton("退出登录", false, {}).apply {
            setTextColor(rose)
            setOnClickListener(MainDesignClickListener(this@AyiMainDesign, 2))
        }, lp(height = dp(46), top = 8))
    }

    private fun tabBar(): View = LinearLayout(context).apply {
        background = round(cardGlass, 0, line)
        listOf("首页", "节点", "设置").forEachIndexed { index, text ->
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                val icon = TabIconView(activity, index)
                tabs += icon
                addView(icon, LinearLayout.LayoutParams(dp(26), dp(26)))
                addView(label(text, 10f, muted, true), LinearLayout.LayoutParams(WRAP, WRAP))
                setOnClickListener(ShowPageClickListener(this@AyiMainDesign, index))
            }, LinearLayout.LayoutParams(0, MATCH, 1f))
        }
    }

    private fun page(content: LinearLayout.() -> Unit): View = ScrollView(context).apply {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(16))
            content()
        })
    }

    private fun card(content: LinearLayout.() -> Unit) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(12), dp(14), dp(12))
        background = round(cardGlass, 16, line)
        content()
    }

    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun dipToPx(value: Int): Int = dp(value)

    fun round(color: Int, radius: Int, stroke: Int?) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        if (stroke != null) setStroke(dp(1), stroke)
    }

    fun gradient(colors: IntArray, radius: Int, stroke: Int?) =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply {
            cornerRadius = dp(radius).toFloat()
            if (stroke != null) setStroke(dp(1), stroke)
        }

    fun label(text: String, size: Float, color: Int, bold: Boolean) = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun lp(height: Int = WRAP, top: Int = 0, bottom: Int = 0) =
        LinearLayout.LayoutParams(MATCH, height).apply {
            topMargin = dp(top)
            bottomMargin = dp(bottom)
        }

    fun actionButton(text: String, primary: Boolean, action: () -> Unit) = label(text, 13f, if (primary) inkOnAccent else accent, true).apply {
        gravity = Gravity.CENTER
        background = if (primary) gradient(intArrayOf(blueHi, cyan), 14, null) else round(cardGlass, 14, accentLine)
        setOnClickListener(InvokeClickListener(action))
        setOnTouchListener(PressScaleTouchListener(1))
    }

    fun helpRow(number: String, title: String, description: String) = LinearLayout(context).apply {
        addView(label(number, 13f, accent, true), LinearLayout.LayoutParams(dp(24), WRAP))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(title, 12.5f, ink, true))
            addView(label(description, 11f, muted, false))
        }, LinearLayout.LayoutParams(0, WRAP, 1f))
        layoutParams = lp(bottom = 10)
    }

    fun sheet(title: String, content: LinearLayout.() -> Unit): Dialog {
        val dialog = Dialog(context)
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(18))
            background = round(Color.WHITE, 22, null)
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(label(title, 16f, ink, true), LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(label("✕", 16f, muted, true).apply {
                    setOnClickListener(TargetClickListener(0, dialog))
                })
            }, lp(bottom = 10))
            content()
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ScrollView(context).apply { addView(body) })
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnShowListener(DialogSizeOnShowListener(this, dialog))
        return dialog
    }

    fun showContact() {
        sheet("联系专属客服", ContactSheetContent(this)).show()
    }

    fun contactSupport() = showContact()

    fun showPage(page: Int, animate: Boolean) {
        pages.forEachIndexed { index, view -> view.visibility = if (index == page) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { index, tab -> tab.tint = if (index == page) accent else muted }
        if (animate) tabs.getOrNull(page)?.apply {
            scaleX = 0.82f
            scaleY = 0.82f
            post(MainDesignRunnable(1, this))
        }
    }

    fun renderNodes() {
        val query = search.text?.toString().orEmpty().trim()
        val shown = allNodes.withIndex()
            .filter { (_, node) -> activeChip == "全部" || "${node.title} ${node.name}".contains(activeChip) }
            .filter { (_, node) -> query.isEmpty() || "${node.title} ${node.name}".contains(query, true) }
            .map { (index, node) -> index to node }
            .sortedWith(NodeComparator(this, activeChip == "全部" && query.isEmpty()))
        nodeList.removeAllViews()
        for ((_, node) in shown) {
            val notice = isNoticeNode("${node.title} ${node.name}")
            val delay = when {
                testingSingleNode == node.name -> "测速中…"
                notice -> ""
                node.delay in 1..59999 -> "${node.delay} ms"
                node.delay >= 60000 -> "超时"
                else -> "--"
            }
            nodeList.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(14), dp(12))
                val selected = node.name == currentNode
                background = if (selected) round(cardGlassDeep, 14, accentLine) else round(cardGlass, 14, line)
                addView(label(node.title.ifBlank { node.name }, 13f, if (selected) accent else ink, selected),
                    LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(label(delay, 11f, if (node.delay in 1..59999) emerald else muted, true).apply {
                    setPadding(dp(8), dp(4), dp(8), dp(4))
                    if (!notice) setOnClickListener(ItemClickListener(this@AyiMainDesign, 0, node))
                })
                setOnClickListener(NodeClickListener(notice, this@AyiMainDesign, node))
            }, lp(bottom = 8))
        }
    }

    suspend fun setRunning(running: Boolean) = withContext(Dispatchers.Main) { applyRunningState(running) }

    suspend fun setNodes(group: String, now: String, nodes: List<Proxy>, activeNode: String) =
        withContext(Dispatchers.Main) { applySetNodes(group, now, nodes, activeNode) }

    suspend fun showExpiryReminder(days: Int, expiry: String) =
        withContext(Dispatchers.Main) { applyExpiryReminder(days, expiry) }

    suspend fun setTestingSingleNode(node: String) =
        withContext(Dispatchers.Main) { applyTestingSingleNode(node.ifBlank { null }) }

    suspend fun setTraffic(down: String, up: String) = withContext(Dispatchers.Main) { applyTraffic(down, up) }

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        // Expiry and traffic notices that the plan's profile lists among its nodes.
        fun isNoticeNode(name: String): Boolean = listOf(
            "已到期", "已过期", "已用完", "耗尽",
            "请联系Ayi", "续费套餐", "补充流量", "订阅到期",
        ).any { name.contains(it, true) }
    }

    sealed class Request {
        /*
         * A singleton request with no data; being a data object, it equals only itself.
         */

        data object CheckUpdate : Request()

        /*
         * A payload-free singleton `Request`, with generated `toString` and `equals`.
         */

        data object Logout : Request()

        /*
         * A singleton subtype of the sealed `Request` that carries no fields.
         */

        data object OpenAbout : Request()

        /*
         * A data object `Request`; every reference points to one shared instance.
         */

        data object OpenAppSettings : Request()

        /*
         * A field-less `Request` singleton, so a `when` can match it directly.
         */

        data object OpenNetworkSettings : Request()

        /*
         * A singleton `Request` with no arguments; equality is identity with the object.
         */

        data object RefreshNodes : Request()

        /**
         * A data class `Request` carrying two strings; values compare equal when both match.
         */
        data class SelectNode(val group: String, val node: String) : Request()

        /**
         * A data class `Request` wrapping one `TunnelState.Mode` value.
         */
        data class SetMode(val mode: TunnelState.Mode) : Request()

        /**
         * A data object `Request` with no payload, shared as a single instance.
         */
        data object SyncProfile : Request()

        /**
         * A data class `Request` holding one group-name string; equality compares that string.
         */
        data class TestGroup(val group: String) : Request()

        /**
         * A data class `Request` carrying one node-name string, compared by value.
         */
        data class TestNode(val node: String) : Request()

        /**
         * A data object subtype of `Request` with no fields and one instance.
         */
        data object ToggleStatus : Request()
    }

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
            if (w <= 0f || h <= 0f) return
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

    class MeridianStageView(context: Context) : View(context) {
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
            // Green unless warning, when a latency is known or the link is connected; otherwise
            // slate grey.
            textPaint.color = if (!warning && (latencyMs > 0 || isConnected)) {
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
            modeRule.elevation = if (global) 0f else dp(4).toFloat()
            modeGlobal.elevation = if (global) dp(4).toFloat() else 0f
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
}

/*
 * Turns touches on this view into pointer callbacks. One-finger drags become onMove deltas, while
 * two-finger drags and drags in the right-hand strip become onScroll. Quick taps become
 * onClick("left") or onClick("right"), and three-finger taps or an 800 ms hold become
 * onModeSwitch. The fields track one gesture from ACTION_DOWN to ACTION_UP or ACTION_CANCEL.
 * maxPointers remembers the most fingers seen, so a gesture that ever had two fingers never moves
 * the pointer. The long-press runnable is posted on down and removed on slop-exceeding movement,
 * an added finger, up or cancel.
 */
package com.example.myvoicekeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.max

class TouchpadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var onMove: ((Float, Float) -> Unit)? = null
    var onClick: ((String) -> Unit)? = null
    var onScroll: ((Float, Float) -> Unit)? = null
    var onModeSwitch: (() -> Unit)? = null

    private val density = resources.displayMetrics.density
    /**
     * The strip is 72dp wide; at density 2 that is 144 px.
     */
    private val stripWidth = 72f * density
    /**
     * Movement beyond 12dp from the down point (the two-finger average while two fingers are
     * down) ends any chance of a tap or long press.
     */
    private val tapSlop = 12f * density
    private val tapTimeoutMs = 280L
    private val longPressMs = 800L

    private var startX = 0f
    private var startY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var downTime = 0L
    /**
     * Highest pointerCount seen during the current gesture; decides the tap kind on up.
     */
    private var maxPointers = 0
    private var moved = false
    /**
     * Decided once on ACTION_DOWN from the first finger's x position.
     */
    private var inStrip = false
    /**
     * Set by the runnable; makes ACTION_UP skip tap handling.
     */
    private var longPressed = false

    /**
     * Runs on the view's thread 800 ms after down unless removed first.
     */
    private val longPressRunnable = Runnable {
        longPressed = true
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onModeSwitch?.invoke()
    }

    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#140A3FB0") }
    private val stripBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#330A3FB0") }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#990A3FB0")
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#8A8A8A")
        textAlign = Paint.Align.CENTER
        textSize = 15f * density
    }
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        val radius = 12f * density
        rect.set(1f, 1f, width - 1f, height - 1f)
        canvas.drawRoundRect(rect, radius, radius, bg)
        val stripStart = width - stripWidth
        canvas.save()
        // The clip limits the strip fill to the right-hand part while keeping the rounded right
        // corners.
        canvas.clipRect(stripStart, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, stripBg)
        canvas.restore()
        canvas.drawRoundRect(rect, radius, radius, border)
        canvas.drawLine(stripStart, 12f * density, stripStart, height - 12f * density, border)
        // The hint text is centred in the area left of the strip.
        val x = stripStart / 2f
        val y = height / 2f
        canvas.drawText("🖱️ 터치패드", x, y - 22f * density, text)
        canvas.drawText("한 손가락: 마우스 이동", x, y + 4f * density, text)
        canvas.drawText("탭: 클릭 · 두 손가락 탭: 우클릭", x, y + 28f * density, text)
        canvas.drawText("두 손가락 드래그: 스크롤", x, y + 52f * density, text)
        canvas.drawText("세 손가락 탭 · 꾹 누르기: 글쓰기/음성으로", x, y + 76f * density, text)
        val scrollX = stripStart + stripWidth / 2f
        canvas.drawText("▲", scrollX, 36f * density, text)
        canvas.drawText("스크롤", scrollX, y - 6f * density, text)
        canvas.drawText("⇕", scrollX, y + 18f * density, text)
        canvas.drawText("▼", scrollX, height - 24f * density, text)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a parent from intercepting the drag while the finger is down.
                parent?.requestDisallowInterceptTouchEvent(true)
                downTime = event.eventTime
                startX = event.x
                startY = event.y
                lastX = event.x
                lastY = event.y
                moved = false
                maxPointers = 1
                // Example: with width 1000 px and a 144 px strip, a down at x > 856 starts a strip
                // gesture.
                inStrip = event.x > width - stripWidth
                longPressed = false
                // A hold inside the strip never triggers a mode switch.
                if (!inStrip) postDelayed(longPressRunnable, longPressMs)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                removeCallbacks(longPressRunnable)
                maxPointers = max(maxPointers, event.pointerCount)
                // Resets the baseline and the tap's start point to the two-finger average, so the
                // first scroll delta does not jump and fingers at rest still make a tap.
                lastX = avgX(event)
                lastY = avgY(event)
                startX = lastX
                startY = lastY
            }
            MotionEvent.ACTION_MOVE -> {
                val x = if (event.pointerCount >= 2) avgX(event) else event.x
                val y = if (event.pointerCount >= 2) avgY(event) else event.y
                val dx = x - lastX
                val dy = y - lastY
                lastX = x
                lastY = y
                // The slop check compares the current point, or the two-finger average, with the
                // same kind of point: the down point, the average when a finger landed, or the
                // finger left after a lift.
                if (!moved && hypot(x - startX, y - startY) > tapSlop) {
                    moved = true
                    removeCallbacks(longPressRunnable)
                }
                when {
                    event.pointerCount >= 2 -> onScroll?.invoke(dx, dy)
                    // Once a gesture has had two fingers, one-finger movement after lifting the
                    // other is ignored.
                    maxPointers >= 2 -> Unit
                    // The strip scrolls only vertically.
                    inStrip -> onScroll?.invoke(0f, dy)
                    else -> onMove?.invoke(dx, dy)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Only indices 0 and 1 are considered: if pointer 0 lifts, pointer 1 becomes the
                // baseline, otherwise pointer 0 does.
                val remaining = if (event.actionIndex == 0) 1 else 0
                if (remaining < event.pointerCount) {
                    lastX = event.getX(remaining)
                    lastY = event.getY(remaining)
                    // From here one finger is read alone.
                    if (event.pointerCount == 2) { startX = lastX; startY = lastY }
                }
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                removeCallbacks(longPressRunnable)
                // A long press already switched mode, so no click follows.
                if (longPressed) return true
                // Example: down at 1000 ms and up at 1250 ms gives 250 < 280, which counts as
                // fast.
                val fast = event.eventTime - downTime < tapTimeoutMs
                if (!moved && fast) {
                    when {
                        // Priority is three or more fingers, then two, then one; a one-finger tap
                        // in the strip fires no onClick but still calls performClick.
                        maxPointers >= 3 -> {
                            performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                            onModeSwitch?.invoke()
                        }
                        maxPointers >= 2 -> onClick?.invoke("right")
                        !inStrip -> onClick?.invoke("left")
                    }
                    performClick()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPressRunnable)
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    /**
     * Averages only the first two pointers; a third finger does not affect the position.
     */
    private fun avgX(event: MotionEvent): Float = (event.getX(0) + event.getX(1)) / 2f

    private fun avgY(event: MotionEvent): Float = (event.getY(0) + event.getY(1)) / 2f
}

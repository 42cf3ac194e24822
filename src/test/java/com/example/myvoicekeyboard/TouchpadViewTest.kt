/*
 * Robolectric tests that build touches with MotionEvent.obtain, feed them straight to
 * TouchpadView.onTouchEvent, and record each callback as a string so a whole sequence is compared
 * at once. The pad sits in an activity at 1000 × 600. hold() advances the paused main looper's
 * clock, and it is the only way time passes between events here.
 */
package com.example.myvoicekeyboard

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TouchpadViewTest {
    private val events = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val pad = TouchpadView(activity)
    private var down = 0L

    @Before
    fun wire() {
        activity.setContentView(pad, ViewGroup.LayoutParams(1000, 600))
        // Running the looper lets layout happen, so the pad has its size before any touch.
        shadowOf(Looper.getMainLooper()).idle()
        pad.onMove = { dx, dy -> events += "move $dx $dy" }
        pad.onClick = { events += "click $it" }
        pad.onScroll = { dx, dy -> events += "scroll $dx $dy" }
        pad.onModeSwitch = { events += "mode" }
    }

    private fun send(action: Int, vararg points: Pair<Float, Float>) {
        // Every event of a gesture carries the down time taken at its ACTION_DOWN.
        if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis()
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        pad.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * Puts the pointer's index into the action's index bits, for example index 1 for a second
     * finger's POINTER_DOWN.
     */
    private fun pointer(action: Int, index: Int) = action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    private fun hold(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun oneFingerMovesAndTapsLeftButSlowOrMovedTouchesDoNotClick() {
        send(MotionEvent.ACTION_DOWN, 100f to 100f)
        send(MotionEvent.ACTION_MOVE, 130f to 90f)
        send(MotionEvent.ACTION_UP, 130f to 90f)
        send(MotionEvent.ACTION_DOWN, 100f to 100f)
        send(MotionEvent.ACTION_MOVE, 105f to 100f)
        send(MotionEvent.ACTION_UP, 105f to 100f)
        send(MotionEvent.ACTION_DOWN, 100f to 100f)
        hold(400)
        send(MotionEvent.ACTION_UP, 100f to 100f)
        // Moves are reported as deltas from the last point: 130−100 = 30 and 90−100 = −10.
        assertEquals(listOf("move 30.0 -10.0", "move 5.0 0.0", "click left"), events)
    }

    @Test
    fun twoFingersTapRightAndDragToScrollThenLeftoverFingerDoesNotMove() {
        send(MotionEvent.ACTION_DOWN, 100f to 100f)
        send(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100f to 100f, 200f to 100f)
        send(MotionEvent.ACTION_MOVE, 100f to 100f, 200f to 100f)
        send(pointer(MotionEvent.ACTION_POINTER_UP, 0), 100f to 100f, 200f to 100f)
        send(MotionEvent.ACTION_MOVE, 200f to 100f)
        send(MotionEvent.ACTION_UP, 200f to 100f)
        send(MotionEvent.ACTION_DOWN, 100f to 100f)
        send(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100f to 100f, 200f to 100f)
        send(MotionEvent.ACTION_MOVE, 100f to 140f, 200f to 140f)
        send(pointer(MotionEvent.ACTION_POINTER_UP, 1), 100f to 140f, 200f to 140f)
        send(MotionEvent.ACTION_MOVE, 100f to 200f)
        send(MotionEvent.ACTION_UP, 100f to 200f)
        // Trace: the still two-finger touch gives a zero scroll from its MOVE and a right click on
        // release. In the second touch both fingers move down 40, giving scroll 0 40. After one
        // finger lifts, the remaining finger's 60-pixel move is not reported, and there is no
        // right click.
        assertEquals(listOf("scroll 0.0 0.0", "click right", "scroll 0.0 40.0"), events)
    }

    @Test
    fun rightStripScrollsAndNeverClicks() {
        send(MotionEvent.ACTION_DOWN, 980f to 100f)
        send(MotionEvent.ACTION_MOVE, 990f to 70f)
        send(MotionEvent.ACTION_UP, 990f to 70f)
        send(MotionEvent.ACTION_DOWN, 980f to 100f)
        hold(900)
        send(MotionEvent.ACTION_UP, 980f to 100f)
        // x 980 lies in the right strip. Rising 30 gives scroll −30, and the 10-pixel sideways
        // move is not reported. A 900 ms hold there gives neither a click nor the mode switch that
        // the same hold gives at x 100.
        assertEquals(listOf("scroll 0.0 -30.0"), events)
    }

    @Test
    fun longPressAndThreeFingerTapSwitchMode() {
        send(MotionEvent.ACTION_DOWN, 100f to 100f)
        hold(900)
        send(MotionEvent.ACTION_UP, 100f to 100f)
        send(MotionEvent.ACTION_DOWN, 100f to 100f)
        send(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100f to 100f, 200f to 100f)
        send(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 100f to 100f, 200f to 100f, 300f to 100f)
        send(MotionEvent.ACTION_UP, 100f to 100f)
        send(MotionEvent.ACTION_DOWN, 100f to 100f)
        hold(500)
        send(MotionEvent.ACTION_MOVE, 140f to 100f)
        hold(500)
        send(MotionEvent.ACTION_UP, 140f to 100f)
        // The third touch moves after 500 ms and is then held 500 ms more, yet gives only its move
        // and no mode switch.
        assertEquals(listOf("mode", "mode", "move 40.0 0.0"), events)
    }
}

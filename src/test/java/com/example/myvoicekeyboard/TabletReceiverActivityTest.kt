/*
 * Robolectric tests of the receiver setup screen that find its views by type and order rather than
 * by id: fill() ticks the first checkbox, types into the first two text fields and clicks the
 * button labelled 수신 설정 저장. A valid password must leave enabled, the id, a salt and the matching
 * hex key in the tablet_receiver preferences. A short password must show a dialog and leave no
 * key.
 */
package com.example.myvoicekeyboard

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TabletReceiverActivityTest {
    /**
     * Depth-first, each parent before its children, hidden views included.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun open(): Pair<TabletReceiverActivity, List<View>> {
        val activity = Robolectric.buildActivity(TabletReceiverActivity::class.java).setup().get()
        return activity to views(activity.window.decorView)
    }

    private fun fill(all: List<View>, id: String, password: String) {
        all.filterIsInstance<CheckBox>().first().isChecked = true
        val fields = all.filterIsInstance<EditText>()
        fields[0].setText(id); fields[1].setText(password)
        all.filterIsInstance<Button>().first { it.text == "수신 설정 저장" }.performClick()
    }

    @Test
    fun savingEnablesReceiverWithHashedPassword() {
        val (activity, all) = open()
        fill(all, "desk", "secret-pass")
        val prefs = activity.getSharedPreferences("tablet_receiver", Context.MODE_PRIVATE)
        val deadline = System.currentTimeMillis() + 10_000
        // The key appears some time after the click, so the test polls for up to 10 s and then
        // runs the main looper so the screen can update.
        while (!prefs.contains("key") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getBoolean("enabled", false))
        assertEquals("desk", prefs.getString("id", null))
        val key = PcLink.pbkdf2Sha256("secret-pass".toByteArray(), PcLink.hexToBytes(prefs.getString("salt", "")!!), 60_000)
            .joinToString("") { "%02x".format(it) }
        assertEquals(key, prefs.getString("key", null))
        // The list was gathered before saving, so the address must show in a view that already
        // existed at open and had its text changed.
        assertTrue(all.filterIsInstance<TextView>().any { it.text.startsWith("태블릿 주소:") })
    }

    @Test
    fun shortPasswordIsRefusedAndNothingSaved() {
        val (activity, all) = open()
        fill(all, "desk", "short")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(activity.getSharedPreferences("tablet_receiver", Context.MODE_PRIVATE).contains("key"))
    }
}

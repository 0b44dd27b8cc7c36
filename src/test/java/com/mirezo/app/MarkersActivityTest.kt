/*
 * Robolectric checks of MarkersActivity. One test reads its grid of 43 marker tiles, opens tile 7
 * full screen, then taps back to the grid. The other presses the activity's only button and
 * expects 43 PNG inserts into MediaStore and a Spanish toast.
 */
package com.mirezo.app

import android.provider.MediaStore
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MarkersActivityTest {
    @Test fun gridOfLabelledMarkersTapsToFullScreenAndBack() {
        val ctl = Robolectric.buildActivity(MarkersActivity::class.java).setup()
        val grid = ctl.get().views<GridLayout>().single()
        assertEquals(43, grid.childCount)
        // Child 40 must hold exactly one TextView, and its text must be "40 BASE A".
        assertEquals("40 BASE A", grid.getChildAt(40).all().filterIsInstance<TextView>().single().text)
        // The size is written as a sum, 240 + 2 × 40 = 320 px. The full-screen check below uses
        // the same form, 600 + 2 × 100 = 800 px.
        assertEquals(240 + 2 * 40, (grid.getChildAt(7).all().filterIsInstance<ImageView>().single().drawable).intrinsicWidth)
        grid.getChildAt(7).performClick()
        val full = ctl.get().content() as ImageView
        // Opening a marker full screen must set the window brightness to the maximum, 1.0.
        assertEquals(1.0f, ctl.get().window.attributes.screenBrightness)
        assertEquals(600 + 2 * 100, full.drawable.intrinsicWidth)
        // idle() runs the main looper, so any work the click posts has finished before the grid is
        // looked up again.
        full.performClick(); idle()
        assertEquals(43, ctl.get().views<GridLayout>().single().childCount)
    }

    @Test fun saveAllWritesFortyThreeLabelledPngs() {
        val act = Robolectric.buildActivity(MarkersActivity::class.java).setup().get()
        act.views<Button>().single().performClick()
        val ins = shadowOf(act.contentResolver).insertStatements
        assertEquals(43, ins.size)
        assertTrue(ins.all { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })
        // Inserts keep marker order, and the number is padded to two digits: index 7 gives "_07".
        assertEquals("mirezo_marcador_07.png", ins[7].contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("43 marcadores guardados en Imágenes/MireZo", ShadowToast.getTextOfLatestToast())
    }
}

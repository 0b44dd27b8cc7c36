/*
 * Loads two sprite sheets once from assets and slices each into 16 square frames. load does
 * nothing once base is filled. A failed decode logs a warning and leaves that sheet's array empty.
 */
package com.mirezo.app

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

/** Kill-effect sprite sheets, each cut into a 4x4 grid of square frames. */
object KfxSheet {
    const val COUNT = 16
    var base: Array<Bitmap> = emptyArray(); private set
    var core: Array<Bitmap> = emptyArray(); private set

    fun load(am: AssetManager) {
        if (base.isNotEmpty()) return
        base = loadCut(am, "kfx_boom.png")
        core = loadCut(am, "kfx_core.png")
    }

    private fun loadCut(am: AssetManager, file: String): Array<Bitmap> = try {
        val sheet = am.open(file).use { BitmapFactory.decodeStream(it) }
        val w = sheet.width / 4
        // Frame i sits at column i % 4 and row i / 4, with side width/4 on both axes, so frame 6
        // starts at (2w, w).
        Array(COUNT) { i -> Bitmap.createBitmap(sheet, i % 4 * w, i / 4 * w, w, w) }
    } catch (e: Exception) { Log.w("ZR", "kfx $file: $e"); arrayOf() }
}

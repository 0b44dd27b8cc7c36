/*
 * Builds a scrollable screen of ArUco markers 0 to 42 from OpenCV's 4x4 dictionary of 50, laid out
 * in a four-column grid with a label under each one. All three views of a marker come from
 * markerBitmap at different sizes: 240 px thumbnails in the grid, 600 px when a cell is tapped,
 * and 1200 px labelled images when the button saves them all. Tapping the full-screen image calls
 * recreate(), which runs onCreate again and brings the grid back.
 */
package com.mirezo.app

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity

import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.Objdetect

/**
 * Pantalla de impresión de marcadores (ArUco).
 *
 * IDs:
 *  · 0-39   → números de jugadores.
 *  · 40 / 41 → bases A y B.
 *  · 42     → base libre.
 */
class MarkersActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the grid loop, because every thumbnail calls into OpenCV's marker
        // generator.
        OpenCVLoader.initLocal()
        // Sizes are multiplied by density, so the 16 padding and the 72 thumbnail box are in dp;
        // at density 2.0 a thumbnail box is 144 px.
        val dp = resources.displayMetrics.density

        val pad = (16 * dp).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.rgb(14, 15, 18))
        }

        root.addView(TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 13f
            text = "Imprime tu número en tamaño grande (20 cm el cuadrado negro) y pégalo en el PECHO y en la ESPALDA del peto, plano y sin arrugas. 0-39 = jugadores. 40 = BASE A, 41 = BASE B, 42 = base libre.\nToca un marcador para verlo a pantalla completa (sirve para probar con otro móvil)."
        })

        root.addView(Button(this).apply {
            text = "GUARDAR TODOS EN LA GALERÍA (PNG)"
            setOnClickListener { saveAll() }
        })

        // Cuadrícula 4 columnas, todos los IDs juntos y ordenados (0..42).
        val grid = GridLayout(this).apply { columnCount = 4 }

        // The range must stay inside the dictionary's 50 ids, and saveAll repeats the same range.
        for (id in 0..Rules.BASE_FFA) {
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(6, 6, 6, 6)
            }
            cell.addView(ImageView(this).apply {
                // The 240 px source image is scaled by the ImageView to fit the 72 dp box.
                setImageBitmap(markerBitmap(id, 240, showLabel = false))
            }, LinearLayout.LayoutParams((72 * dp).toInt(), (72 * dp).toInt()))
            cell.addView(TextView(this).apply {
                text = label(id)
                setTextColor(Color.WHITE)
                textSize = 11f
                gravity = Gravity.CENTER
            })
            cell.setOnClickListener { showFull(id) }
            grid.addView(cell)
        }
        root.addView(grid)

        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun label(id: Int) = when (id) {
        // Ids 40 to 42 get base names, and any other id reads as Nº followed by the number, so 7
        // gives Nº 7.
        Rules.BASE_A -> "40 BASE A"; Rules.BASE_B -> "41 BASE B"; Rules.BASE_FFA -> "42 BASE"; else -> "Nº $id"
    }

    /** Genera el bitmap del marcador con margen blanco y, si se pide, una etiqueta debajo. */
    private fun markerBitmap(id: Int, px: Int, showLabel: Boolean): Bitmap {
        // Se añade un margen blanco ALREDEDOR del marcador generado por OpenCV.
        val raw = Mat()
        // Writes a px-by-px single-channel marker into raw with a one-cell black border. It is
        // converted to RGBA because matToBitmap fills an ARGB_8888 bitmap.
        Objdetect.generateImageMarker(
            Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50), id, px, raw, 1
        )
        val mat = Mat()
        Imgproc.cvtColor(raw, mat, Imgproc.COLOR_GRAY2RGBA)
        val core = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, core)
        // Both Mats hold native memory, so they are released as soon as core has the pixels.
        raw.release(); mat.release()

        // For px 1200 with a label, margin is 200 and labelH is 240, so out is 1600 by 1840. For
        // px 240 without a label, the image is 320 by 320.
        val margin = px / 6
        val labelH = if (showLabel) px / 5 else 0
        val out = Bitmap.createBitmap(px + margin * 2, px + margin * 2 + labelH, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.WHITE)
        c.drawBitmap(core, margin.toFloat(), margin.toFloat(), null)
        if (showLabel) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.DKGRAY; textSize = px / 12f; textAlign = Paint.Align.CENTER
            }
            // The text is centred on the image width, and its baseline sits at px plus 1.6 margins
            // plus half the label band. For px 1200 that is 1200 + 320 + 120 = 1640, with text 100
            // px high.
            c.drawText("ZONA REAL · ${label(id)} · lado negro = 20 cm", out.width / 2f, px + margin * 1.6f + labelH / 2f, p)
        }
        return out
    }

    private fun showFull(id: Int) {
        // A pantalla completa: se mantiene encendida y a máximo brillo.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The window's LayoutParams are read, changed and assigned back, because changing the
        // object alone does not apply the new brightness.
        val lp = window.attributes
        lp.screenBrightness = 1.0f
        window.attributes = lp
        val img = ImageView(this).apply {
            setBackgroundColor(Color.WHITE)
            setImageBitmap(markerBitmap(id, 600, showLabel = false))
            setOnClickListener { recreate() }
        }
        // This replaces the whole content view with one white ImageView, so the grid and the save
        // button are gone until the tap.
        setContentView(img)
    }

    private fun saveAll() {
        var count = 0
        for (id in 0..Rules.BASE_FFA) {
            // Each id is rendered at 1200 px with its label and inserted as a MediaStore image
            // under Pictures/MireZo. The name pads the id to two digits, for example
            // mirezo_marcador_07.png.
            val bmp = markerBitmap(id, 1200, showLabel = true)
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "mirezo_marcador_%02d.png".format(id))
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/MireZo")
            }
            // If the insert returns null, that id is skipped. count rises only when an output
            // stream opened, so the toast reports how many files were written.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: continue
            contentResolver.openOutputStream(uri)?.use {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it); count++
            }
        }
        Toast.makeText(this, "$count marcadores guardados en Imágenes/MireZo", Toast.LENGTH_LONG).show()
    }
}

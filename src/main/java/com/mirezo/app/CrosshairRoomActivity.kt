/*
 * Runs a practice screen for tuning the crosshair over either a drawn backdrop or the live rear
 * camera, with a mock weapon that can be fired. The views are layered in one FrameLayout: the
 * backdrop, then the camera preview, then the HUD, then the controls and the editor panel.
 * Settings arrive as the "settings" extra and are held in `st`; every edit goes through `update`,
 * which replaces `st`, copies it into `hud.settings`, refreshes the controls and sends a delayed
 * message to `MainActivity.webSink`. All timed work runs on the main-thread `main` handler: the 16
 * ms `loop`, the reload refills and the delayed send. `saveAndExit` returns the final crosshair
 * JSON as the activity result.
 */
package com.mirezo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.util.Random
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Sala de práctica para probar la mira, con la cámara trasera de fondo. Cada cambio de mira se
 * envía a la web con un pequeño retardo, y al salir (atrás o botón) se devuelve el estilo final
 * como resultado.
 */
class CrosshairRoomActivity : ComponentActivity() {

    /**
     * Created in `onCreate` with the master and shot volumes from `st`, and released in
     * `onDestroy`.
     */
    private lateinit var fx: Feedback
    private lateinit var hudView: HudView
    private lateinit var preview: PreviewView
    private lateinit var panel: View
    private lateinit var editBtn: TextView
    private lateinit var ammoBtn: TextView
    private lateinit var sizeBar: SeekBar
    private lateinit var thickBar: SeekBar
    private lateinit var sizeLabel: TextView
    private lateinit var thickLabel: TextView
    /**
     * Screen density, used to turn dp into pixels. It is set in `onCreate` before any view is
     * built, so every size below depends on that order.
     */
    private var dp = 1f

    /**
     * Immutable settings value, replaced through `copy` on each edit. `ShapeButton` and `Swatch`
     * read it on every draw to decide which item is highlighted.
     */
    private var st = GameSettings()
    /**
     * The same object is handed to `HudView`. The firing code and `loop` change its recoil,
     * magazine, tracer and spark fields, and the view reads them from there.
     */
    private val hud = HudState()
    /**
     * Held-trigger state. `loop` reads it for automatic fire, while `firedThisPress` stops a
     * semi-auto weapon from firing again until the trigger is released.
     */
    private var triggerDown = false
    private var firedThisPress = false
    /**
     * Uptime of the last round fired. It gates the fire rate and slows recoil recovery for 140 ms
     * after each shot.
     */
    private var lastShot = 0L
    private var ammoIdx = 0
    private var syncing = false // evita re-entrar al actualizar las barras por código
    /**
     * Makes `saveAndExit` run only once, even if both the back gesture and a button trigger it.
     */
    private var closed = false

    /**
     * Every delayed runnable goes through this handler, so `onDestroy` can cancel all of them with
     * a single call.
     */
    private val main = Handler(Looper.getMainLooper())
    private val rnd = Random()
    private val accent = HudView.ACCENT

    /**
     * Each pair holds the id stored in `crossShape` and its on-screen name. The panel splits them
     * into rows of three, which gives two rows.
     */
    private val shapes = listOf("cross" to "Cruz", "cross_dot" to "Cruz + punto", "dot" to "Punto",
        "circle" to "Círculo", "circle_dot" to "Círculo + punto", "chevron" to "Chevrón")
    // Blanco, verde, rojo, amarillo, cian, rosa y naranja.
    private val colors = listOf("#FFFFFF", "#39FF6A", "#FF3B30", "#FFD400", "#00E5FF", "#FF4FD8", "#FF8A00")
    /**
     * The first string of each pair picks the weapon profile in `setAmmo`. "slug" and "pellet"
     * switch to the shotgun profile.
     */
    private val ammoModes = listOf("std" to "NORMAL", "hp" to "PUNTA HUECA", "ap" to "PERFORANTE",
        "slug" to "POSTA", "pellet" to "PERDIGONES")

    private val shapeViews = ArrayList<View>()
    private val swatchViews = ArrayList<View>()

    /**
     * Registered as a field initializer so that registration happens before the activity starts.
     * If permission is denied, the preview stays hidden and the drawn backdrop shows.
     */
    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) startCamera()
    }

    /**
     * The order here matters: `dp` and `st` are set before any view, `syncControls` runs only
     * after the bars and labels exist, and the game loop starts last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()
        dp = resources.displayMetrics.density
        st = GameSettings.parse(intent.getStringExtra("settings"))
        fx = Feedback(this).also { it.master = st.volume; it.shotVol = st.shots }

        // HUD fijo: vida completa y marcador 0-0.
        hud.apply {
            practice = true; settings = st; state = "alive"; mode = "tdm"; myTeam = "A"
            ident = "markers"; teamA = 0; teamB = 0; scoreLimit = 50
            timeLeftMs = 10 * 60_000L; hp = 100; connected = true
            // This runs before `ammoBtn` is created, which is why `setAmmo` checks `isInitialized`
            // before setting the label.
            setAmmo(0)
            killfeed.addLast(Triple("Sala de práctica · prueba tu mira", accent, SystemClock.uptimeMillis()))
        }

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // Capas: fondo de prueba, cámara (oculta hasta que arranca) y el HUD encima.
        root.addView(PracticeBackdrop(), FrameLayout.LayoutParams(-1, -1))
        // Stays GONE until `startCamera` binds successfully. It sits above the backdrop, so once
        // visible it covers it completely.
        preview = PreviewView(this).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            visibility = View.GONE
        }
        root.addView(preview, FrameLayout.LayoutParams(-1, -1))
        hudView = HudView(this, hud)
        root.addView(hudView, FrameLayout.LayoutParams(-1, -1))

        // Disparador abajo a la derecha, salir y munición.
        val fire = ControlButton(this, "fire", "FUEGO", Color.rgb(255, 59, 59), true).apply {
            // Pressing fires at once through `setTrigger`; for automatic weapons, `loop` keeps
            // firing while the trigger is held.
            onDown = { setTrigger(true) }; onUp = { setTrigger(false) }
        }
        // `place` gives a square size in dp, so the fire button is 112×112 dp.
        place(root, fire, 112, Gravity.BOTTOM or Gravity.END, right = 26, bottom = 70)
        val exit = ControlButton(this, "exit", "", Color.rgb(150, 160, 175)).apply {
            onTap = { saveAndExit() }
        }
        place(root, exit, 42, Gravity.TOP or Gravity.END, right = 10, top = 6)
        ammoBtn = pill("MUNICIÓN: NORMAL", filled = false).apply {
            // Cycles through the ammo modes, wrapping around: from index 4 (PERDIGONES), (4+1)%5
            // goes back to 0.
            textSize = 11f; setOnClickListener { setAmmo((ammoIdx + 1) % ammoModes.size); fx.play("ui_click", 0.6f) }
        }
        root.addView(ammoBtn, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply {
            // The fire button ends at 70+112 = 182 dp from the bottom, so a 196 dp margin puts
            // this pill just above it.
            rightMargin = (22 * dp).toInt(); bottomMargin = (196 * dp).toInt()
        })

        // Panel de edición a la izquierda + botón para abrirlo cuando está oculto.
        panel = buildPanel()
        // The panel starts visible and `editBtn` starts hidden. `showPanel` always switches the
        // two as a pair.
        root.addView(panel, FrameLayout.LayoutParams((300 * dp).toInt(), -1, Gravity.START).apply {
            setMargins((10 * dp).toInt(), (48 * dp).toInt(), 0, (10 * dp).toInt())
        })
        editBtn = pill("✎  EDITAR MIRA", filled = true).apply {
            visibility = View.GONE; setOnClickListener { showPanel(true) }
        }
        root.addView(editBtn, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
            setMargins((14 * dp).toInt(), (52 * dp).toInt(), 0, 0)
        })

        setContentView(root)
        syncControls()

        // Atrás = salir guardando (cierra pasando el estilo final).
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = saveAndExit()
        })

        // Cámara trasera de fondo. Si se deniega / no hay hardware, queda el fondo del canvas.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) startCamera() else camPerm.launch(Manifest.permission.CAMERA)

        // Starts the 16 ms tick. It reschedules itself until `onDestroy` clears the handler.
        main.post(loop)
    }

    // region backdrop

    /** Sala de práctica sin cámara: mini-escenario con tramas sobre el que cualquier mira se lee.
     *  Si la cámara real está activa, queda tapado por la vista. */
    private inner class PracticeBackdrop : View(this@CrosshairRoomActivity) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Built in `onSizeChanged` and stays null until the view first has a size, so `onDraw`
         * skips the noise layer until then.
         */
        private var noise: Bitmap? = null

        /**
         * Builds noise at one third of the view's resolution; for example, a 1080×2340 view gets a
         * 360×780 bitmap, which `onDraw` stretches with filtering. The fixed seed 7 gives the same
         * pattern every time. Alpha ranges over 0..59 and grey over 30..69, with slightly higher
         * green and blue.
         */
        override fun onSizeChanged(w: Int, h: Int, ownW: Int, ownH: Int) {
            if (w <= 0 || h <= 0) return
            // Ruido fino barato, generado al cambiar de tamaño (no en cada frame).
            val bw = (w / 3).coerceAtLeast(1); val bh = (h / 3).coerceAtLeast(1)
            val rnd = Random(7); val px = IntArray(bw * bh)
            for (i in px.indices) { val g = 30 + rnd.nextInt(40); px[i] = Color.argb(rnd.nextInt(60), g, g + 4, g + 10) }
            noise = Bitmap.createBitmap(px, bw, bh, Bitmap.Config.ARGB_8888)
        }

        /**
         * The gradient is built again on every draw. Nothing here is animated, so it is drawn only
         * when the view is invalidated.
         */
        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            val horizon = h * 0.55f
            // Degradado de cielo a suelo oscuro.
            paint.shader = LinearGradient(0f, 0f, 0f, h,
                intArrayOf(Color.rgb(24, 29, 36), Color.rgb(14, 17, 22), Color.rgb(20, 18, 16)),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, paint)
            paint.shader = null
            noise?.let { c.drawBitmap(it, null, RectF(0f, 0f, w, h), Paint(Paint.FILTER_BITMAP_FLAG)) }
            // Horizonte.
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f * dp
            paint.color = Color.argb(28, 255, 255, 255)
            c.drawLine(0f, horizon, w, horizon, paint)
            // Suelo con perspectiva: fugas hacia el horizonte.
            for (i in -8..8) {
                val xb = w / 2 + i * w * 0.18f; val xt = w / 2 + i * w * 0.02f
                c.drawLine(xt, horizon, xb, h, paint)
            }
            for (i in 1..6) {
                // The spacing is quadratic: f = i²/36 gives 1/36, 4/36 … 36/36. The gaps widen
                // toward the viewer, and the last line lies on the bottom edge.
                val f = (i * i) / 36f; val y = horizon + (h - horizon) * f
                c.drawLine(0f, y, w, y, paint)
            }
            // Silueta de jugador a tiro de mira (referencia de tamaño).
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(70, 200, 205, 212)
            // The unit is 10 % of the height. The head is centred 2.25 units above the horizon
            // with a radius of 0.32; the body runs from 1.85 units above down to the horizon and
            // is 1.1 units wide.
            val th = h * 0.10f
            c.drawCircle(w / 2, horizon - th * 2.6f + th * 0.35f, th * 0.32f, paint)
            c.drawRoundRect(RectF(w / 2 - th * 0.55f, horizon - th * 2.6f + th * 0.75f,
                w / 2 + th * 0.55f, horizon), th * 0.25f, th * 0.25f, paint)
        }
    }

    // endregion

    // region window / place

    private fun place(root: FrameLayout, v: View, sizeDp: Int, gravity: Int,
                      left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
        // Converts the dp size and every margin to pixels with the same density factor.
        root.addView(v, FrameLayout.LayoutParams((sizeDp * dp).toInt(), (sizeDp * dp).toInt(), gravity).apply {
            setMargins((left * dp).toInt(), (top * dp).toInt(), (right * dp).toInt(), (bottom * dp).toInt())
        })
    }

    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    /**
     * Immersive mode can be lost when a dialog or the system takes focus, so the flags are applied
     * again whenever focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so the preview's visibility is changed on the UI
        // thread.
        future.addListener({
            try {
                val provider = future.get()
                val previewUseCase = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                // Clears any earlier binding before binding, since this can be reached both
                // directly and from the permission callback.
                provider.unbindAll()
                // Bound to this activity's lifecycle, so the camera stops and starts with it. Any
                // failure, such as no rear camera, leaves the preview hidden.
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, previewUseCase)
                preview.visibility = View.VISIBLE
            } catch (_: Exception) {
                preview.visibility = View.GONE
            }
        }, ContextCompat.getMainExecutor(this))
    }

    // endregion

    // region practice combat

    private fun setAmmo(idx: Int) {
        // Builds a synthetic weapon definition. Slug and pellet use the shotgun profile: 90 rpm,
        // semi-auto, 8 rounds, recoilV 1.4. The other modes use the rifle profile: 720 rpm,
        // automatic, 30 rounds. Pellet fires 8 projectiles with a spread of 4.0 and reports its
        // ammo as "std".
        ammoIdx = idx
        val (mode, label) = ammoModes[idx]
        val idMode = if (mode == "pellet") "std" else mode
        val sg = mode == "slug" || mode == "pellet"
        val def = JSONObject().put("id", "practice")
            .put("name", if (sg) "Escopeta · práctica" else "Fusil · práctica")
            .put("cls", if (sg) "shotgun" else "ar").put("rpm", if (sg) 90 else 720)
            .put("mode", if (sg) "semi" else "auto").put("mag", if (sg) 8 else 30).put("reload", 1.6)
            .put("pellets", if (mode == "pellet") 8 else 1)
            .put("spread", if (mode == "pellet") 4.0 else if (sg) 1.2 else 0.9)
            .put("recoilV", if (sg) 1.4 else 0.32).put("recoilH", 0.2).put("recovery", 8.0)
            .put("sound", if (sg) "sg1" else "ar1").put("ammo", idMode)
        // Changing ammo refills the magazine, sets the reserve to three magazines (30 gives 90)
        // and cancels any reload in progress.
        hud.weapon = Weapon.from(def)
        hud.mag = hud.weapon!!.mag; hud.reserve = hud.mag * 3; hud.reloadingUntil = 0; main.removeCallbacks(refill)
        if (::ammoBtn.isInitialized) ammoBtn.text = "MUNICIÓN: $label"
    }

    /**
     * Releasing the trigger re-arms semi-auto fire; pressing it tries a shot right away.
     */
    private fun setTrigger(down: Boolean) {
        triggerDown = down
        if (!down) firedThisPress = false
        else tryFire()
    }

    /**
     * The gates run in this order: no weapon, semi-auto already fired this press, fire interval
     * not yet passed, reload in progress.
     */
    private fun tryFire() {
        val w = hud.weapon ?: return
        val now = SystemClock.uptimeMillis()
        if (w.mode == "semi" && firedThisPress) return
        if (now - lastShot < w.intervalMs || now < hud.reloadingUntil) return
        firedThisPress = true
        // An empty magazine still uses up the press, and it starts a reload instead of firing.
        if (hud.mag <= 0) { reload(); return }
        lastShot = now; hud.mag -= 1

        val pxPerDeg = hudView.pxPerDeg()
        val cx = hudView.width / 2f; val cy = hudView.height / 2f
        // The aim point is the screen centre offset by recoil plus sway, converted from degrees to
        // pixels. Y is subtracted, so positive recoil moves the aim point up.
        val hx = cx + (hud.recoilX + hud.swayX) * pxPerDeg
        val hy = cy - (hud.recoilY + hud.swayY) * pxPerDeg
        // Shots start at the bottom centre, at 98 % of the height.
        val ox = hudView.width * 0.5f; val oy = hudView.height * 0.98f
        hud.shotFx(w, w.spreadDeg, hx, hy, ox, oy, pxPerDeg, dp, rnd, now)
        fx.shot(w)
        // Firing the last round schedules an automatic reload 250 ms later.
        if (hud.mag == 0) main.postDelayed({ reload() }, 250)
    }

    private fun reload() {
        val w = hud.weapon ?: return
        val now = SystemClock.uptimeMillis()
        // Does nothing during a reload or when the magazine is already full.
        if (now < hud.reloadingUntil || hud.mag >= w.mag) return
        hud.reloadingUntil = now + (w.reloadS * 1000).toLong()
        fx.play("reload")
        // The refill reads the weapon current at the time it runs, so it fills to the magazine
        // size of whatever weapon is loaded then.
        main.postDelayed(refill, (w.reloadS * 1000).toLong())
    }
    private val refill = Runnable { hud.weapon?.let { hud.mag = it.mag } }

    /**
     * Ticks at about 60 Hz. `dt` is the real time elapsed, so recovery does not depend on timer
     * jitter.
     */
    private val loop: Runnable = object : Runnable {
        private var last = SystemClock.uptimeMillis()
        override fun run() {
            val now = SystemClock.uptimeMillis()
            val dt = (now - last) / 1000f; last = now
            val w = hud.weapon
            if (w != null) {
                if (triggerDown && w.mode == "auto") tryFire()
                hud.recoverRecoil(w, dt, now - lastShot)
            }
            main.postDelayed(this, 16)
        }
    }

    // endregion

    // region panel UI

    private fun label(text: String, sp: Float, color: Int, bold: Boolean = true): TextView =
        TextView(this).apply { this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color)
            typeface = Typeface.create("sans-serif-condensed", if (bold) Typeface.BOLD else Typeface.NORMAL) }

    /**
     * A filled pill uses black text on the accent colour. An outlined pill uses white text on a
     * translucent dark fill with a white border.
     */
    private fun pill(text: String, filled: Boolean): TextView = label(text, 13f,
        if (filled) Color.BLACK else Color.WHITE).apply {
        gravity = Gravity.CENTER
        setPadding((14 * dp).toInt(), (9 * dp).toInt(), (14 * dp).toInt(), (9 * dp).toInt())
        background = GradientDrawable().apply {
            cornerRadius = 10 * dp
            if (filled) setColor(accent) else {
                setColor(Color.argb(150, 10, 13, 18)); setStroke((1.5f * dp).toInt(), Color.argb(170, 255, 255, 255))
            }
        }
        isClickable = true
    }

    private fun section(text: String): TextView = label(text, 11f, Color.argb(170, 255, 255, 255)).apply {
        letterSpacing = 0.12f; setPadding(0, (12 * dp).toInt(), 0, (5 * dp).toInt())
    }

    /**
     * Builds the panel from top to bottom: the title row with HIDE, shape buttons, size and
     * thickness bars, colour swatches, then reset and save. A ScrollView wraps it so it can scroll
     * on short screens.
     */
    private fun buildPanel(): View {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding((14 * dp).toInt(), (10 * dp).toInt(), (14 * dp).toInt(), (14 * dp).toInt()) }
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(this@CrosshairRoomActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label("MIRA", 22f, Color.WHITE))
                addView(label("Sala de práctica · los cambios se ven al instante", 10.5f, Color.argb(170, 255, 255, 255), false))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(label("OCULTAR", 11f, accent).apply { setPadding((8 * dp).toInt(), (6 * dp).toInt(), 0, (6 * dp).toInt())
                setOnClickListener { showPanel(false) } })
        })

        col.addView(section("FORMA"))
        shapes.chunked(3).forEach { row ->
            col.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                row.forEach { (id, name) ->
                    val v = ShapeButton(id, name)
                    // Each click changes only the shape and goes through `update`. That call
                    // redraws every button, moving the highlight.
                    v.setOnClickListener { update(st.copy(crossShape = id)); fx.play("ui_click", 0.5f) }
                    shapeViews.add(v)
                    addView(v, LinearLayout.LayoutParams(0, (60 * dp).toInt(), 1f).apply {
                        setMargins((3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt())
                    })
                }
            })
        }

        sizeLabel = section("TAMAÑO"); col.addView(sizeLabel)
        sizeBar = SeekBar(this).apply {
            max = 150 // →  0.50 … 2.00
            tint(this)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(b: SeekBar?, p: Int, u: Boolean) {
                    // Progress 0..150 maps to size 0.50..2.00; for example, 50 gives (50+50)/100 =
                    // 1.00. `syncing` stops the progress set in `syncControls` from feeding back
                    // into `update`.
                    if (!syncing) update(st.copy(crossSize = (50 + p) / 100f))
                }
                override fun onStartTrackingTouch(b: SeekBar?) {}
                override fun onStopTrackingTouch(b: SeekBar?) {}
            })
        }
        col.addView(sizeBar)

        thickLabel = section("GROSOR"); col.addView(thickLabel)
        thickBar = SeekBar(this).apply {
            max = 3 // → 1..4
            tint(this)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(b: SeekBar?, p: Int, u: Boolean) {
                    // Progress 0..3 maps to thickness 1..4.
                    if (!syncing) update(st.copy(crossThickness = (1 + p).toFloat()))
                }
                override fun onStartTrackingTouch(b: SeekBar?) {}
                override fun onStopTrackingTouch(b: SeekBar?) {}
            })
        }
        col.addView(thickBar)

        col.addView(section("COLOR"))
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            colors.forEach { hex ->
                val ci = Fx.hex(hex, Color.WHITE)
                val v = Swatch(ci)
                v.setOnClickListener { update(st.copy(crossColor = ci)); fx.play("ui_click", 0.5f) }
                swatchViews.add(v)
                addView(v, LinearLayout.LayoutParams(0, (36 * dp).toInt(), 1f))
            }
        })

        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, (16 * dp).toInt(), 0, 0)
            addView(pill("RESTABLECER", filled = false).apply { setOnClickListener {
                // Restores the default settings but keeps the volume and shot volume.
                update(GameSettings(volume = st.volume, shots = st.shots)); fx.play("ui_click", 0.7f) } },
                LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = (8 * dp).toInt() })
            addView(pill("GUARDAR Y SALIR", filled = true).apply { setOnClickListener { saveAndExit() } },
                LinearLayout.LayoutParams(0, -2, 1.3f))
        })

        return ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            background = GradientDrawable().apply {
                cornerRadius = 14 * dp; setColor(Color.argb(215, 10, 13, 18))
                setStroke((1 * dp).toInt(), Color.argb(90, 255, 138, 0))
            }
            addView(col)
        }
    }

    private fun tint(s: SeekBar) {
        s.progressTintList = ColorStateList.valueOf(accent)
        s.thumbTintList = ColorStateList.valueOf(accent)
        s.progressBackgroundTintList = ColorStateList.valueOf(Color.argb(120, 255, 255, 255))
    }

    /**
     * Switches the panel and the edit button together, so exactly one of them is ever visible.
     */
    private fun showPanel(show: Boolean) {
        panel.visibility = if (show) View.VISIBLE else View.GONE
        editBtn.visibility = if (show) View.GONE else View.VISIBLE
        fx.play("ui_click", 0.5f)
    }

    /** Cambio de mira: estado + vista + envío a la web con 350 ms de retardo, para no enviar cada
     *  paso al arrastrar una barra. */
    private fun update(n: GameSettings) {
        // An unchanged value neither redraws nor resends. `st` is assigned before `syncControls`
        // runs because that method reads it.
        if (n == st) return
        st = n; hud.settings = n; syncControls()
        // Every change restarts the 350 ms timer, so a drag sends only the value where it stopped.
        main.removeCallbacks(sendNow); main.postDelayed(sendNow, 350)
    }

    private fun syncControls() {
        syncing = true
        sizeLabel.text = "TAMAÑO  ·  ${(st.crossSize * 100).roundToInt()} %"
        thickLabel.text = "GROSOR  ·  ${st.crossThickness.toInt()}"
        // Converts size back to progress; for example, 1.25 becomes 125 % and progress 75. Values
        // outside the slider's range are clamped to 0..150.
        sizeBar.progress = ((st.crossSize * 100).roundToInt() - 50).coerceIn(0, 150)
        thickBar.progress = (st.crossThickness.toInt() - 1).coerceIn(0, 3)
        syncing = false
        // The mini views read `st` only when drawing, so they must be invalidated to move their
        // highlight.
        shapeViews.forEach { it.invalidate() }; swatchViews.forEach { it.invalidate() }
    }

    /**
     * Reads `st` when it runs, so it always sends the latest value. If `webSink` is null, nothing
     * is sent.
     */
    private val sendNow = Runnable {
        MainActivity.webSink?.invoke(JSONObject()
            .put("kind", "crosshairSaved").put("crosshair", st.crosshairJson()))
    }

    private fun saveAndExit() {
        if (closed) return; closed = true
        // A send still pending is cancelled, so a change made in the last 350 ms reaches the
        // caller only through the result extra.
        main.removeCallbacks(sendNow)
        setResult(RESULT_OK, Intent().putExtra("crosshair", st.crosshairJson().toString()))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops `loop`, any pending reload refill or automatic reload, and `sendNow` before the
        // sound resources are released.
        main.removeCallbacksAndMessages(null)
        fx.release()
    }

    // endregion

    // region miniature views (Canvas por código)

    private inner class ShapeButton(val shape: String, val name: String) : View(this@CrosshairRoomActivity) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG); private val path = Path()
        private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD) }
        init { isClickable = true }
        override fun onDraw(c: Canvas) {
            // A button is highlighted when its shape id equals the current `crossShape`.
            val selected = st.crossShape == shape
            val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            paint.style = Paint.Style.FILL
            paint.color = if (selected) Color.argb(70, 255, 138, 0) else Color.argb(60, 255, 255, 255)
            c.drawRoundRect(rect, 9 * dp, 9 * dp, paint)
            if (selected) {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2 * dp; paint.color = accent
                rect.inset(1 * dp, 1 * dp); c.drawRoundRect(rect, 8 * dp, 8 * dp, paint)
            }
            // The preview uses the current colour and thickness with size fixed at 0.9, and is
            // raised 7 dp to leave room for the name below it.
            CrosshairPainter.draw(c, paint, path, dp, st.copy(crossShape = shape, crossSize = 0.9f),
                width / 2f, height / 2f - 7 * dp, st.crossColor, 0f)
            txt.textSize = 9.5f * dp; txt.color = if (selected) Color.WHITE else Color.argb(190, 255, 255, 255)
            c.drawText(name, width / 2f, height - 7 * dp, txt)
        }
    }

    private inner class Swatch(val col: Int) : View(this@CrosshairRoomActivity) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        init { isClickable = true }
        override fun onDraw(c: Canvas) {
            val cx = width / 2f; val cy = height / 2f
            // The radius leaves a 5 dp margin, which holds the 1.5 dp dark halo and the selection
            // ring drawn at 3.5 dp.
            val r = min(width, height) / 2f - 5 * dp
            // The comparison covers only the RGB bits, so a colour whose alpha differs from the
            // swatch still shows as selected.
            val selected = (st.crossColor and 0xFFFFFF) == (col and 0xFFFFFF)
            paint.style = Paint.Style.FILL; paint.color = Color.argb(150, 0, 0, 0)
            c.drawCircle(cx, cy, r + 1.5f * dp, paint)
            paint.color = col; c.drawCircle(cx, cy, r, paint)
            if (selected) {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.2f * dp; paint.color = Color.WHITE
                c.drawCircle(cx, cy, r + 3.5f * dp, paint)
            }
        }
    }

    // endregion
}

/*
 * Collects location fixes and device orientation for the rest of the app. Fixes from the GPS,
 * fused and network providers all reach one listener on the main thread and pass through a shared
 * GeoFilter. The filtered values land in volatile fields and are forwarded to onLocation at most
 * every 450 ms. The rotation-vector sensor fills rot, from which cameraHeading() derives the view
 * bearing and compassBad flags an unreliable compass. start() must run before readings mean
 * anything; stop() unregisters both sources but keeps the last values.
 */
package com.mirezo.app

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager

class GeoSensors(
    private val ctx: Context,
    private val onLocation: (lat: Double, lon: Double, accuracyM: Double, speed: Double, course: Double) -> Unit = { _, _, _, _, _ -> },
) : SensorEventListener {
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Volatile var speed = 0f
        private set
    @Volatile var lat = Double.NaN
        private set
    @Volatile var lon = Double.NaN
        private set
    @Volatile var accuracy = 999f          // metros
        private set
    @Volatile var course = Double.NaN      // rumbo (grados)
        private set
    // Filtro de Kalman 1D sobre lat/lon; todos los proveedores alimentan el mismo filtro.
    private val filter = GeoFilter()

    @Volatile var hasRotation = false
        private set
    // Row-major 3×3 matrix starting as identity (indices 0, 4 and 8 are 1). Writers and readers
    // lock on the array itself, so a reader never sees a half-updated matrix.
    val rot = FloatArray(9) { if (it % 4 == 0) 1f else 0f }

    private val listener = object : LocationListener {
        override fun onLocationChanged(l: Location) {
            onFix(l)
        }

        override fun onProviderDisabled(provider: String) {}

        override fun onProviderEnabled(provider: String) {}

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    // Throttle: ~450 ms entre notificaciones.
    private var lastSentAt = 0L
    private fun onFix(l: Location) {
        // Fixes without a usable accuracy count as 50 m, so they pull the filter only weakly.
        val meas = if (l.hasAccuracy() && l.accuracy > 0) l.accuracy.toDouble() else 50.0
        // Timestamp del chip; si no lo trae, el reloj de arranque.
        val pt = l.elapsedRealtimeNanos / 1_000_000L
        // Fix time is elapsedRealtimeNanos in ms, or elapsedRealtime() when that is zero. A fix
        // older than the filter's last one returns false and changes nothing, lastFixAt included.
        if (!filter.update(l.latitude, l.longitude, meas,
                if (pt > 0) pt else SystemClock.elapsedRealtime())) return
        lat = filter.lat
        lon = filter.lon
        // No reportar accuracy mejor que el 70 % de la medida real.
        val outAcc = maxOf(filter.accuracy, meas * 0.7, 1.0)
        accuracy = outAcc.toFloat()
        speed = if (l.hasSpeed()) l.speed else 0f
        // Bearing is kept only at 0.3 m/s or more. Below that, course is NaN and position()
        // assumes no motion.
        course = if (l.hasBearing() && l.hasSpeed() && l.speed >= 0.3f) l.bearing.toDouble() else Double.NaN
        lastFixAt = SystemClock.uptimeMillis()
        val now = lastFixAt
        // Every accepted fix updates the fields. The callback fires only when 450 ms of uptime
        // have passed since the last one, so some fixes update state silently.
        if (now - lastSentAt >= 450L) {
            lastSentAt = now
            onLocation(lat, lon, outAcc, speed.toDouble(), course)
        }
    }

    // On API 28+ the system-wide location switch is read; before that, either GPS or network being
    // enabled counts. Any exception reports true.
    fun locationEnabled(): Boolean = try {
        if (Build.VERSION.SDK_INT >= 28) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) { true }

    // Removing first leaves a single registration of the listener after repeated start() calls.
    // Each provider request has its own try, so a missing or refused provider does not block the
    // others.
    @SuppressLint("MissingPermission")
    fun start() {
        // Re-suscribe limpio: evita duplicar el mismo listener si start() se
        // invoca más de una vez.
        try { lm.removeUpdates(listener) } catch (e: Exception) {}
        // gps: 500 ms / 0 m.
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500L, 0f, listener, Looper.getMainLooper()) } catch (e: Exception) {}
        // The fused provider is requested only on API 31+ and only if listed, every 1 s with at
        // least 500 ms between fixes.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                if (lm.allProviders.contains("fused")) {
                    // Proveedor fused (API 31+) en alta precisión, si existe.
                    val fusedReq = LocationRequest.Builder(1000L)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMinUpdateIntervalMillis(500L)
                        .setMinUpdateDistanceMeters(0f)
                        .build()
                    lm.requestLocationUpdates("fused", fusedReq, ctx.mainExecutor, listener)
                }
            } catch (e: Exception) {}
        }
        // Network fixes every 2 s feed the same filter. Their usually larger accuracy gives them a
        // smaller gain.
        try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 0f, listener, Looper.getMainLooper()) } catch (e: Exception) {}
        // Vector de rotación a ritmo GAME.
        if (!sensorsOn) {
            // sensorsOn stops the rotation listener from being registered twice. Without such a
            // sensor the flag is still set and hasRotation stays false.
            sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
                sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
            sensorsOn = true
        }
    }

    private var sensorsOn = false
    fun stop() {
        try { lm.removeUpdates(listener) } catch (e: Exception) {}
        // The fields and the filter keep their last values after stopping, so hasFix can stay
        // true; freshness checks rely on lastFixAt instead.
        sm.unregisterListener(this)
        sensorsOn = false
    }

    // Instante (uptimeMillis) del último fix aceptado.
    @Volatile var lastFixAt = 0L
        private set
    // Requires a reported accuracy under 40 m; the age of the fix is not considered here.
    val hasFix: Boolean get() = !lat.isNaN() && accuracy < 40f

    // Construye la posición vigente SOLO si es un fix fresco y usable (≤10 s).
    fun position(now: Long): GpsId.Pos? {
        // Speed and bearing split into east and north velocity: course 90° at 2 m/s gives ve = 2,
        // vn ≈ 0. A NaN course yields zero velocity.
        val c = course
        val s = speed.toDouble()
        val ve = if (c.isNaN()) 0.0 else Math.sin(Math.toRadians(c)) * s
        val vn = if (c.isNaN()) 0.0 else s * Math.cos(Math.toRadians(c))
        // now must be on the uptimeMillis clock, like lastFixAt. GpsId.at returns null without a
        // fix or when the fix is older than its stale limit.
        return GpsId.at(lat, lon, accuracy.toDouble(), ve, vn, lastFixAt, now)
    }

    // Precisión del fix SOLO si es fresco (<8 s); si no, -1.
    fun freshAccuracy(): Float {
        if (lastFixAt <= 0L) return -1f
        // A fix exactly 8 s old already counts as stale.
        if (SystemClock.uptimeMillis() - lastFixAt >= 8_000L) return -1f
        return accuracy
    }

    // ---- compás ----
    // values[4] del vector de rotación (rad→°). -1 = el sensor no la reporta.
    private var headingErrDeg = -1f
    @Volatile var compassBad = false      // accuracy < MEDIUM o error de rumbo > 25°
        private set
    private var sensorStatus = SensorManager.SENSOR_STATUS_ACCURACY_HIGH

    override fun onSensorChanged(e: SensorEvent) {
        synchronized(rot) { SensorManager.getRotationMatrixFromVector(rot, e.values) }
        hasRotation = true
        // values[4]: error estimado del rumbo (rad), si el sensor lo da.
        if (e.values.size > 4 && e.values[4] >= 0f) {
            // Once set, headingErrDeg keeps its value when later events lack values[4] or report
            // it negative.
            headingErrDeg = Math.toDegrees(e.values[4].toDouble()).toFloat()
        }
        // Compás malo: estado de precisión LOW o peor, o error de rumbo > 25°.
        compassBad = sensorStatus <= SensorManager.SENSOR_STATUS_ACCURACY_LOW || headingErrDeg > 25f
    }

    // The stored status is also used by the next onSensorChanged when it recomputes compassBad.
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        sensorStatus = accuracy
        // Actualiza compassBad sin esperar al próximo onSensorChanged.
        compassBad = accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW || headingErrDeg > 25f
    }

    // Rotación de la pantalla (ROTATION_0/90/180/270).
    fun displayRotation(): Int {
        // cameraHeading() does not use this; it works in device axes whatever the screen
        // orientation.
        @Suppress("DEPRECATION")
        return (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    }

    // Rumbo de la vista en grados: azimut de la proyección horizontal del eje
    // -Z del dispositivo (hacia donde mira la cámara trasera).
    fun cameraHeading(): Double = synchronized(rot) {
        // Column 2 of the matrix is the device Z axis in east/north/up terms, so -rot[2] and
        // -rot[5] are the east and north parts of the back-camera direction. atan2(east, north)
        // gives a bearing clockwise from north in −180..180; a camera facing east gives 90.
        Math.toDegrees(Math.atan2(-rot[2].toDouble(), -rot[5].toDouble()))
    }
}

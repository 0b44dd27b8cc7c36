/*
 * Holds one detected person. The constructor fixes the pose landmarks, visibility, box and
 * optional mask with its size, scale and offset. The mutable fields start unset and are filled in
 * later by tracking and marker identification.
 */
package com.mirezo.app

/**
 * Una persona detectada: puntos de pose, visibilidad, caja, máscara y el
 * estado de seguimiento e identificación asociado.
 */
class Person(
    val lm: Array<android.graphics.PointF>,
    val vis: FloatArray,
    val box: android.graphics.RectF,
    val mask: FloatArray?,
    val maskW: Int, val maskH: Int,
    val maskScale: Float,
    // Desplazamiento de la máscara.
    val maskOffX: Float = 0f,
    val maskOffY: Float = 0f,
    val boxOnly: Boolean = false,
) {
    var sig: FloatArray? = null
    // Identificador de seguimiento entre fotogramas; -1 sin asignar.
    var trackId = -1
    // Número de marcador asociado, o null si no hay.
    var marker: Int? = null
    // El marcador se ve en este fotograma.
    var markerVisibleNow = false
    var notPlayer = false

    var pid: Int? = null
    // Distancia a cámara en METROS (-1 si no se pudo calcular).
    var distM = -1f
    var uncertain = false
    var detBox: android.graphics.RectF? = null
    /**
     * A fresh Person starts with evidence "C", with confirmed, locked and stale all false, and
     * with no trackId, marker or distance.
     */
    var evidence = "C"
    var confirmed = false
    var locked = false
    var stale = false
}

/*
 * Holds constants shared across the app. Player marker numbers run up to 39, just below the base
 * numbers 40 to 42.
 */
package com.mirezo.app

/** Reglas/constantes compartidas por la app. */
object Rules {
    const val APP_VER = "android-2026.12.12-gps"
    /** milisegundos de vigencia de una identidad */
    const val IDENTITY_TTL_MS = 1500L
    const val BASE_A = 40      // equipo A
    const val BASE_B = 41      // equipo B
    const val BASE_FFA = 42    // todos contra todos
    const val MAX_PLAYER_MARKER = 39
}

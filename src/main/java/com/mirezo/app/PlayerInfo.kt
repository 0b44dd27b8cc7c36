/*
 * Holds one player's state as an immutable value: identity, team, combat counters, connection
 * flags and an optional position.
 */
package com.mirezo.app

/**
 * lat and lon default to null, so a player built without them has no coordinates; data-class
 * equality compares every field, fixAt included.
 */
data class PlayerInfo(
    val id: Int,
    val name: String,
    val team: String,
    val marker: Int,
    val bot: Boolean,
    val alive: Boolean,
    val state: String,
    val hp: Int,
    val armor: Int,
    val kills: Int,
    val deaths: Int,
    val assists: Int,
    val score: Int,
    val connected: Boolean,
    val lat: Double? = null,
    val lon: Double? = null,
    val acc: Float = 50f,
    val gg: Int = 0,
    val ve: Double = 0.0,
    val vn: Double = 0.0,
    val fixAt: Long = 0L,
)

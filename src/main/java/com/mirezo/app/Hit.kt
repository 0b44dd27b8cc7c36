/*
 * Holds one hit: optional marker, evidence, zone, distance and person.
 */
package com.mirezo.app

data class Hit(val marker: Int?, val evidence: String, val zone: String, val distM: Float, val person: Person)

/*
 * Adds a tie-breaker to another comparator, so players are ordered by kills only when that
 * comparator returns 0.
 */
package com.mirezo.app

/** Табло: при равенстве по исходному компаратору — по убийствам, по убыванию. */
class HudViewDrawBoardKillsComparator(private val comparator: Comparator<PlayerInfo>) : Comparator<PlayerInfo> {
    override fun compare(o1: PlayerInfo, o2: PlayerInfo): Int {
        val k = comparator.compare(o1, o2)
        // The arguments are swapped, so a player with 5 kills sorts before one with 3.
        return if (k != 0) k else compareValues(o2.kills, o1.kills)
    }
}

/*
 * Adds a tie-breaker to another comparator, so players are ordered by score only when that
 * comparator returns 0.
 */
package com.mirezo.app

/** Табло: при равенстве по исходному компаратору — по очкам, по убыванию. */
class HudViewDrawBoardScoreComparator(private val comparator: Comparator<PlayerInfo>) : Comparator<PlayerInfo> {
    override fun compare(o1: PlayerInfo, o2: PlayerInfo): Int {
        val k = comparator.compare(o1, o2)
        // The arguments are swapped, so a score of 10 sorts before a score of 7.
        return if (k != 0) k else compareValues(o2.score, o1.score)
    }
}

/*
 * Sorts players by gg, highest first, because o2 is passed before o1.
 */
package com.mirezo.app

/** gungame: по уровню, по убыванию. */
class HudViewDrawBoardGgComparator : Comparator<PlayerInfo> {
    override fun compare(o1: PlayerInfo, o2: PlayerInfo): Int = compareValues(o2.gg, o1.gg)
}

/*
 * Holds every value the HUD shows in one mutable object: other code writes the fields and the
 * drawing code reads them. Only frame and gpsAcc are marked volatile, so only their writes from
 * another thread are guaranteed visible to the reader. The queues and killFx are held as val, so
 * their contents change but the collection references never do.
 */
package com.mirezo.app

import android.graphics.Bitmap

/** Все поля HUD: правятся из рантайма/потоков, рисуются из UI-потока. */
class HudState {
    var connected = false; var warmup = false; var countdownMs = -1L; var timeLeftMs = 0L
    var state = "pending"; var reloadTotal = 0L
    var txSince = 0L
    var respawnInMs = 0L; var transmitting = false  // своя рация активна
    var voiceTalkers: List<String> = emptyList()
    var plateFlashUntil = 0L; var damageFlashUntil = 0L; var muzzleFlashUntil = 0L
    var killedBy: String? = null; var killedByClass: String = ""; var killedByWeapon = ""; var killedByWeaponId = ""
    var weapon: Weapon? = null; var mag = 0; var reserve = 0; var hp = 100; var armor = 0; var maxArmor = 0
    var flashHitUntil = 0L; var flashHitName = ""
    var scopeZoom = 0f; var adrenalineUntil = 0L; var blindUntil = 0L; var blindAt = 0L  // фаза ослепления [at, until]
    var scoped = false; var scopedAt = 0L
    val killFx = ArrayList<KillFx>()
    var showBoard = false  // таб: таблица игроков
    var closingMsg: String? = null
    var compassBad = false
    var ammoNote: String? = null
    var ammoNoteUntil = 0L

    var cyclingUntil = 0L
    var reloadingUntil = 0L        // анимация перезарядки
    /**
     * The default lambda returns null for every id, so no weapon bitmap is supplied until another
     * function is assigned.
     */
    var weaponImg: (String) -> Bitmap? = { null }  // картинка оружия по id
    var swayX = 0f; var swayY = 0f; var recoilX = 0f; var recoilY = 0f
    var scoreLimit = 0
    var gungame = false; var ggLevel = 0; var ggTotal = 0; var ggWeapon = ""; var ggWeaponId = ""; var ggNext: String? = null; var ggNextId = ""
    var warmChecked = 0; var warmTotal = 0
    var myTeam = "A"; var myId = 0
    var teamA = 0; var teamB = 0      // счёт команд
    var mode = "tdm"                  // режим игры
    var hasClasses = false
    var range = false
    var regHint: String? = null
    var practice = false
    var locWarn: String? = null
    var settings = GameSettings()
    /**
     * The literal 0xFFFFFFFF is a Long in Kotlin, so toInt() is needed; it yields -1, which
     * Android's ARGB packing reads as opaque white.
     */
    var bigMsg: String? = null; var bigMsgUntil = 0L; var bigMsgColor = 0xFFFFFFFF.toInt()
    var safetyMsg: String? = null      // предупреждение игроку
    val killfeed = ArrayDeque<Triple<String, Int, Long>>() // ник, цвет, ts
    val hitMarks = ArrayDeque<HitMark>()
    val tracers = ArrayDeque<Tracer>()
    val sparks = ArrayDeque<Tracer>()
    var base = Rules.BASE_A

    var aim: Hit? = null       // что в центре прицела

    var status = ""
    /**
     * Readers should load this into a local once per use, because the field can be replaced
     * between two reads.
     */
    @Volatile var frame: FrameResult? = null   // последний свежий результат трекера
    @Volatile var gpsAcc = -1f                 // точность GPS, м (<0 = нет фикса)
    var pingMs = -1L; var kickTx = 0f; var kickTy = 0f; var kickRot = 0f; var kickScale = 1f

    // ── итоги раунда ──
    var endTitle: String? = null; var endWin = false
    var endLines: List<String> = emptyList()
    var ident = "markers"

    // табло (таб)
    var players: List<PlayerInfo> = emptyList()
    /**
     * Both maps start empty, so lookups before the first board update return null. Each map is
     * replaced whole rather than changed in place.
     */
    var byId: Map<Int, PlayerInfo> = emptyMap()
    var byMarker: Map<Int, PlayerInfo> = emptyMap()
}

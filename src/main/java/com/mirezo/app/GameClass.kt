package com.mirezo.app

/** One class in the squad, with its primary weapon config (+ optional backup). */
data class GameClass(
    val slot: Int,
    val name: String,
    val weapon: String,
    val cls: String,
    val attachments: List<String>,
    val weaponId: String = "",
    val fire: String = "auto",       // firing mode
    val secondary: String? = null,
    val secAttachments: List<String> = emptyList(),
    val armor: String = "",
    val note: String? = null,
)

package de.brasatra.hdsky.model

/** The portal's games that have a lobby entry or a table. */
enum class GameKind { ZHAJINHUA, TENHALF, SHOWHAND, HORSE, LUCKY, DICE }

package de.brasatra.hdsky.model

/** The main shell's tabs. */
enum class AppTab { HOME, WATCH, GAMES, CHAT, WALLET, RESOURCES, PROFILE }

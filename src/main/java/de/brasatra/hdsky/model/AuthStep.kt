package de.brasatra.hdsky.model

/** The UID login's steps: enter the UID, then the code sent by site message. */
enum class AuthStep { UID, CODE }

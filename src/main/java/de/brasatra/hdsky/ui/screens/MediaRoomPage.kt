package de.brasatra.hdsky.ui.screens

/** The page of the media room: its home, the video library or the music library. */
enum class MediaRoomPage { ROOM, VIDEO, MUSIC }

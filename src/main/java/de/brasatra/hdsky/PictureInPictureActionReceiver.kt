package de.brasatra.hdsky

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the picture-in-picture window's play/pause action and hands it to the player. */
class PictureInPictureActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_TOGGLE_PLAYBACK) PlaybackCommandBus.send(PlaybackCommand.TOGGLE_PLAYBACK)
    }

    companion object {
        const val ACTION_TOGGLE_PLAYBACK = "de.brasatra.hdsky.action.PIP_TOGGLE_PLAYBACK"
    }
}

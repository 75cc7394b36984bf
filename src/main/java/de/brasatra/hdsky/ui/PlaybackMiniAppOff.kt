/*
 * No-argument callback that turns the playback mini app setting off in the shell preference store.
 */
package de.brasatra.hdsky.ui

internal class PlaybackMiniAppOff(
    private val shellStore: ShellPreferenceStore,
) : () -> Unit {
    override fun invoke() = shellStore.playbackMiniApp(false)
}

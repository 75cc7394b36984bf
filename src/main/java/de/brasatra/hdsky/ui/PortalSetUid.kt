package de.brasatra.hdsky.ui

/**
 * The uid reaches setUid exactly as passed, with no checks in this wrapper.
 */
private class PortalSetUid(
    private val viewModel: PortalViewModel,
) : (String) -> Unit {
    override fun invoke(uid: String) = viewModel.setUid(uid)
}

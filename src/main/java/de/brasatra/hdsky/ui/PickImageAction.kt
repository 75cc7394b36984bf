/*
 * Click callback that opens the content picker, limited to image MIME types.
 */
package de.brasatra.hdsky.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickImageAction(
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() = picker.launch("image/*")
}

/*
 * Removes one wrapper layer from a Context, returning null if the Context is not a ContextWrapper.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.content.ContextWrapper

internal object UnwrapContext : (Context) -> Context? {
    /**
     * Only one level is removed per call.
     */
    override operator fun invoke(ctx: Context): Context? =
        (ctx as? ContextWrapper)?.baseContext
}

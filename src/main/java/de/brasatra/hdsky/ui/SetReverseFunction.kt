/*
 * Wraps DownloaderViewModel.setReverse as a one-argument Boolean function.
 */
package de.brasatra.hdsky.ui

private class SetReverseFunction(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    de.brasatra.hdsky.ui.DownloaderViewModel::class.java,
    "setReverse",
    "setReverse(Z)V",
    0,
), kotlin.jvm.functions.Function1<Boolean, Any?> {

    /**
     * The descriptor's Z is the JVM boolean, so the Boolean argument reaches setReverse as a
     * primitive.
     */
    override fun invoke(
        reverse: Boolean,
    ) = (this.receiver as de.brasatra.hdsky.ui.DownloaderViewModel).setReverse(reverse)
}

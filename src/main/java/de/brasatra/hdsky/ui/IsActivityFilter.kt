/*
 * Predicate object that accepts only Android Activity instances; null yields false.
 */
package de.brasatra.hdsky.ui

import android.app.Activity

internal object IsActivityFilter : (Any?) -> Boolean {
    override operator fun invoke(it: Any?): Boolean = it is Activity
}

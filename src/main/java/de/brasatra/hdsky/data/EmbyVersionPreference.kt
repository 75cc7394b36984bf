/*
 * Holds the remembered media source id for one item and its series.
 */
package de.brasatra.hdsky.data

data class EmbyVersionPreference(
    val itemId: String,
    val seriesId: String,
    val mediaSourceId: String
)

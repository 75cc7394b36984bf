/*
 * Holds one page of external titles with nullable count and next values.
 */
package de.brasatra.hdsky.data.external

data class ExternalMediaPage(val titles: List<ExternalTitle>, val count: Int?, val next: Int?)

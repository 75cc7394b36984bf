/*
 * Exception with no message or fields, so callers can tell it apart only by its type.
 */
package de.brasatra.hdsky.data

class TvLoginAccountChanged : Exception()

/*
 * Returns true only when the controls are visible and playing while pip, menu, dragging, modal,
 * casting and preview are all false.
 */
package de.brasatra.hdsky.ui.screens

fun playerControlsMayAutoHide(
    visible: Boolean,
    pip: Boolean,
    menu: Boolean,
    dragging: Boolean,
    playing: Boolean,
    modal: Boolean,
    casting: Boolean,
    preview: Boolean
): Boolean = (
    visible && !pip && !menu && !dragging && playing && !modal && !casting && !preview
    )

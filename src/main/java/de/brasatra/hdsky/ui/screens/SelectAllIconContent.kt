/*
 * Shows the select-all state as a cyan filled check circle when allSelected is true, otherwise an
 * empty circle, always with the same fixed content description.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.ui.HDSkyCyan

@Composable
internal fun SelectAllIconContent(
    allSelected: Boolean,
) {
    Icon(
        if (allSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
        contentDescription = "全选当前列表",
        tint = HDSkyCyan,
    )
}

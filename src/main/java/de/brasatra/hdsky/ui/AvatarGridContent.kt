/*
 * Fills a lazy grid with one round, clickable avatar cell per controller choice, keyed by choice
 * id. Each cell reads the choice and source states plus the controller's saved state to decide its
 * ring. A click writes the choice and clears the source bitmap. Clicks are off while the
 * controller is busy or an image is being prepared.
 */
package de.brasatra.hdsky.ui

import android.graphics.Bitmap
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.AvatarChoice

internal class AvatarGridContent(
    private val controller: UnifiedAvatarController,
    private val choiceState: MutableState<AvatarChoice?>,
    private val sourceState: MutableState<Bitmap?>,
    private val preparingState: MutableState<Boolean>
) : (LazyGridScope) -> Unit {
    override fun invoke(
        scope: LazyGridScope
    ) {
        // Keying by id keeps each cell's remembered state tied to its choice when the list
        // changes; lazy grids reject duplicate keys, so ids must be unique.
        scope.items(
            items = controller.choices,
            key = { it.id }
        ) { choice ->
            // Highlight the picked choice, or the saved system avatar while nothing new is picked.
            val selected = choiceState.value?.id == choice.id ||
                (choiceState.value == null && sourceState.value == null &&
                    controller.state?.source == "system" && controller.state?.avatarId == choice.id)
            // A 0 dp border hides the ring on unselected cells; clearing the bitmap on click lets
            // the preset win over a loaded image.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .border(if (selected) 2.dp else 0.dp, HDSkyCyan, CircleShape)
                    .clickable(enabled = !controller.busy && !preparingState.value, onClick = remember(choiceState, choice, sourceState) { { choiceState.value = choice; sourceState.value = null } })
                    .padding(4.dp),
                contentAlignment = Alignment.Center
            ) { UserAvatar(choice.url, Modifier.size(48.dp)) }
        }
    }
}

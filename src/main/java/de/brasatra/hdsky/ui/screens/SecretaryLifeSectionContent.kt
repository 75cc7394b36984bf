/*
 * Shows the life archive held in state: its public record count, a status line, the summary, the
 * chapter span and each phase's title and body. A button asks the model to load the archive for
 * this life. While state.loadingArchive is true, a small spinner appears and the button is
 * disabled, so taps cannot start another load.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.SecretaryLife
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SecretaryUiState
import de.brasatra.hdsky.ui.SecretaryViewModel

internal class SecretaryLifeSectionContent(
    private val state: SecretaryUiState,
    private val life: SecretaryLife,
    private val model: SecretaryViewModel
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        val archive = state.archive
        // A null archive shows a count of 0.
        Text("VPS 统一整理 · ${archive?.totalCount ?: 0} 条公开记录", color = HDSkyMuted)
        // Ended status wins over a recorded vote; the chapter title appears only when neither
        // applies.
        Text(
            if (life.status == "ended") "人生已落幕" else if (life.myVote != null) "本章已选择" else "当前章节 · ${life.title}",
            color = HDSkyCyan
        )
        Text(archive?.summary ?: "正在读取人生档案…", color = HDSkyText)
        if (archive != null) {
            if (archive.chapters.isNotEmpty()) {
                // The span runs from the last chapter's title to the first's; last() and first()
                // throw on an empty list, hence the check.
                Text(
                    "从「${archive.chapters.last().title}」到「${archive.chapters.first().title}」",
                    color = HDSkyMuted
                )
            }
            archive.phases.forEach { phase ->
                Text(phase.title, color = HDSkyCyan)
                Text(phase.body, color = HDSkyText)
            }
        }
        if (state.loadingArchive) CircularProgressIndicator(Modifier.size(24.dp))
        TextButton(
            onClick = {
                model.loadArchive(life)
            },
            enabled = !state.loadingArchive
        ) { Text("展开人生档案") }
    }


}

/*
 * Shows a heading over a horizontally scrolling row of cast and crew entries, one per item in the
 * given list. Each entry is a fixed-width column with a round avatar, the name and, if present,
 * the role. The avatar is the network image when a URL is given, and a letter placeholder
 * otherwise.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.brasatra.hdsky.model.EmbyPerson
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun CastRow(people: List<EmbyPerson>) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("演职人员", color = HDSkyText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are keyed by id, so each id in people must be unique or LazyRow throws.
            items(people, key = { it.id }) { person ->
                Column(modifier = Modifier.width(82.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // An empty or whitespace-only URL counts as no image.
                    if (person.imageUrl.isBlank()) {
                        // Placeholder avatar showing the first letter of the name
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .clip(CircleShape)
                                .background(HDSkyPanel),
                            contentAlignment = Alignment.Center
                        ) {
                            // take(1) gives the first character, so "Tom" shows "T". An empty
                            // name, or one starting with a space, yields a blank string that
                            // ifBlank turns into "?".
                            Text(person.name.take(1).ifBlank { "?" }, color = HDSkyMuted, fontSize = 22.sp)
                        }
                    } else {
                        // Crop fills the square without distortion, and the circle clip then trims
                        // the corners.
                        AsyncImage(
                            model = person.imageUrl,
                            contentDescription = person.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    }
                    Text(person.name, color = HDSkyText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // With a blank role this line is skipped, so that entry is one text line
                    // shorter than entries with a role.
                    if (person.role.isNotBlank()) {
                        Text(person.role, color = HDSkyMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/*
 * Draws one red packet in a lazy list as a rounded, bordered card holding one line of title text.
 * The packet is looked up by index, so index must lie within items. Tapping the text asks the
 * model to open that packet's id.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.data.ChatRedPacket
import de.brasatra.hdsky.ui.RedPacketViewModel

@Composable
fun LazyItemScope.RedPacketItem(
    index: Int,
    items: List<ChatRedPacket>,
    model: RedPacketViewModel,
) {
    val packet = items[index]
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = Color(0XFF7C2928),
        border = BorderStroke(1.dp, Color(0XFFECC478)),
    ) {
        // Tapping the single-line title opens the red packet
        Text(
            "🧧 ${packet.title}",
            Modifier
                .widthIn(max = 250.dp)
                .clickable(onClick = { model.open(packet.id) })
                .padding(horizontal = 10.dp, vertical = 7.dp),
            color = Color(0XFFFFD991),
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

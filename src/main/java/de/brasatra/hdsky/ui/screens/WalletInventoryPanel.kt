/*
 * Shows the counts of the account's invite and rename cards in a card. A count that is null is
 * shown as a dash, and a note below asks the user to refresh the account data whenever either
 * count is missing.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.PortalInventory
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WalletInventoryPanel(inventory: PortalInventory) {
    SectionCard {
        SectionTitle("我的道具卡", "随账户资料同步")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A count of zero still shows as a number; only null shows the dash.
            Text("邀请卡  ${inventory.inviteCards?.let { "$it 张" } ?: "—"}", color = HDSkyText)
            Text("改名卡  ${inventory.renameCards?.let { "$it 张" } ?: "—"}", color = HDSkyText)
        }
        // The note appears if either count is missing, even when the other is present.
        if (inventory.inviteCards == null || inventory.renameCards == null) {
            Text("部分库存尚未取得，请刷新账户资料。", color = HDSkyMuted)
        }
    }
}

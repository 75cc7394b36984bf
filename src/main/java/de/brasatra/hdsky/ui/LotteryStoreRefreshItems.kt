/*
 * Maps one refresh JSON object to a Lottery through parseLottery, like the records mapper.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.Lottery
import de.brasatra.hdsky.model.parseLottery
import org.json.JSONObject

internal object LotteryStoreRefreshItems : (JSONObject) -> Lottery {
    override fun invoke(json: JSONObject): Lottery = parseLottery(json)
}

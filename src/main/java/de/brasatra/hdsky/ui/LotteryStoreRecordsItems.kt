/*
 * Maps one records JSON object to a Lottery by delegating to parseLottery.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.Lottery
import de.brasatra.hdsky.model.parseLottery
import org.json.JSONObject

internal object LotteryStoreRecordsItems : (JSONObject) -> Lottery {
    override fun invoke(json: JSONObject): Lottery = parseLottery(json)
}

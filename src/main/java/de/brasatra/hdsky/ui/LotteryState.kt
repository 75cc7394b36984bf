package de.brasatra.hdsky.ui

import android.util.Base64
import de.brasatra.hdsky.model.ChatCommand
import de.brasatra.hdsky.model.Lottery
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * State of [LotteryStore]. owner is blank while signed out; selected is the lottery whose detail
 * dialog is open (0 = none).
 */
data class LotteryState(
    val owner: String = "",
    val items: List<Lottery> = emptyList(),
    val collapsed: Boolean = false,
    val entryHidden: Boolean = false,
    val centerVisible: Boolean = false,
    val selected: Long = 0L,
    val detail: Lottery? = null,
    val detailLoading: Boolean = false,
    val error: String = "",
    val message: String = "",
    val busy: Boolean = false,
    val pending: LotteryPending? = null,
    val createPending: Boolean = false,
    val commands: List<ChatCommand> = emptyList(),
)

/** An action whose outcome is unconfirmed; a retry reuses key. */
data class LotteryPending(
    val id: Long,
    val action: String,
    val key: String,
)

/** "/lottery" shows the entry again, expanded. */
internal fun lotteryEntryAfterCommand(state: LotteryState): LotteryState =
    state.copy(entryHidden = false, collapsed = false)

fun lotteryEntryVisible(state: LotteryState): Boolean =
    state.owner.isNotBlank() && !state.entryHidden

/** Lotteries the floating panel lists: those the server still marks visible for this account. */
fun ongoingLotteries(items: List<Lottery>): List<Lottery> = items.filter { it.visible }

internal fun JSONObject.lotteryRefreshItem(): Lottery = LotteryStoreRefreshItems(this)

internal fun JSONObject.lotteryRecordItem(): Lottery = LotteryStoreRecordsItems(this)

internal class LotteryStoreAttachCollector(scope: CoroutineScope) :
    kotlinx.coroutines.flow.FlowCollector<de.brasatra.hdsky.model.Account?> by LotteryAccountCollector(scope)

/**
 * Create journal kept in preferences: the staged create request, sealed with AES-GCM under a key
 * bound to the owner, stored as {"cipher": base64(iv + data)}.
 */
internal class LotteryCreateJournal {
    private fun key(owner: String) = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("hdsky-lottery-create:$owner".toByteArray(Charsets.UTF_8)),
        "AES",
    )

    fun encrypt(owner: String, value: JSONObject): JSONObject {
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(owner), GCMParameterSpec(128, iv))
        val sealed = iv + cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
        return JSONObject().put("cipher", Base64.encodeToString(sealed, Base64.NO_WRAP))
    }

    fun decrypt(owner: String, value: JSONObject): JSONObject {
        val sealed = Base64.decode(value.getString("cipher"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(owner), GCMParameterSpec(128, sealed, 0, 12))
        return JSONObject(String(cipher.doFinal(sealed, 12, sealed.size - 12), Charsets.UTF_8))
    }
}

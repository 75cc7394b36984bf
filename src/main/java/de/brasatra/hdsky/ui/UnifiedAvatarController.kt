/*
 * A composable keeps one controller per eligible account and, while the portal is in the
 * foreground, refreshes it every 30 seconds. The controller serializes refreshes with a mutex: it
 * fetches the server's avatar state, then shows the cached file for that revision or downloads and
 * caches the image. Editing needs open first, which records the loaded revision as the edit base
 * and loads the choices. save sends a selection or an upload against that base and, on HTTP 409,
 * reloads and rebases. Its Compose state fields drive the UI.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.data.AvatarChoice
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.ServerSettings
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.UnifiedAvatar
import de.brasatra.hdsky.data.avatarBytes
import de.brasatra.hdsky.data.avatarChoices
import de.brasatra.hdsky.data.avatarState
import de.brasatra.hdsky.data.selectUnifiedAvatar
import de.brasatra.hdsky.data.uploadUnifiedAvatar
import de.brasatra.hdsky.model.Account
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Composable
internal fun rememberUnifiedAvatar(account: Account?, enabled: Boolean): UnifiedAvatarController? {
    val context = LocalContext.current
    // owner is null when the feature is off, there is no account or the id is not positive. A new
    // owner makes remember build a new controller.
    val owner = account?.accountId?.takeIf { enabled && it > 0L }
    val controller = remember(owner) { owner?.let { UnifiedAvatarController(context, it) } }
    val active by PortalForegroundStore.active.collectAsState()
    // The effect restarts whenever the controller, foreground flag or account changes, and leaving
    // the foreground cancels the loop.
    LaunchedEffect(controller, active, account) {
        if (controller == null || !active) return@LaunchedEffect
        // Poll every 30 seconds while in the foreground; failed refreshes are ignored.
        while (isActive) {
            try {
                controller.refresh()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
            }
            delay(30_000)
        }
    }
    return controller
}

class UnifiedAvatarController(context: Context, val owner: Long) {
    private val api = PortalApi(context.applicationContext)
    private val cache = UnifiedAvatarCache(context, ServerSettings.portalUrl, owner)
    private val mutex = Mutex()
    private var editBase: AvatarEditBase? = null
    private var lastDraft: String? = null
    /**
     * A retried save of the same draft reuses this id, and a different draft gets a fresh one.
     */
    private var requestId: String = UUID.randomUUID().toString()
    var path by mutableStateOf<String?>(null)
        private set
    var state by mutableStateOf<UnifiedAvatar?>(null)
        private set
    var choices by mutableStateOf<List<AvatarChoice>>(emptyList())
        private set
    var editor by mutableStateOf(false)
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    val readyToSave: Boolean
        get() = avatarEditRevision(editBase, state, owner) != null

    suspend fun refresh() {
        mutex.withLock {
            // Only the first refresh shows whatever revision is cached on disk, before any network
            // call.
            if (path == null) path = withContext(Dispatchers.IO) { cache.load() }
            val avatar = api.avatarState()
            // A state reporting another account clears what is shown and throws, while a null
            // accountId is accepted.
            if (avatar?.accountId != null && avatar.accountId != owner) {
                state = null
                path = null
                throw IllegalStateException("账号已变更，请重新打开头像设置")
            }
            state = avatar
            if (avatar == null) {
                path = null
                return
            }
            val cached = withContext(Dispatchers.IO) { cache.load(avatar.revision) }
            // The avatar is downloaded only when the cache holds no valid file for this exact
            // revision.
            path = cached ?: api.avatarBytes(avatar.url).let { bytes ->
                withContext(Dispatchers.IO) { cache.save(avatar, bytes) }
            }
        }
    }

    suspend fun open() {
        editor = true
        error = null
        // These are reset before refresh, so if loading fails editBase stays null and readyToSave
        // is false.
        editBase = null
        lastDraft = null
        requestId = UUID.randomUUID().toString()
        try {
            refresh()
            editBase = state?.let { AvatarEditBase(owner, it.revision) }
            choices = api.avatarChoices()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Throwable) {
            error = failure.message ?: "头像读取失败"
        }
    }

    suspend fun save(choice: AvatarChoice?, png: ByteArray?): Boolean {
        // busy blocks a second submit while one is running. When both arguments are given, choice
        // wins.
        if (busy || (choice == null && png == null)) return false
        val base = avatarEditRevision(editBase, state, owner) ?: return false
        busy = true
        error = null
        // The draft key is the choice id or the hex SHA-256 of the PNG bytes, so uploading the
        // same bytes twice yields the same key.
        val draft = choice?.id ?: MessageDigest.getInstance("SHA-256").digest(png!!)
            .joinToString("") { "%02x".format(it) }
        if (lastDraft != draft) {
            requestId = UUID.randomUUID().toString()
            lastDraft = draft
        }
        try {
            // Confirms the signed-in account still matches before any change is sent.
            val current = api.session()
            if (current.account.accountId != owner) {
                throw IllegalArgumentException("账号已变更，请重新打开头像设置")
            }
            if (choice != null) api.selectUnifiedAvatar(choice.id, owner, base, requestId)
            else api.uploadUnifiedAvatar(png!!, owner, base, requestId)
            refresh()
            editor = false
            lastDraft = null
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Throwable) {
            // Non-conflict failures keep editBase and lastDraft, so a retry sends the same
            // requestId.
            if (failure !is PortalApiException || failure.statusCode != 409) {
                error = failure.message ?: "保存失败，请重试"
                return false
            }
            // Conflict: reload the current avatar so the user can confirm before saving again
            val loaded = try { refresh(); true } catch (cancel: CancellationException) {
                throw cancel
            } catch (_: Throwable) { false }
            // After a successful reload, the next save targets the newer revision. If the reload
            // failed, the base stays null and saving is blocked until the editor is reopened.
            editBase = if (loaded) state?.let { AvatarEditBase(owner, it.revision) } else null
            // Clearing this gives the next attempt after a conflict a new requestId.
            lastDraft = null
            error = if (loaded)
                "头像已在其他设备修改，已刷新。请确认后再次保存。"
            else "头像发生冲突且刷新失败，请联网后重新打开编辑器。"
            return false
        } finally {
            // This runs on every exit, including cancellation and the early return, so busy never
            // stays set.
            busy = false
        }
        return true
    }
}

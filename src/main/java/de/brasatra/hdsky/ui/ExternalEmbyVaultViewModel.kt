/*
 * Keeps a per-user list of external Emby server connections on the device and keeps it in step
 * with a backup stored on the HDSky account through the portal. bind sets the current uid and
 * whether the shell is in the foreground, loads the vault and starts a polling loop. Every public
 * action runs through operate, which runs one action at a time under a mutex, drops results for a
 * uid that is no longer bound, and turns failures into a message and a retry delay. Edits commit
 * the local vault as dirty and then schedule a short-delayed sync, which compares revisions to
 * upload, restore, acknowledge or report a conflict. Old-format backups are moved into the account
 * format, with a recovery key when one is needed.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.external.CloudAccountEmbyVault
import de.brasatra.hdsky.data.external.EmbyVaultPortal
import de.brasatra.hdsky.data.external.EmbyVaultSnapshot
import de.brasatra.hdsky.data.external.EmbyVaultStorage
import de.brasatra.hdsky.data.external.EmbyVaultV1
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalEmbyClient
import de.brasatra.hdsky.data.external.ExternalEmbyError
import de.brasatra.hdsky.data.external.ExternalEmbyMedia
import de.brasatra.hdsky.data.external.LocalEmbyVault
import de.brasatra.hdsky.data.external.VaultDecision
import de.brasatra.hdsky.data.external.VaultFormatError
import de.brasatra.hdsky.data.external.VaultPortalError
import de.brasatra.hdsky.data.external.canMigrateConfirmedLegacy
import de.brasatra.hdsky.data.external.decideAccountVaultSync
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException

internal class ExternalEmbyVaultViewModel(app: Application) : AndroidViewModel(app) {
  internal val storage = EmbyVaultStorage(app)
  private val portal = EmbyVaultPortal(app)
  internal val emby = ExternalEmbyClient()
  /**
   * media looks sessions up through binding, so it only gets sessions from the loaded vault while
   * the asked uid is still bound.
   */
  internal val media = ExternalEmbyMedia(emby, ::binding)
  private val mutex = Mutex()
  private val mutable = MutableStateFlow(ExternalVaultUi())
  val state: StateFlow<ExternalVaultUi> = mutable.asStateFlow()
  /**
   * The in-memory vault: null until reload publishes one and reset to null on a uid change, so
   * actions that need a loaded vault do nothing meanwhile.
   */
  private var local: LocalEmbyVault? = null
  private var foreground = false
  /**
   * Bumped on every uid change; each action keeps the value it started with, and a mismatch means
   * its results belong to another account.
   */
  private var generation = 0L
  private var action: Job? = null
  private var monitor: Job? = null
  private var scheduled: Job? = null
  /**
   * failures is capped at 5 and drives the backoff; nextSyncAt 0 lets the loop sync on its next
   * tick.
   */
  private var failures = 0
  private var nextSyncAt = 0L

  fun bind(uid: Long, active: Boolean) {
    foreground = active
    // A new uid resets all per-account state before anything else, so jobs and counters from the
    // previous account cannot leak into it.
    if (mutable.value.uid != uid) {
      generation += 1L
      action?.cancel(); monitor?.cancel(); scheduled?.cancel()
      action = null; monitor = null
      local = null; failures = 0; nextSyncAt = 0L
      mutable.value = ExternalVaultUi(uid = uid)
      // A uid of 0 or less means no user: state stays empty and nothing is read.
      if (uid > 0) reload()
    }
    // Going inactive stops the loop and any pending sync, but the loaded vault and UI state
    // remain.
    if (!active) { monitor?.cancel(); scheduled?.cancel(); monitor = null; return }
    if (uid > 0 && monitor == null) monitor = viewModelScope.launch {
      while (true) {
        // The loop skips a tick while in backoff, before the vault is loaded or while another
        // action is busy.
        if (System.currentTimeMillis() >= nextSyncAt && local != null && !mutable.value.busy) sync()
        delay(45_000)
      }
    }
  }

  // Leaving the shell stops the periodic sync; the vault and its state stay for the same uid.
  fun unbind() = bind(mutable.value.uid, false)

  /**
   * requireLoaded is false because this is what first fills local; a missing vault is created
   * empty and written right away.
   */
  fun reload() = operate(requireLoaded = false) { uid ->
    val vault = withContext(Dispatchers.IO) {
      storage.read(uid) ?: LocalEmbyVault().also { storage.write(uid, it) }
    }
    publish(vault)
    scheduleSync()
  }

  fun connect(address: String, username: String, password: String, label: String, existingId: String? = null, onDone: () -> Unit = {}) =
    operate(onDone = onDone) { uid ->
      val vault = current()
      val (serverId, session) = withContext(Dispatchers.IO) { ExternalEmbyVaultConnect(this@ExternalEmbyVaultViewModel, address, username, password).connect() }
      // An account is identified by server id plus user id, so reconnecting the same identity
      // updates its entry and keeps its id.
      val old = vault.snapshot.accounts.firstOrNull {
        it.serverId == serverId && it.userId == session.userId
      }
      // When editing an existing entry, the login must resolve to that same entry; credentials
      // that reach another user or server are rejected.
      if (existingId != null && old?.id != existingId) throw VaultUserError("服务器或用户身份已变化，请另行添加连接")
      // The limit of 30 only blocks new entries; updating one while at 30 still works.
      if (old == null && vault.snapshot.accounts.size >= 30) throw VaultUserError("最多保存 30 个外服")
      val id = old?.id ?: EmbyVaultV1.newId()
      val account = ExternalEmbyAccount(
        id, serverId, session.userId, session.serverUrl,
        label.trim().ifBlank { old?.label ?: session.userName.ifBlank { "Emby" } }
      )
      val accounts = if (old == null) vault.snapshot.accounts + account
        else vault.snapshot.accounts.map { if (it.id == id) account else it }
      val updated = vault.copy(
        snapshot = vault.snapshot.copy(accounts = accounts, sessions = vault.snapshot.sessions + (id to session)),
        dirty = true
      )
      commit(uid, updated)
      scheduleSync()
    }

  fun rename(id: String, label: String, onDone: () -> Unit = {}) = operate(onDone = onDone) { uid ->
    val vault = current(); if (label.isBlank()) throw VaultUserError("请输入服务器名称")
    val updated = vault.copy(
      snapshot = vault.snapshot.copy(accounts = vault.snapshot.accounts.map {
        if (it.id == id) it.copy(label = label.trim()) else it
      }), dirty = true
    )
    commit(uid, updated); scheduleSync()
  }

  /**
   * Order and hidden keys are prefixed with the account id and a slash, so this drops every entry
   * that belonged to the removed account.
   */
  fun remove(id: String, onDone: () -> Unit = {}) = operate(onDone = onDone) { uid ->
    val vault = current()
    val updated = vault.copy(snapshot = vault.snapshot.copy(
      accounts = vault.snapshot.accounts.filter { it.id != id },
      sessions = vault.snapshot.sessions - id,
      order = vault.snapshot.order.filterNot { it.startsWith("$id/") },
      hidden = vault.snapshot.hidden.filterNotTo(mutableSetOf()) { it.startsWith("$id/") }
    ), dirty = true)
    commit(uid, updated); scheduleSync()
  }

  fun sync() = operate { uid ->
    val bound = portal.bind(uid); val account = bound.readAccount()
    syncBound(uid, bound, account)
  }

  fun importLegacy(key: String, onDone: () -> Unit = {}) = operate(onDone = onDone) { uid ->
    val bound = portal.bind(uid); val account = bound.readAccount()
    // Import only applies when neither side has an account revision yet and an old-format revision
    // exists.
    if (current().accountRevision > 0 || account.revision > 0 || account.legacyRevision == 0L)
      throw VaultUserError("旧版备份已迁移或不存在")
    migrateLegacy(uid, bound, account.legacyRevision, key.trim())
  }

  fun restore(onDone: () -> Unit = {}) = operate(onDone = onDone) { uid ->
    val vault = current(); val bound = portal.bind(uid); val account = bound.readAccount()
    val snapshot = account.snapshot
    // Restoring never moves backwards: a remote revision below the local one, or no remote
    // snapshot, is refused.
    if (account.revision < vault.accountRevision || snapshot == null)
      throw VaultUserError("HDSky 账户尚无可恢复的外服连接")
    applyAccountSnapshot(uid, vault, snapshot, account.revision)
    mutable.update { it.copy(needsLegacyKey = false, conflict = false, message = "已从 HDSky 账户恢复外服连接") }
  }

  private suspend fun syncBound(uid: Long, bound: EmbyVaultPortal.Bound, remote: CloudAccountEmbyVault) {
    val vault = current()
    // A remote revision below the one already acknowledged locally is treated as a rollback, and
    // local data is left untouched.
    if (remote.revision < vault.accountRevision)
      throw VaultUserError("账户备份版本异常，本机连接已保留")
    // An empty account backup beside an old-format one sends sync into migration instead of a
    // normal decision.
    if (remote.revision == 0L && remote.legacyRevision > 0L) {
      migrateLegacy(uid, bound, remote.legacyRevision); return
    }
    mutable.update { it.copy(needsLegacyKey = false) }
    val snapshot = remote.snapshot
    when (decideAccountVaultSync(vault, remote)) {
      VaultDecision.ROLLBACK -> throw VaultUserError("账户备份版本异常，本机连接已保留")
      VaultDecision.CONFLICT -> {
        mutable.update { it.copy(conflict = true, message = "本机与账户都有变更，可确认从账户恢复") }
        return
      }
      VaultDecision.RESTORE -> applyAccountSnapshot(uid, vault, checkNotNull(snapshot), remote.revision)
      // The local vault is marked clean at the remote revision; the recovery key is kept only
      // while the account revision is still 0.
      VaultDecision.ACKNOWLEDGE -> commit(uid, vault.copy(
        dirty = false, accountRevision = remote.revision,
        recoveryKey = vault.recoveryKey.takeIf { remote.revision == 0L }
      ))
      VaultDecision.UPLOAD -> {
        // Uploads against the local revision as the expected base; the portal returns the new
        // revision, which is stored.
        val next = writeAccount(bound, vault.accountRevision, 0L, vault.snapshot)
        commit(uid, vault.copy(dirty = false, accountRevision = next, recoveryKey = null))
      }
      else -> Unit
    }
    mutable.update {
      // current() is read again because the branch above may have committed a new vault.
      it.copy(conflict = false, message = if (current().accountRevision > 0) "外服连接已与 HDSky 账户同步" else "添加外服后自动保存到 HDSky 账户")
    }
  }

  @Throws(VaultFormatError::class, VaultPortalError::class, JSONException::class)
  private suspend fun migrateLegacy(
    uid: Long,
    bound: EmbyVaultPortal.Bound,
    legacyRevision: Long,
    suppliedKey: String? = null
  ) {
    val vault = current()
    // With no key supplied, a local vault that canMigrateConfirmedLegacy accepts for this revision
    // is uploaded as is, with no decryption.
    val snapshot = if (suppliedKey == null && canMigrateConfirmedLegacy(vault, legacyRevision)) {
      vault.snapshot
    } else {
      val key = suppliedKey ?: vault.recoveryKey
      mutable.update { it.copy(needsLegacyKey = true) }
      // Without an explicit key, only a clean local vault may be replaced by the legacy backup.
      if (key == null || suppliedKey == null && (vault.dirty || vault.revision == 0L && vault.snapshot.accounts.isNotEmpty())) {
        mutable.update { it.copy(message = "发现旧版备份，可在原设备迁移或一次性导入") }
        return
      }
      val remote = bound.readLegacy()
      // The old-format backup is read again and must still match the revision seen earlier before
      // its ciphertext is decrypted.
      if (remote.revision != legacyRevision || remote.ciphertext == null)
        throw VaultUserError("旧版备份已变化，请重试")
      EmbyVaultV1.open(uid, EmbyVaultV1.decodeKey(key), remote.ciphertext)
    }
    // Writes with base revision 0 and the old-format revision, so the new account backup is tied
    // to that revision.
    val revision = writeAccount(bound, 0L, legacyRevision, snapshot)
    applyAccountSnapshot(uid, vault, snapshot, revision)
    mutable.update { it.copy(needsLegacyKey = false, conflict = false, message = "旧版外服连接已迁入 HDSky 账户") }
  }

  private suspend fun applyAccountSnapshot(
    uid: Long,
    before: LocalEmbyVault,
    snapshot: EmbyVaultSnapshot,
    revision: Long
  ) {
    // Keep the local ordering and hidden entries when restoring from the account.
    val current = if (before.snapshot.order.isNotEmpty() || before.snapshot.hidden.isNotEmpty()) {
      snapshot.copy(order = before.snapshot.order, hidden = before.snapshot.hidden)
    } else snapshot
    commit(uid, before.copy(
      snapshot = current, accountRevision = revision, dirty = false, recoveryKey = null
    ))
  }

  @Throws(VaultFormatError::class, VaultPortalError::class, JSONException::class)
  private suspend fun writeAccount(
    bound: EmbyVaultPortal.Bound,
    revision: Long,
    legacyRevision: Long,
    snapshot: EmbyVaultSnapshot
  ): Long {
    try {
      return bound.writeAccount(revision, legacyRevision, snapshot)
    } catch (cause: VaultPortalError) {
      // Only 409 is handled here: a fresh sync is scheduled and the user sees a retry message;
      // other statuses go to operate's mapping.
      if (cause.status != 409) throw cause
      scheduleSync(); throw VaultUserError("云端版本已变化，正在重新核对")
    }
  }

  private fun scheduleSync() {
    // Runs only in the foreground with a loaded vault; cancelling the pending job means several
    // quick edits lead to one sync 750 ms after the last.
    if (foreground && local != null) {
      scheduled?.cancel()
      scheduled = viewModelScope.launch { delay(750); sync() }
    }
  }

  private fun current() = checkNotNull(local)

  private suspend fun commit(uid: Long, value: LocalEmbyVault) {
    // Checked before and after the disk write, so a uid change during the write throws instead of
    // publishing another account's vault.
    check(mutable.value.uid == uid)
    withContext(Dispatchers.IO) { storage.write(uid, value) }
    check(mutable.value.uid == uid)
    publish(value)
  }

  /**
   * Returns null when the asked uid is not the bound one, even if the id exists.
   */
  internal fun binding(uid: Long, id: String): EmbySession? = local?.snapshot?.sessions?.get(id)
    ?.takeIf { mutable.value.uid == uid }

  private fun publish(value: LocalEmbyVault) {
    // connectionsVersion moves only when accounts or sessions change, not for dirty or revision
    // changes.
    val versionChanged = local?.snapshot?.sessions != value.snapshot.sessions ||
      local?.snapshot?.accounts != value.snapshot.accounts
    local = value
    mutable.update { ui ->
      ui.copy(
        ready = true, connectionsVersion = ui.connectionsVersion + if (versionChanged) 1 else 0,
        accounts = value.snapshot.accounts,
        builtInLabel = value.snapshot.builtInLabel.ifBlank { "HDSky" },
        dirty = value.dirty, revision = value.accountRevision
      )
    }
  }

  private fun operate(
    requireLoaded: Boolean = true,
    onDone: () -> Unit = {},
    block: suspend (Long) -> Unit
  ) {
    val uid = mutable.value.uid
    // Returns quietly if there is no user, another action is still active, or the vault is needed
    // but not loaded.
    if (uid <= 0 || action?.isActive == true || requireLoaded && local == null) return
    // Results of an action started for another account are discarded.
    val token = generation
    action = viewModelScope.launch {
      mutex.withLock {
        // The uid changed while this waited for the mutex, so the action is dropped.
        if (token != generation) return@withLock
        mutable.update { it.copy(busy = true, message = "") }
        try {
          block(uid)
          // Any success clears the backoff so the loop can sync on its next tick.
          failures = 0; nextSyncAt = 0
          if (token == generation) onDone()
        } catch (cause: CancellationException) {
          // Cancellation is rethrown so a cancelled job is not reported as a failure.
          throw cause
        } catch (cause: Exception) {
          if (token == generation) {
            // Exponential backoff for the periodic sync.
            failures = (failures + 1).coerceAtMost(5)
            // Example: the first failure waits 15 s shifted by 1, which is 30 s; at the cap of 5
            // it waits 480 s.
            nextSyncAt = System.currentTimeMillis() + (15_000L shl failures)
            val message = when {
              cause is VaultUserError || cause is VaultFormatError -> cause.message.orEmpty()
              cause is VaultPortalError -> when (cause.status) {
                401, 403 -> "社区登录未通过校验，请重新登录后重试"
                404 -> "服务器尚未提供外服备份接口"
                413 -> "外服备份大小超出限制，本机连接已保留"
                429 -> "同步请求过于频繁，请稍后重试"
                else -> "云端同步暂时失败，本机连接已保留"
              }
              cause is ExternalEmbyError -> when (cause.status) {
                401, 403 -> "外服拒绝访问，请核对登录资料"
                else -> "外服响应异常（${cause.status}）"
              }
              // With no vault loaded, the failure came from reading local storage.
              local == null -> "本机安全存储读取失败，请重试"
              else -> "操作未完成，请检查网络或安全存储后重试"
            }
            mutable.update { it.copy(message = message) }
          }
        } finally {
          // busy is cleared only for the same generation; after a uid change, the new state was
          // already reset.
          if (token == generation) mutable.update { it.copy(busy = false) }
        }
      }
    }
  }
}

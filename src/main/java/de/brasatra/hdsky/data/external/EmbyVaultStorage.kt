/*
 * Encrypts each user's LocalEmbyVault into its own file and decrypts it back. write encodes the
 * snapshot with EmbyVaultV1 and wraps it in JSON with revision, accountRevision, dirty and
 * recovery key. It then seals the JSON with AES-GCM under a per-uid Keystore key and uid-bound
 * associated data, checks that it decrypts, and replaces the file atomically. read reverses these
 * steps and needs the key to exist already. All key lookup and creation goes through the shared
 * keyLock.
 */
package de.brasatra.hdsky.data.external

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets.UTF_8
import org.json.JSONObject

/** Stores one encrypted file per user in no-backup storage, sealed with an Android Keystore key. */
class EmbyVaultStorage(context: Context) {
    private val directory = File(context.noBackupFilesDir, "external_emby")

    /**
     * A missing file gives an empty default vault. A bad format byte, missing key, failed tag
     * check, invalid JSON or out-of-range revision throws instead.
     */
    fun read(uid: Long): LocalEmbyVault {
        val value = try {
            file(uid).readFully()
        } catch (e: FileNotFoundException) {
            return LocalEmbyVault()
        }
        // Layout: format byte, 12-byte nonce, ciphertext with 16-byte tag.
        require(value.size >= 1 + 12 + 16 && value[0] == FORMAT)
        val nonce = value.copyOfRange(1, 13)
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(uid, create = false),
            GCMParameterSpec(128, nonce),
        )
        // The associated data names the uid, so a file moved under another uid's name fails the
        // tag check.
        cipher.updateAAD(aad(uid))
        val json = JSONObject(String(cipher.doFinal(value, 13, value.size - 13), UTF_8))
        val snapshot = EmbyVaultV1.decode(json.getJSONObject("snapshot"))
        val revision = json.getLong("revision")
        // The revision must lie in 0 until 9,007,199,254,740,991 (2^53 − 1).
        require(revision in 0L until 9_007_199_254_740_991L)
        val dirty = json.getBoolean("dirty")
        // A JSON null gives no recovery key. decodeKey is called only to validate the stored key,
        // and its result is discarded.
        val recoveryKey = json.takeUnless { it.isNull("key") }?.getString("key")?.also {
            EmbyVaultV1.decodeKey(it)
        }
        return LocalEmbyVault(
            snapshot = snapshot,
            revision = revision,
            dirty = dirty,
            recoveryKey = recoveryKey,
            accountRevision = json.optLong("accountRevision", 0)
                .also { require(it in 0L until 9_007_199_254_740_991L) },
        )
    }

    fun write(uid: Long, value: LocalEmbyVault) {
        // Creates the directory on first write and throws if it can neither be found nor made.
        check(directory.isDirectory || directory.mkdirs())
        val serialized = EmbyVaultV1.encode(value.snapshot)
        // Decoding the freshly encoded snapshot proves the round trip before anything is encrypted
        // or written.
        EmbyVaultV1.decode(serialized)
        val plaintext = JSONObject()
            .put("snapshot", serialized)
            .put("revision", value.revision)
            .put("accountRevision", value.accountRevision)
            .put("dirty", value.dirty)
            .put("key", value.recoveryKey ?: JSONObject.NULL)
            .toString()
            .toByteArray(UTF_8)
        val cipher = Cipher.getInstance(TRANSFORM)
        val key = key(uid, create = true)
        // No nonce is passed, so the cipher picks a fresh one on each write. The 12-byte check
        // below matches the layout that read expects.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad(uid))
        check(cipher.iv.size == 12)
        val ciphertext = cipher.doFinal(plaintext)
        // Decrypt once more before replacing the file, so a broken key never overwrites good data.
        val verifier = Cipher.getInstance(TRANSFORM)
        verifier.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, cipher.iv))
        verifier.updateAAD(aad(uid))
        check(verifier.doFinal(ciphertext).contentEquals(plaintext))
        val output = byteArrayOf(FORMAT) + cipher.iv + ciphertext
        val atomicFile = file(uid)
        val stream = atomicFile.startWrite()
        try {
            stream.write(output)
            // Syncing before finishWrite keeps the new bytes on disk before they replace the old
            // file. failWrite drops a partial write and leaves the previous file in place.
            stream.fd.sync()
            atomicFile.finishWrite(stream)
        } catch (error: Exception) {
            atomicFile.failWrite(stream)
            throw error
        }
    }

    /**
     * Returns the stored key for this uid. Only write may create one; read passes false, so a
     * missing key throws instead of making a new key that could not open the old file.
     */
    private fun key(uid: Long, create: Boolean): SecretKey = synchronized(keyLock) {
        val alias = "hdsky.external.emby.vault.$uid"
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return@synchronized it }
        check(create)
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            generateKey()
        }
    }

    private fun file(uid: Long): AtomicFile {
        // Only positive uids are accepted, giving file names such as vault-42.bin.
        require(uid > 0)
        return AtomicFile(File(directory, "vault-$uid.bin"))
    }

    private fun aad(uid: Long) =
        "HDSky/Android/external-emby/$uid/v1".toByteArray(UTF_8)

    private companion object {
        const val FORMAT: Byte = 1
        const val TRANSFORM = "AES/GCM/NoPadding"
        val keyLock = Any()
    }
}

/*
 * Keeps a per-owner set of hero images and their media item metadata under the app's files
 * directory. restore reads the JSON manifest, decodes each listed JPEG at a reduced sample size
 * and keeps only landscape bitmaps. refresh picks candidates per group in parallel, downloads them
 * and may swap in enriched artwork. It then rewrites the manifest and deletes JPEGs the manifest
 * no longer lists. Both run on the IO dispatcher, and refresh returns the previous list when it
 * finds nothing or the write fails.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.AtomicFile
import coil.request.ImageRequest
import coil.request.SuccessResult
import de.brasatra.hdsky.model.EmbyLibrarySection
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class EmbyHeroStore(private val context: Context, owner: String) {
    /**
     * owner is used as a path segment, so each owner gets its own directory and manifest.
     */
    private val root = File(context.filesDir, "emby-hero/$owner")
    private val manifest = AtomicFile(File(root, "selection.json"))

    suspend fun restore(): List<EmbyHero> = withContext(Dispatchers.IO) {
        // A missing manifest, malformed JSON or a missing key anywhere yields an empty list
        // through getOrDefault. An entry with a bad file name, a failed decode or a non-landscape
        // image drops only that entry.
        runCatching {
            val array = JSONArray(
                manifest.openRead()
                    .bufferedReader()
                    .use { reader -> reader.readText() },
            )
            (0 until array.length()).mapNotNull { index ->
                val value = array.getJSONObject(index)
                val name = value.getString("file")
                // Only 64 lowercase hex characters plus .jpg are accepted, so a name like
                // "../x.jpg" cannot point outside root.
                if (!Regex("[a-f0-9]{64}\\.jpg").matches(name)) return@mapNotNull null
                val file = File(root, name)
                // The first pass reads only the dimensions, so heroDecodeSample can choose
                // inSampleSize before the full decode.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                val options = BitmapFactory.Options().apply {
                    inSampleSize = heroDecodeSample(bounds.outWidth, bounds.outHeight)
                }
                val bitmap = BitmapFactory.decodeFile(file.path, options)
                if (bitmap == null || !isHeroLandscape(bitmap.width, bitmap.height)) return@mapNotNull null
                EmbyHero(value.getJSONObject("item").toEmbyCachedMediaItem(), bitmap, file)
            }
        }.getOrDefault(emptyList())
    }

    suspend fun refresh(
        sections: List<EmbyLibrarySection>,
        previous: List<EmbyHero>,
    ): List<EmbyHero> = withContext(Dispatchers.IO) {
        val groups = heroCandidateGroups(sections)
        // If every group is empty, the previous list is kept and the disk is left untouched.
        if (groups.any { it.isNotEmpty() }.not()) return@withContext previous
        root.mkdirs()
        // There is one async per group. awaitAll keeps the groups in order, and a failure in one
        // cancels the others and propagates.
        val heroes = coroutineScope {
            groups.map { favorites ->
                async {
                    selectHeroCategory(favorites) { _, url -> download(url) }.map { (metadata, source) ->
                        val shared = EmbySharedMetadata.shared(context).enrich(metadata)
                        // An enriched backdrop replaces the image only if it differs from the
                        // original URL, starts with the fixed prefix and downloads successfully.
                        // Otherwise the enriched metadata keeps the first image.
                        shared.backdropUrl
                            ?.takeIf {
                                it != metadata.backdropUrl &&
                                    it.startsWith("https://media.example/api/portal/media-artwork/")
                            }
                            ?.let { download(it) }
                            ?.let { artwork -> shared to artwork }
                            ?: (shared to source)
                    }.map { (metadata, image) ->
                        EmbyHero(metadata, image.first, image.second)
                    }
                }
            }.awaitAll().flatten()
        }
        if (heroes.isEmpty()) return@withContext previous
        // overview, genres and cast are cleared before serialising, so restored items come back
        // without them.
        val json = JSONArray(heroes.map {
            JSONObject().put(
                "item",
                it.item.copy(
                    overview = "",
                    genres = emptyList(),
                    cast = emptyList(),
                ).toEmbyCacheJson(),
            ).put("file", it.file.name)
        })
        try {
            write(manifest, json.toString().toByteArray())
            // Unreferenced JPEGs are deleted only after the manifest write succeeds. Deleting
            // earlier could leave the old manifest naming files that no longer exist.
            val names = heroes.map { it.file.name }.toSet()
            root.listFiles()
                ?.filter { it.name.endsWith(".jpg") && it.name !in names }
                ?.forEach(File::delete)
            heroes
        } catch (error: IOException) {
            previous
        }
    }

    /**
     * Returns null on any load, type, orientation or save failure, but rethrows cancellation so
     * the coroutine still stops.
     */
    private suspend fun download(source: String): Pair<Bitmap, File>? {
        val result = try {
            HDSkyImageCache.loader(context).execute(
                ImageRequest.Builder(context)
                    .data(source)
                    .size(960, 540)
                    .allowHardware(false)
                    .build(),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return null
        }
        val bitmap = (result as? SuccessResult)?.drawable?.let { drawable ->
            (drawable as? BitmapDrawable)?.bitmap
        }?.takeIf { isHeroLandscape(it.width, it.height) } ?: return null
        return try {
            // The name is derived from the source URL, so downloading the same URL again
            // overwrites the same file.
            val file = File(root, "${heroHash(source)}.jpg")
            val output = AtomicFile(file)
            val stream = output.startWrite()
            try {
                // check turns a false result from compress into an exception. failWrite then
                // discards the partial file, and the outer catch returns null.
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 94, stream))
                output.finishWrite(stream)
            } catch (error: Exception) {
                output.failWrite(stream)
                throw error
            }
            bitmap to file
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    /**
     * finishWrite commits the bytes and failWrite discards them. The exception is rethrown so
     * refresh can fall back to previous.
     */
    private fun write(file: AtomicFile, bytes: ByteArray) {
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }
}

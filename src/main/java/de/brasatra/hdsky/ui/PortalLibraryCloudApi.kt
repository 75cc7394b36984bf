/*
 * Adapts PortalApi to LibraryCloudApi: fetch and upload share one media-library-order endpoint,
 * and the uid comes from the current session.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApi

import org.json.JSONObject

class PortalLibraryCloudApi(private val api: PortalApi) : LibraryCloudApi {
    /**
     * Issues a session request on every call; nothing here caches the uid.
     */
    override suspend fun sessionUid(): Long = api.session().account.hdskyUid

    override suspend fun fetch(): JSONObject = api.get(PATH)

    override suspend fun upload(body: JSONObject): JSONObject = api.post(PATH, body)

    private companion object {
        const val PATH = "/api/portal/media-library-order"
    }
}

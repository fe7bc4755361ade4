/*
 * Declares the backend endpoints as suspend Retrofit calls, grouped by feature: user, albums,
 * photos, love info and river, anniversaries, storage credentials, and app release. Paths have no
 * leading slash, so they resolve under the configured base URL. Most writes take a JsonObject body
 * built by the caller. Calls typed ApiEnvelope<JsonElement> leave data untyped and suit requireOk,
 * while the typed ones are unwrapped with requireData.
 */
package com.garvonex.android.data.remote

import com.garvonex.android.data.model.AlbumDto
import com.garvonex.android.data.model.ApiEnvelope
import com.garvonex.android.data.model.CosCredentialDto
import com.garvonex.android.data.model.LoveInfoDto
import com.garvonex.android.data.model.LoveRiverPhotosDto
import com.garvonex.android.data.model.LoveRiverWrapDto
import com.garvonex.android.data.model.LoveTimeDto
import com.garvonex.android.data.model.PageDto
import com.garvonex.android.data.model.PhotoDto
import com.garvonex.android.data.model.UserDto
import com.garvonex.android.data.update.UpdateInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** 后端接口（Retrofit）。所有响应都是 {code, msg, data} 信封。 */
interface ApiService {
    // ---- 用户 ----
    @POST("api/user/login") suspend fun login(@Body body: JsonObject): ApiEnvelope<UserDto>
    /**
     * Sends no body; the server identifies the session from the cookie that the API client's
     * cookie jar attaches.
     */
    @POST("api/user/logout") suspend fun logout(): ApiEnvelope<JsonElement>
    /**
     * Like the other update, delete and toggle calls, every field to change goes in the caller's
     * JsonObject, and the envelope's data is left untyped.
     */
    @POST("api/user/update") suspend fun updateUser(@Body body: JsonObject): ApiEnvelope<JsonElement>

    // ---- 相册 ----
    @GET("api/album/list") suspend fun listAlbums(@Query("page") page: Int): ApiEnvelope<PageDto<AlbumDto>>
    /**
     * data is a plain String here, not an object, so the caller gets it straight from requireData.
     */
    @POST("api/album/create") suspend fun createAlbum(@Body body: JsonObject): ApiEnvelope<String>
    @POST("api/album/update") suspend fun updateAlbum(@Body body: JsonObject): ApiEnvelope<JsonElement>
    @POST("api/album/delete") suspend fun deleteAlbum(@Body body: JsonObject): ApiEnvelope<JsonElement>
    @GET("api/album/shared/list") suspend fun listSharedAlbums(
        @Query("page") page: Int,
        @Query("start_time") startTime: String?,
        @Query("end_time") endTime: String?,
        @Query("name") name: String?,
    ): ApiEnvelope<PageDto<AlbumDto>>
    /**
     * Joining and quitting a shared album are both POSTs whose result is read only through the
     * envelope's code.
     */
    @POST("api/album/shared/join") suspend fun joinSharedAlbum(@Body body: JsonObject): ApiEnvelope<JsonElement>
    @POST("api/album/shared/quit") suspend fun quitSharedAlbum(@Body body: JsonObject): ApiEnvelope<JsonElement>

    // ---- 照片 ----
    @POST("api/photo/list") suspend fun listPhotos(@Body body: JsonObject): ApiEnvelope<PageDto<PhotoDto>>
    /**
     * Creates several photos in one call; data decodes as a list of strings.
     */
    @POST("api/photo/create") suspend fun createPhotos(@Body body: JsonObject): ApiEnvelope<List<String>>
    @POST("api/photo/update") suspend fun updatePhoto(@Body body: JsonObject): ApiEnvelope<JsonElement>
    @POST("api/photo/delete") suspend fun deletePhoto(@Body body: JsonObject): ApiEnvelope<JsonElement>

    // ---- 恋爱信息 / 爱河 ----
    @GET("api/love/info") suspend fun loveInfo(): ApiEnvelope<LoveInfoDto>
    /**
     * A null pkid leaves the parameter out entirely.
     */
    @GET("api/love/river") suspend fun loveRiver(@Query("pkid") pkid: String?): ApiEnvelope<LoveRiverWrapDto>
    @POST("api/love/river/create") suspend fun createLoveRiver(@Body body: JsonObject): ApiEnvelope<String>
    @POST("api/love/river/update") suspend fun updateLoveRiver(@Body body: JsonObject): ApiEnvelope<JsonElement>
    @POST("api/love/river/toggle") suspend fun toggleLoveRiver(@Body body: JsonObject): ApiEnvelope<JsonElement>
    @POST("api/love/river/remove_member") suspend fun removeLoveRiverMember(@Body body: JsonObject): ApiEnvelope<JsonElement>
    /**
     * count goes straight into the query string; any limit on it is up to the server.
     */
    @GET("api/love/river/photos") suspend fun loveRiverPhotos(@Query("count") count: Int): ApiEnvelope<LoveRiverPhotosDto>

    // ---- 纪念日 ----
    @GET("api/love_time/list") suspend fun listLoveTime(@Query("page") page: Int): ApiEnvelope<PageDto<LoveTimeDto>>
    /**
     * Anniversaries follow the album pattern: create returns a String in data, while update and
     * delete return untyped data.
     */
    @POST("api/love_time/create") suspend fun createLoveTime(@Body body: JsonObject): ApiEnvelope<String>
    @POST("api/love_time/update") suspend fun updateLoveTime(@Body body: JsonObject): ApiEnvelope<JsonElement>
    @POST("api/love_time/delete") suspend fun deleteLoveTime(@Body body: JsonObject): ApiEnvelope<JsonElement>

    // ---- COS / 更新 ----
    @GET("api/cos/credential") suspend fun cosCredentials(): ApiEnvelope<CosCredentialDto>
    /**
     * Decoded into UpdateInfo, whose defaults let a sparse response still parse. UpdateChecker
     * treats a blank version as no update.
     */
    @GET("api/app/latest") suspend fun latestRelease(): ApiEnvelope<UpdateInfo>
}

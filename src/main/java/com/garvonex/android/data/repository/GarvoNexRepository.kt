/*
 * Turns each app action into a single ApiService call and runs it through io, which moves the work
 * to Dispatchers.IO and turns any thrown exception, including the failures raised by requireData
 * and requireOk, into a failed Result. Request bodies are built as kotlinx JSON objects, and
 * partial updates send only the fields the caller supplies. Login state is split between
 * SessionStore, which holds the user and last account, and the cookie jar, which holds the server
 * session. Logout tears down both, plus the COS credential, the upload queue and the image caches.
 */
package com.garvonex.android.data.repository

import android.content.Context
import coil.Coil
import com.garvonex.android.data.cos.CosManager
import com.garvonex.android.data.local.SessionStore
import com.garvonex.android.data.model.AlbumDto
import com.garvonex.android.data.model.LoveInfoDto
import com.garvonex.android.data.model.LoveRiverWrapDto
import com.garvonex.android.data.model.LoveTimeDto
import com.garvonex.android.data.model.PageDto
import com.garvonex.android.data.model.PhotoDto
import com.garvonex.android.data.model.UserDto
import com.garvonex.android.data.remote.ApiException
import com.garvonex.android.data.remote.ApiService
import com.garvonex.android.data.remote.PersistentCookieJar
import com.garvonex.android.data.remote.requireData
import com.garvonex.android.data.remote.requireOk
import com.garvonex.android.di.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 业务仓库：包装 ApiService，统一处理信封。所有方法在 IO 线程执行，返回 Result。
 */
class GarvoNexRepository(
    private val api: ApiService,
    private val cookieJar: PersistentCookieJar,
    private val session: SessionStore,
    val cos: CosManager,
    private val appContext: Context,
) {
    /**
     * Reads through to the session's flow, so observers see saves from login, updateProfile and
     * logout without extra wiring here.
     */
    val currentUser: StateFlow<UserDto?> get() = session.user
    /**
     * Stored in the session rather than here, so the value is kept outside this object.
     */
    var lastAccount: String
        get() = session.lastAccount
        set(value) { session.lastAccount = value }
    /**
     * Both halves must hold: a stored user whose cookies were cleared, or cookies with no stored
     * user, both count as logged out.
     */
    fun isLoggedIn(): Boolean = session.user.value != null && cookieJar.hasSession()

    // ---- 认证 ----
    suspend fun login(account: String, password: String): Result<UserDto> = io {
        // requireData throws on a failed envelope, so session.save and lastAccount are reached
        // only after a successful login.
        val res = api.login(buildJsonObject {
            put("account", account); put("password", password)
        }).requireData()
        session.save(res)
        session.lastAccount = account
        res
    }

    suspend fun logout(): Result<Unit> = io {
        // A failed server logout is swallowed so the local state below is still cleared, for
        // example when offline.
        runCatching { api.logout() }
        // Clearing the cookie jar and session makes isLoggedIn return false from here on.
        cookieJar.clear(); session.clear(); cos.clearCredential()
        // 清空上传队列
        ServiceLocator.upload.reset()
        // 清空图片缓存（Coil 内存 + 磁盘）
        clearImageCache()
    }

    /** 清空图片磁盘缓存与内存缓存。失败静默忽略。 */
    private fun clearImageCache() {
        // Each cache is cleared in its own runCatching, so a failure on the disk cache does not
        // stop the memory cache from being cleared.
        runCatching { Coil.imageLoader(appContext).diskCache?.clear() }
        runCatching { Coil.imageLoader(appContext).memoryCache?.clear() }
    }

    /**
     * Null or blank fields are left out of update_data, so with both blank an empty update_data
     * object is still sent. The stored nickname is replaced only after requireOk passes and only
     * if a user is in the session.
     */
    suspend fun updateProfile(nickname: String?, password: String?): Result<Unit> = io {
        api.updateUser(
            buildJsonObject {
                // 非空字段才放入 update_data
                putJsonObject("update_data") {
                    nickname?.takeIf { it.isNotBlank() }?.let { put("nickname", it) }
                    password?.takeIf { it.isNotBlank() }?.let { put("password", it) }
                }
            },
        ).requireOk()
        // 同步内存态（session）中的昵称
        nickname?.takeIf { it.isNotBlank() }?.let { n ->
            session.user.value?.let { session.save(it.copy(nickname = n)) }
        }
    }

    // ---- 相册 ----
    suspend fun albums(page: Int): Result<PageDto<AlbumDto>> = io {
        api.listAlbums(page).requireData()
    }

    /**
     * Album id and page go in the JSON body here, while albums passes its page straight to the API
     * method.
     */
    suspend fun photos(albumPkid: String, page: Int): Result<PageDto<PhotoDto>> = io {
        api.listPhotos(buildJsonObject {
            put("pkid", albumPkid); put("page", page)
        }).requireData()
    }

    /**
     * Password and friend sharing are always sent, as an empty string and false when not given.
     * The returned string is the envelope's data.
     */
    suspend fun createAlbum(name: String, startTime: String, endTime: String, description: String, password: String = "", friendShare: Boolean = false): Result<String> = io {
        api.createAlbum(buildJsonObject {
            put("name", name); put("start_time", startTime); put("end_time", endTime)
            put("description", description); put("password", password); put("friend_share", friendShare)
        }).requireData()
    }

    /** 分页获取共享相册。 */
    suspend fun sharedAlbums(page: Int, startTime: String? = null, endTime: String? = null, name: String? = null): Result<PageDto<AlbumDto>> = io {
        // Null filters are handed to the API method unchanged.
        api.listSharedAlbums(page, startTime, endTime, name).requireData()
    }

    /** 加入共享相册。 */
    suspend fun joinSharedAlbum(albumPkid: String): Result<Unit> = io {
        api.joinSharedAlbum(buildJsonObject { put("album_pkid", albumPkid) }).requireOk()
    }

    /** 退出共享相册。 */
    suspend fun quitSharedAlbum(albumPkid: String): Result<Unit> = io {
        api.quitSharedAlbum(buildJsonObject { put("album_pkid", albumPkid) }).requireOk()
    }

    /** 修改相册信息。仅传入要改的字段。 */
    suspend fun updateAlbum(pkid: String, name: String? = null, startTime: String? = null, endTime: String? = null, description: String? = null, isPublic: Boolean? = null): Result<Unit> = io {
        // pkid is always sent at top level. Each null argument is omitted, but an empty string is
        // still sent, and isPublic goes out under the key public.
        api.updateAlbum(buildJsonObject {
            put("pkid", pkid)
            name?.let { put("name", it) }
            startTime?.let { put("start_time", it) }
            endTime?.let { put("end_time", it) }
            description?.let { put("description", it) }
            isPublic?.let { put("public", it) }
        }).requireOk()
    }

    /** 删除相册。 */
    suspend fun deleteAlbum(pkid: String): Result<Unit> = io {
        api.deleteAlbum(buildJsonObject { put("pkid", pkid) }).requireOk()
    }

    /** 返回成功写入的照片数量（错误信息含 list.remove 时按 photos 长度估算）。 */
    suspend fun createPhotos(albumPkid: String, photos: List<NewPhotoPayload>): Result<Int> = io {
        // One JSON object per payload goes into photo_list, with private_save and oss_secret_id
        // fixed at 0. The envelope is checked by hand below instead of through requireData.
        val res = api.createPhotos(buildJsonObject {
            put("album_pkid", albumPkid); putJsonArray("photo_list") {
                for (p in photos) add(buildJsonObject {
                    put("name", p.name); put("shoot_time", p.shootTime); put("location", p.location)
                    put("tags", p.tags); put("description", p.description)
                    put("origin_file_key", p.originKey); put("compress_file_key", p.compressKey)
                    put("origin_file_e_tag", p.originETag); put("compress_file_e_tag", p.compressETag)
                    put("size", p.size); put("private_save", 0); put("oss_secret_id", 0)
                })
            }
        })
        // On success the count is the returned list's size, or the number of payloads if data is
        // null. On failure, a message containing list.remove still counts as stored: three
        // payloads give Result.success(3). Any other error becomes a failed Result via
        // ApiException.
        if (res.isSuccess) {
            (res.data ?: photos).size
        } else {
            // 错误信息含 list.remove 时视为已录入，按照片列表长度返回
            if (res.errorMessage.contains("list.remove")) photos.size
            else throw ApiException(res.code, res.errorMessage)
        }
    }

    /** 修改单张照片信息。仅传入要改的字段。 */
    suspend fun updatePhoto(pkid: String, name: String? = null, shootTime: String? = null, location: String? = null, tags: String? = null, description: String? = null): Result<Unit> = io {
        // Same shape as updateAlbum: null fields are omitted, but blank strings are not filtered.
        api.updatePhoto(buildJsonObject {
            put("pkid", pkid)
            name?.let { put("name", it) }
            shootTime?.let { put("shoot_time", it) }
            location?.let { put("location", it) }
            tags?.let { put("tags", it) }
            description?.let { put("description", it) }
        }).requireOk()
    }

    /** 删除照片。 */
    suspend fun deletePhoto(pkid: String): Result<Unit> = io {
        api.deletePhoto(buildJsonObject { put("pkid", pkid) }).requireOk()
    }

    // ---- 恋爱信息 ----
    suspend fun loveInfo(): Result<LoveInfoDto> = io { api.loveInfo().requireData() }

    // ---- 恋爱河 ----
    /** 获取恋爱河；[pkid] 可为空。 */
    suspend fun loveRiver(pkid: String? = null): Result<LoveRiverWrapDto> = io {
        // A null pkid is passed through to the API method as is.
        api.loveRiver(pkid).requireData()
    }

    suspend fun createLoveRiver(name: String, description: String): Result<String> = io {
        api.createLoveRiver(buildJsonObject { put("name", name); put("description", description) }).requireData()
    }

    /**
     * Blank or null fields are dropped, as in updateProfile, and there is no river id in the body.
     */
    suspend fun updateLoveRiver(name: String?, description: String?): Result<Unit> = io {
        api.updateLoveRiver(buildJsonObject {
            putJsonObject("update_data") {
                name?.takeIf { it.isNotBlank() }?.let { put("name", it) }
                description?.takeIf { it.isNotBlank() }?.let { put("description", it) }
            }
        }).requireOk()
    }

    suspend fun toggleLoveRiver(loveRiverPkid: String): Result<Unit> = io {
        api.toggleLoveRiver(buildJsonObject { put("love_river_pkid", loveRiverPkid) }).requireOk()
    }

    /** 强制某成员退出恋爱河。 */
    suspend fun removeLoveRiverMember(riverPkid: String, memberPkid: String): Result<Unit> = io {
        api.removeLoveRiverMember(
            buildJsonObject {
                put("love_river_pkid", riverPkid)
                put("member_pkid", memberPkid)
            },
        ).requireOk()
    }

    /**
     * Only the photo list is kept from the response. The count defaults to 10.
     */
    suspend fun loveRiverBackgroundPhotos(count: Int = 10): Result<List<String>> = io {
        api.loveRiverPhotos(count).requireData().photoList
    }

    // ---- 纪念日 ----
    suspend fun loveTimes(page: Int): Result<PageDto<LoveTimeDto>> = io { api.listLoveTime(page).requireData() }

    /**
     * The returned string is the envelope's data.
     */
    suspend fun createLoveTime(title: String, type: String, loveTime: String, content: String, username: String): Result<String> = io {
        api.createLoveTime(buildJsonObject {
            put("title", title); put("type", type); put("love_time", loveTime)
            put("content", content); put("username", username)
        }).requireData()
    }

    /**
     * Unlike the album and photo updates, pkid goes inside update_data, and every field is always
     * sent.
     */
    suspend fun updateLoveTime(pkid: String, title: String, type: String, loveTime: String, content: String): Result<Unit> = io {
        api.updateLoveTime(buildJsonObject {
            putJsonObject("update_data") {
                put("pkid", pkid); put("title", title); put("type", type); put("love_time", loveTime); put("content", content)
            }
        }).requireOk()
    }

    suspend fun deleteLoveTime(pkids: List<String>): Result<Unit> = io {
        // An empty list still sends an empty pkids array.
        api.deleteLoveTime(buildJsonObject { putJsonArray("pkids") { pkids.forEach { add(it) } } }).requireOk()
    }

    // ---- 工具 ----
    private suspend fun <T> io(block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { block() } }

    /**
     * Builds a new empty JSON object on each call.
     */
    private fun empty(): JsonObject = buildJsonObject { }
}

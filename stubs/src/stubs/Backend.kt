// Stand-in for the app's backend server and its cloud object store (neither can be had here):
// an in-memory HTTP server on 127.0.0.1:18080 for tests and runs, not shipped with the app.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors

/** 后端替身：用户、相册、照片、爱河、纪念日、COS 凭证、更新源与对象存储，全部放在内存里。 */
class Backend {
    /** 更新源返回的版本；测试可整体替换。 */
    data class Release(val version: String = "1.0.0", val notes: String = "修复了一些问题", val forceUpdate: Boolean = false)

    @Volatile var release = Release()

    /** GET /apk/<name> 返回的固定字节（"PK" 开头）。 */
    val apkBytes: ByteArray = ByteArray(2048) { i ->
        when (i) { 0 -> 'P'.code.toByte(); 1 -> 'K'.code.toByte(); 2 -> 3; 3 -> 4; else -> ((i * 31 + 7) % 251).toByte() }
    }

    private class User(val pkid: String, val account: String, var nickname: String, var password: String, val addTime: String)
    private class Album(
        val pkid: String, var name: String, var startTime: String, var endTime: String, val addTime: String,
        var description: String, var isPublic: Boolean, val friendShare: Boolean, val password: String,
        val creator: String, val members: MutableList<String>,
    )
    private class Photo(
        val pkid: String, val album: String, val uploader: String, var name: String, var shootTime: String,
        var location: String, var tags: String, var description: String, val originKey: String,
        val compressKey: String, val size: Long, val addTime: String,
    )
    private class River(
        val pkid: String, var name: String, var description: String, val addTime: String,
        var creator: String, val members: MutableList<String>,
    )
    private class LoveTime(
        val pkid: String, var title: String, var loveTime: String, var type: String, var content: String,
        val username: String, val owner: String,
    )
    private class Obj(val bytes: ByteArray, val type: String)
    private class ApiError(val code: Int, msg: String) : Exception(msg)

    private val lock = Any()
    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, String>()
    private val albums = ArrayList<Album>()
    private val photos = ArrayList<Photo>()
    private val rivers = ArrayList<River>()
    private val loveTimes = ArrayList<LoveTime>()
    private val objects = HashMap<String, Obj>()
    private var seq = 0
    private var server: HttpServer? = null

    init { reset() }

    /** 清空全部数据、更新源恢复为 1.0.0，重新放入三个种子账号。 */
    fun reset(): Unit = synchronized(lock) {
        users.clear(); sessions.clear(); albums.clear(); photos.clear(); rivers.clear(); loveTimes.clear(); objects.clear()
        release = Release()
        listOf("alice" to "小爱", "bob" to "阿波", "carol" to "小卡").forEachIndexed { i, (acc, nick) ->
            users["u${i + 1}"] = User("u${i + 1}", acc, nick, "123456", now())
        }
    }

    /** 启动服务（每个类加载器只启动一次）；端口被别的类加载器的替身占用时接管端口。 */
    @Synchronized fun start() {
        if (server != null) return
        (System.getProperties()[SERVER_KEY] as? HttpServer)?.stop(0)
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        System.getProperties()[SERVER_KEY] = s
        server = s
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith("/api/") -> api(ex, path.removePrefix("/api/").trimEnd('/'))
                path.startsWith("/cos/") -> cos(ex, path.removePrefix("/cos/"))
                path.startsWith("/apk/") && ex.requestMethod == "GET" ->
                    send(ex, 200, "application/vnd.android.package-archive", apkBytes)
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "text/plain", e.toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun cos(ex: HttpExchange, key: String) {
        when (ex.requestMethod) {
            "PUT" -> {
                val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
                // Only the start of the Authorization header is checked, so any value with this
                // prefix is accepted, whatever its signature; Tencent Cloud COS verifies the
                // signature and answers a mismatched one with 403.
                if (!auth.startsWith("q-sign-algorithm=sha1")) return send(ex, 403, "text/plain", "AccessDenied".toByteArray())
                val bytes = ex.requestBody.readBytes()
                val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
                val type = ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                synchronized(lock) { objects[key] = Obj(bytes, type) }
                ex.responseHeaders.set("ETag", "\"$md5\"")
                send(ex, 200, "text/plain", ByteArray(0))
            }
            "GET" -> {
                val obj = synchronized(lock) { objects[key] } ?: return send(ex, 404, "text/plain", "NoSuchKey".toByteArray())
                send(ex, 200, obj.type, obj.bytes)
            }
            else -> send(ex, 405, "text/plain", ByteArray(0))
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val raw = ex.requestBody.readBytes().decodeToString()
        val body = runCatching { Json.parseToJsonElement(raw) as JsonObject }.getOrElse { JsonObject(emptyMap()) }
        val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("sessionid=") }?.substringAfter('=')
        val envelope = synchronized(lock) {
            try {
                // 更新源无需登录：应用在启动时（登录前）就检查。
                val data = if (path == "user/login") login(ex, body) else if (path == "app/latest") latest() else {
                    val me = sid?.let { sessions[it] }?.let { users[it] } ?: throw ApiError(401, "请先登录")
                    route(path, me, sid, query, body)
                }
                envelope(200, "ok", data)
            } catch (e: ApiError) {
                envelope(e.code, e.message ?: "请求失败", JsonNull)
            }
        }
        send(ex, 200, "application/json; charset=utf-8", envelope.toString().toByteArray())
    }

    private fun latest() = release.let { r ->
        buildJsonObject {
            put("version", r.version); put("apk_url", "http://127.0.0.1:$PORT/apk/app-${r.version}.apk")
            put("notes", r.notes); put("force_update", r.forceUpdate)
        }
    }

    private fun envelope(code: Int, msg: String, data: JsonElement) =
        buildJsonObject { put("code", code); put("msg", msg); put("data", data) }

    private fun route(path: String, me: User, sid: String, q: Map<String, String>, b: JsonObject): JsonElement = when (path) {
        "user/logout" -> { sessions.remove(sid); OK }
        "user/update" -> updateUser(me, b.obj("update_data"))
        "album/list" -> page(albums.filter { it.creator == me.pkid && !it.friendShare }.asReversed(), q.int("page"), 10, ::albumJson)
        "album/shared/list" -> sharedAlbums(me, q)
        "album/create" -> createAlbum(me, b)
        "album/update" -> updateAlbum(me, b)
        "album/delete" -> deleteAlbum(me, b)
        "album/shared/join" -> joinAlbum(me, b)
        "album/shared/quit" -> quitAlbum(me, b)
        "photo/list" -> memberAlbum(me, b.str("pkid")).let { a -> page(photos.filter { it.album == a.pkid }, b.int("page"), 30, ::photoJson) }
        "photo/create" -> createPhotos(me, b)
        "photo/update" -> updatePhoto(me, b)
        "photo/delete" -> deletePhoto(me, b)
        "love/info" -> loveInfo(me)
        "love/river" -> loveRiver(me, q["pkid"]?.takeIf { it.isNotBlank() })
        "love/river/create" -> createRiver(me, b)
        "love/river/update" -> updateRiver(me, b.obj("update_data"))
        "love/river/toggle" -> toggleRiver(me, b.str("love_river_pkid"))
        "love/river/remove_member" -> removeMember(me, b)
        "love/river/photos" -> riverPhotos(me, q["count"]?.toIntOrNull() ?: 10)
        "love_time/list" -> page(visibleLoveTimes(me).sortedByDescending { it.loveTime }, q.int("page"), 10, ::loveTimeJson)
        "love_time/create" -> createLoveTime(me, b)
        "love_time/update" -> updateLoveTime(me, b.obj("update_data"))
        "love_time/delete" -> {
            val ids = (b["pkids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }.toSet()
            val mine = visibleLoveTimes(me).toSet()
            loveTimes.removeAll { it.pkid in ids && it in mine }; OK
        }
        "cos/credential" -> buildJsonObject {
            put("tmp_secret_id", "AKID" + token().take(16)); put("tmp_secret_key", token().take(24)); put("token", token())
            put("bucket", "garvonex-1250000000"); put("region", "ap-guangzhou")
            put("expired_time", System.currentTimeMillis() / 1000 + 1800)
        }
        else -> throw ApiError(404, "接口不存在")
    }

    // ---- 用户 ----

    private fun login(ex: HttpExchange, b: JsonObject): JsonElement {
        val account = b.str("account")?.trim().orEmpty()
        val user = users.values.firstOrNull { (it.account == account || email(it) == account) && it.password == b.str("password") }
            ?: throw ApiError(400, "账号或密码错误")
        val sid = token()
        sessions[sid] = user.pkid
        ex.responseHeaders.add("Set-Cookie", "sessionid=$sid; Path=/; Max-Age=2592000")
        return userJson(user)
    }

    private fun updateUser(me: User, d: JsonObject): JsonElement {
        d.str("nickname")?.takeIf { it.isNotBlank() }?.let { me.nickname = it }
        d.str("password")?.takeIf { it.isNotBlank() }?.let { me.password = it }
        return userJson(me)
    }

    private fun email(u: User) = "${u.account}@example.com"

    private fun userJson(u: User) = buildJsonObject {
        put("pkid", u.pkid); put("avatar", ""); put("nickname", u.nickname); put("email", email(u))
        put("phone", ""); put("add_time", u.addTime); put("love_river_id", riverOf(u.pkid)?.pkid)
    }

    // ---- 相册 / 照片 ----

    private fun albumJson(a: Album) = buildJsonObject {
        val creator = users[a.creator]
        put("pkid", a.pkid); put("name", a.name); put("start_time", a.startTime); put("end_time", a.endTime)
        put("add_time", a.addTime); put("description", a.description); put("public", a.isPublic)
        put("friend_share", a.friendShare); put("user_id", a.creator); put("user__pkid", a.creator)
        put("user__nickname", creator?.nickname); put("user__avatar", "")
        put("user_member", buildJsonArray {
            a.members.mapNotNull { users[it] }.forEach { u ->
                add(buildJsonObject { put("pkid", u.pkid); put("nickname", u.nickname); put("avatar", ""); put("is_creator", u.pkid == a.creator) })
            }
        })
        put("preview_photo_list", buildJsonArray {
            photos.filter { it.album == a.pkid }.asReversed().take(3).forEach { add(buildJsonObject { put("compressed_file__object_id", it.compressKey) }) }
        })
    }

    private fun photoJson(p: Photo) = buildJsonObject {
        put("pkid", p.pkid); put("name", p.name); put("shoot_time", p.shootTime); put("location", p.location)
        put("tags", p.tags); put("description", p.description); put("origin_file_id", p.originKey)
        put("compressed_file_id", p.compressKey); put("size", p.size); put("add_time", p.addTime)
        put("user__nickname", users[p.uploader]?.nickname)
    }

    private fun sharedAlbums(me: User, q: Map<String, String>): JsonElement {
        val start = q["start_time"]?.takeIf { it.isNotBlank() }
        val end = q["end_time"]?.takeIf { it.isNotBlank() }
        val name = q["name"]?.takeIf { it.isNotBlank() }
        // 时间筛选取交集：相册的区间与筛选区间有重叠即可。
        val list = albums.filter {
            it.friendShare && me.pkid in it.members && (name == null || name in it.name) &&
                (start == null || it.endTime.isEmpty() || it.endTime >= start) &&
                (end == null || it.startTime.isEmpty() || it.startTime <= end)
        }
        return page(list.asReversed(), q.int("page"), 10, ::albumJson)
    }

    private fun createAlbum(me: User, b: JsonObject): JsonElement {
        val name = b.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiError(400, "请输入相册名称")
        val a = Album(
            "a${++seq}", name, b.str("start_time").orEmpty(), b.str("end_time").orEmpty(), now(),
            b.str("description").orEmpty(), b.bool("public") ?: false, b.bool("friend_share") ?: false,
            b.str("password").orEmpty(), me.pkid, mutableListOf(me.pkid),
        )
        albums += a
        return JsonPrimitive(a.pkid)
    }

    private fun album(pkid: String?) = albums.firstOrNull { it.pkid == pkid } ?: throw ApiError(404, "相册不存在")

    private fun memberAlbum(me: User, pkid: String?) =
        album(pkid).also { if (me.pkid !in it.members) throw ApiError(400, "你不是该相册的成员") }

    private fun updateAlbum(me: User, b: JsonObject): JsonElement {
        val a = memberAlbum(me, b.str("pkid"))
        b.str("name")?.let { a.name = it }
        b.str("start_time")?.let { a.startTime = it }
        b.str("end_time")?.let { a.endTime = it }
        b.str("description")?.let { a.description = it }
        b.bool("public")?.let { a.isPublic = it }
        return OK
    }

    private fun deleteAlbum(me: User, b: JsonObject): JsonElement {
        val a = album(b.str("pkid"))
        if (a.creator != me.pkid) throw ApiError(400, "只有创建者可以删除相册")
        albums.remove(a); photos.removeAll { it.album == a.pkid }
        return OK
    }

    private fun joinAlbum(me: User, b: JsonObject): JsonElement {
        val a = album(b.str("album_pkid")?.trim())
        if (!a.friendShare) throw ApiError(400, "该相册不是共享相册")
        if (me.pkid !in a.members) a.members += me.pkid
        return OK
    }

    private fun quitAlbum(me: User, b: JsonObject): JsonElement {
        val a = album(b.str("album_pkid"))
        if (a.creator == me.pkid) throw ApiError(400, "创建者不能退出")
        a.members.remove(me.pkid)
        return OK
    }

    private fun createPhotos(me: User, b: JsonObject): JsonElement {
        val a = memberAlbum(me, b.str("album_pkid"))
        val list = (b["photo_list"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        return buildJsonArray {
            for (p in list) {
                val photo = Photo(
                    "p${++seq}", a.pkid, me.pkid, p.str("name").orEmpty(), p.str("shoot_time").orEmpty(),
                    p.str("location").orEmpty(), p.str("tags").orEmpty(), p.str("description").orEmpty(),
                    p.str("origin_file_key").orEmpty(), p.str("compress_file_key").orEmpty(),
                    (p["size"] as? JsonPrimitive)?.longOrNull ?: 0L, now(),
                )
                photos += photo
                add(JsonPrimitive(photo.pkid))
            }
        }
    }

    private fun photo(me: User, pkid: String?): Photo {
        val p = photos.firstOrNull { it.pkid == pkid } ?: throw ApiError(404, "照片不存在")
        memberAlbum(me, p.album)
        return p
    }

    private fun updatePhoto(me: User, b: JsonObject): JsonElement {
        val p = photo(me, b.str("pkid"))
        b.str("name")?.let { p.name = it }
        b.str("shoot_time")?.let { p.shootTime = it }
        b.str("location")?.let { p.location = it }
        b.str("tags")?.let { p.tags = it }
        b.str("description")?.let { p.description = it }
        return OK
    }

    private fun deletePhoto(me: User, b: JsonObject): JsonElement {
        val p = photo(me, b.str("pkid"))
        if (p.uploader != me.pkid && album(p.album).creator != me.pkid) throw ApiError(400, "只有上传者或相册创建者可以删除照片")
        photos.remove(p)
        return OK
    }

    // ---- 爱河 ----

    private fun riverOf(userPkid: String) = rivers.firstOrNull { userPkid in it.members }

    private fun riverJson(r: River) = buildJsonObject {
        put("pkid", r.pkid); put("name", r.name); put("add_time", r.addTime); put("description", r.description)
        put("experience", 0); put("level", 1); put("points", 0); put("creator", r.creator)
    }

    private fun lovers(r: River?) = buildJsonArray {
        r?.members?.mapNotNull { users[it] }?.forEach { u ->
            add(buildJsonObject { put("pkid", u.pkid); put("nickname", u.nickname); put("avatar", "") })
        }
    }

    private fun loveInfo(me: User): JsonElement {
        val r = riverOf(me.pkid)
        return buildJsonObject {
            put("is_create", r != null); put("has_couple", (r?.members?.size ?: 0) >= 2); put("love_river_pkid", r?.pkid)
            put("data", buildJsonObject {
                put("lovers", lovers(r)); put("couple_time", r?.addTime)
                put("album_count", albums.count { it.creator == me.pkid })
                put("photo_count", photos.count { it.uploader == me.pkid })
                put("comment_count", 0); put("description", r?.description)
            })
        }
    }

    private fun loveRiver(me: User, pkid: String?): JsonElement {
        val r = if (pkid == null) riverOf(me.pkid) else rivers.firstOrNull { it.pkid == pkid }
        return buildJsonObject { put("love_river", r?.let(::riverJson) ?: JsonNull); put("lover", lovers(r)) }
    }

    private fun createRiver(me: User, b: JsonObject): JsonElement {
        val name = b.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiError(400, "请输入爱河名称")
        if (riverOf(me.pkid) != null) throw ApiError(400, "你已经在一条爱河中")
        val r = River("${520000 + ++seq}", name, b.str("description").orEmpty(), now(), me.pkid, mutableListOf(me.pkid))
        rivers += r
        return JsonPrimitive(r.pkid)
    }

    private fun updateRiver(me: User, d: JsonObject): JsonElement {
        val r = riverOf(me.pkid) ?: throw ApiError(400, "你还没有加入爱河")
        d.str("name")?.takeIf { it.isNotBlank() }?.let { r.name = it }
        d.str("description")?.let { r.description = it }
        return OK
    }

    private fun toggleRiver(me: User, pkid: String?): JsonElement {
        val r = rivers.firstOrNull { it.pkid == pkid?.trim() } ?: throw ApiError(404, "爱河不存在")
        if (me.pkid in r.members) {
            r.members.remove(me.pkid)
            if (r.members.isEmpty()) rivers.remove(r) else if (r.creator == me.pkid) r.creator = r.members.first()
        } else {
            if (riverOf(me.pkid) != null) throw ApiError(400, "你已经在另一条爱河中，请先退出")
            r.members += me.pkid
        }
        return OK
    }

    private fun removeMember(me: User, b: JsonObject): JsonElement {
        val r = rivers.firstOrNull { it.pkid == b.str("love_river_pkid") } ?: throw ApiError(404, "爱河不存在")
        if (r.creator != me.pkid) throw ApiError(400, "只有创建者可以移除成员")
        val member = b.str("member_pkid")
        if (member == me.pkid) throw ApiError(400, "不能移除自己")
        if (!r.members.remove(member)) throw ApiError(400, "该用户不在爱河中")
        return OK
    }

    private fun riverPhotos(me: User, count: Int): JsonElement {
        val r = riverOf(me.pkid)
        val owned = albums.filter { r != null && it.creator in r.members }.map { it.pkid }.toSet()
        val keys = photos.filter { it.album in owned }.map { it.compressKey.ifEmpty { it.originKey } }.filter { it.isNotEmpty() }
        return buildJsonObject { put("photo_list", JsonArray(keys.shuffled().take(count.coerceAtLeast(0)).map(::JsonPrimitive))) }
    }

    // ---- 纪念日 ----

    private fun visibleLoveTimes(me: User): List<LoveTime> {
        val owners = riverOf(me.pkid)?.members ?: listOf(me.pkid)
        return loveTimes.filter { it.owner in owners }.asReversed()
    }

    private fun loveTimeJson(t: LoveTime) = buildJsonObject {
        put("pkid", t.pkid); put("title", t.title); put("love_time", t.loveTime); put("type", t.type)
        put("content", t.content); put("username", t.username); put("user_id", t.owner)
    }

    private fun createLoveTime(me: User, b: JsonObject): JsonElement {
        val title = b.str("title")?.trim().orEmpty()
        if (title.isEmpty()) throw ApiError(400, "请输入标题")
        val t = LoveTime(
            "t${++seq}", title, b.str("love_time") ?: now(), b.str("type")?.ifBlank { null } ?: "trip",
            b.str("content").orEmpty(), b.str("username")?.ifBlank { null } ?: me.nickname, me.pkid,
        )
        loveTimes += t
        return JsonPrimitive(t.pkid)
    }

    private fun updateLoveTime(me: User, d: JsonObject): JsonElement {
        val t = visibleLoveTimes(me).firstOrNull { it.pkid == d.str("pkid") } ?: throw ApiError(404, "纪念日不存在")
        d.str("title")?.let { if (it.isBlank()) throw ApiError(400, "请输入标题"); t.title = it }
        d.str("type")?.takeIf { it.isNotBlank() }?.let { t.type = it }
        d.str("love_time")?.let { t.loveTime = it }
        d.str("content")?.let { t.content = it }
        return OK
    }

    // ---- 工具 ----

    private fun <T> page(items: List<T>, page: Int, size: Int, render: (T) -> JsonElement): JsonElement {
        val p = page.coerceAtLeast(1)
        val from = ((p - 1) * size).coerceAtMost(items.size)
        val to = (from + size).coerceAtMost(items.size)
        return buildJsonObject {
            put("list", JsonArray(items.subList(from, to).map(render)))
            put("page", p); put("has_more", to < items.size); put("total", items.size)
        }
    }

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun JsonObject.int(k: String): Int = (this[k] as? JsonPrimitive)?.intOrNull ?: 1
    private fun JsonObject.obj(k: String): JsonObject = this[k] as? JsonObject ?: JsonObject(emptyMap())
    private fun JsonObject.bool(k: String): Boolean? =
        (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { it.booleanOrNull ?: it.intOrNull?.let { n -> n != 0 } }
    private fun Map<String, String>.int(k: String): Int = this[k]?.toIntOrNull() ?: 1

    private fun now(): String = LocalDateTime.now().format(FORMAT)
    private fun token(): String = UUID.randomUUID().toString().replace("-", "")

    companion object {
        const val PORT = 18080
        private const val SERVER_KEY = "stubs.backend.server"
        private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val OK = JsonObject(emptyMap())
    }
}

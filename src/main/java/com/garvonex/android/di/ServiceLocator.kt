/*
 * Hand-written dependency container. init builds one base OkHttp client with timeouts and the
 * optional routing interceptor, and derives from it a cookie-carrying client for the Retrofit API.
 * It then wires the repository, upload, download and update components from those shared pieces.
 * The base client without cookies is exposed for image and storage traffic. Reading any lateinit
 * property before init throws.
 */
package com.garvonex.android.di

import android.content.Context
import com.garvonex.android.R
import com.garvonex.android.data.cos.CosManager
import com.garvonex.android.data.local.SessionStore
import com.garvonex.android.data.remote.ApiService
import com.garvonex.android.data.remote.PersistentCookieJar
import com.garvonex.android.data.repository.GarvoNexRepository
import com.garvonex.android.data.update.UpdateChecker
import com.garvonex.android.download.DownloadManager
import com.garvonex.android.upload.UploadManager
import java.util.concurrent.TimeUnit
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** 手写依赖容器：Application.onCreate 中调用 [init]；可重复调用，每次全部重建。 */
object ServiceLocator {
    /** 测试/运行环境在 init 之前设置，用于把对象存储域名转到本地替身。 */
    var routing: Interceptor? = null

    lateinit var cosHttpClient: OkHttpClient
        private set
    lateinit var repository: GarvoNexRepository
        private set
    lateinit var upload: UploadManager
        private set
    lateinit var download: DownloadManager
        private set
    lateinit var updateChecker: UpdateChecker
        private set

    @OptIn(ExperimentalSerializationApi::class)
    fun init(context: Context) {
        // Prefers the application context so that long-lived singletons never hold an Activity,
        // and falls back to the given context if that is null.
        val app = context.applicationContext ?: context
        val base = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .apply { routing?.let { addInterceptor(it) } }
            .build()
        val cookieJar = PersistentCookieJar(app)
        // Lenient decoding: unknown keys are ignored, null properties are left out when encoding,
        // and invalid input values such as null for a non-null field with a default fall back to
        // that default.
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }
        val api = Retrofit.Builder()
            .baseUrl(app.getString(R.string.api_base_url))
            .client(base.newBuilder().cookieJar(cookieJar).build())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)

        // The same base instance is used for images and CosManager, so both go through routing and
        // share its connections.
        cosHttpClient = base
        repository = GarvoNexRepository(api, cookieJar, SessionStore(app), CosManager(api, base), app)
        upload = UploadManager(repository)
        download = DownloadManager(app)
        updateChecker = UpdateChecker(api, installedVersion(app))
    }

    /** 已安装版本名；取不到时为 "0"。 */
    private fun installedVersion(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: "0"
}

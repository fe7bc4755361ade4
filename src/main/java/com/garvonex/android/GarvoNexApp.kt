/*
 * Application entry point that builds every dependency before any screen runs. It also gives Coil
 * one shared ImageLoader that reuses the object-storage OkHttp client and the caches set up here.
 */
package com.garvonex.android

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.garvonex.android.di.ServiceLocator

/** 应用入口：初始化依赖，并为 Coil 提供共用 OkHttp 与缓存的单例 ImageLoader。 */
open class GarvoNexApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
    }

    /**
     * Coil calls this lazily when the first image loads; by then onCreate has run init, so the
     * client lambda can read ServiceLocator.cosHttpClient. Memory cache is 20% of app memory and
     * disk cache is 2% of disk space under image_cache.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient { ServiceLocator.cosHttpClient }
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.2).build() }
        .diskCache { DiskCache.Builder().directory(cacheDir.resolve("image_cache")).maxSizePercent(0.02).build() }
        .crossfade(true)
        .build()
}

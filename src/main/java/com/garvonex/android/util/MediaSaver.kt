/*
 * Downloads a URL and stores the bytes as a new image or video in the shared media collection.
 * save fetches on the IO dispatcher and, while the response is still open, has writeToGallery
 * create the entry and stream the body into it through copy, which reports progress per chunk.
 * Every failure comes back as a failed Result.
 */
package com.garvonex.android.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.garvonex.android.di.ServiceLocator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** 下载网络文件并写入系统相册（图片 / 视频）。 */
object MediaSaver {
    private const val ALBUM_DIR = "恋爱相册"

    suspend fun save(
        appContext: Context,
        url: String,
        displayName: String,
        mimeType: String,
        onProgress: (done: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(url).get().build()
            ServiceLocator.cosHttpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("下载失败(${resp.code})")
                val body = resp.body ?: throw IOException("下载失败(${resp.code})")
                // contentLength is -1 when the size is unknown, and takeIf also maps 0 to -1, so
                // callers see -1 whenever no positive size is known.
                val total = body.contentLength().takeIf { it > 0 } ?: -1L
                // Runs inside use, so the body stream is read before the response is closed;
                // onProgress is called on this IO thread.
                writeToGallery(appContext, displayName, mimeType) { out -> copy(body.byteStream(), out, total, onProgress) }
            }
        }
    }

    /** 新建 MediaStore 记录并写入；失败时删除写了一半的记录。 */
    private fun writeToGallery(context: Context, displayName: String, mimeType: String, write: (OutputStream) -> Unit) {
        val resolver = context.contentResolver
        // Any MIME type not starting with video/ goes to the image collection and the Pictures
        // directory.
        val isVideo = mimeType.startsWith("video/")
        val collection: Uri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val baseDir = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        }
        // Before Android 10 there is no RELATIVE_PATH or IS_PENDING, so the file is written to the
        // public directory first and then registered by its path; a failure removes the file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 旧系统：先写公共目录文件，再以 DATA 路径登记
            @Suppress("DEPRECATION")
            val dir = File(Environment.getExternalStoragePublicDirectory(baseDir), ALBUM_DIR).apply { mkdirs() }
            val file = File(dir, displayName)
            try {
                FileOutputStream(file).use(write)
                @Suppress("DEPRECATION")
                values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
                resolver.insert(collection, values) ?: throw IOException("无法写入相册")
            } catch (e: Exception) {
                file.delete()
                throw e
            }
            return
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "$baseDir/$ALBUM_DIR")
        // IS_PENDING 1 keeps the half-written entry hidden from other apps until the update below
        // sets it to 0.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        val item = resolver.insert(collection, values) ?: throw IOException("无法写入相册")
        try {
            (resolver.openOutputStream(item) ?: throw IOException("无法写入相册")).use(write)
            resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            // Wrapped so that a failing delete does not replace the original exception rethrown
            // next.
            runCatching { resolver.delete(item, null, null) }
            throw e
        }
    }

    private fun copy(input: InputStream, out: OutputStream, total: Long, onProgress: (Long, Long) -> Unit) {
        var done = 0L
        input.forEachChunk { buf, n ->
            out.write(buf, 0, n)
            done += n
            onProgress(done, total)
        }
        out.flush()
    }
}

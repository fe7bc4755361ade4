package com.garvonex.android

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.garvonex.android.di.ServiceLocator
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider

/** The album-detail jobs from the launcher Activity: upload, view/edit, save to the gallery, delete. */
class AlbumDetailTest : AppTest() {
    private fun jpeg(side: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Waits for [done] while only the main looper runs: the upload/download managers update their
     * flows on IO threads, and the test clock must not run frames meanwhile (the default unconfined
     * test dispatcher would then recompose on that IO thread).
     */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) break
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
        Thread.sleep(200) // the manager's last step (a callback) follows the checked state
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun uploadThenViewEditSaveAndDeleteAPhoto() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The device's MediaStore: Robolectric's fake provider keeps the rows and their files.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val gallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        signIn("alice")
        val repo = ServiceLocator.repository
        val album = runBlocking { repo.createAlbum("海边", "", "", "") }.getOrThrow()
        rule.onNodeWithContentDescription("刷新").performClick()
        waitText("海边")
        click("海边")
        waitText("这本相册还是空的")

        // a) three picked files, two with the same content
        val a = jpeg(8); val b = jpeg(9)
        val uris = listOf(a, b, a).mapIndexed { i, bytes -> Uri.fromFile(File(app.cacheDir, "pick$i.jpg").apply { writeBytes(bytes) }) }
        // the FAB's label (it clears its semantics) comes after the empty state's button of the same text
        rule.onAllNodesWithText("添加", useUnmergedTree = true).onLast().performClick()
        val sa = shadowOf(rule.activity)
        val picker = sa.nextStartedActivityForResult
        val clip = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])); addItem(ClipData.Item(uris[2])) }
        sa.receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        settle { ServiceLocator.upload.state.value.let { !it.active && it.message != null } }
        waitText("已上传 2 个，跳过重复 1 个")
        waitText("小爱")
        waitText("2 个")
        val photos = runBlocking { repo.photos(album, 1) }.getOrThrow().list
        val stored = photos.associate { it.pkid to URL("http://127.0.0.1:18080/cos/${it.originFileId}").readBytes() }
        assertEquals(setOf(a.toList(), b.toList()), stored.values.map { it.toList() }.toSet())
        photos.forEach { URL("http://127.0.0.1:18080/cos/${it.compressedFileId}").readBytes() } // 404 throws
        photos.forEach { waitDescription(it.name) }

        // b) viewer: edit the name
        val photo = photos.first()
        rule.onNodeWithContentDescription(photo.name).performClick()
        click("编辑信息")
        type("名称", "日落")
        click("保存")
        waitText("已保存")
        waitText("日落")
        assertEquals("日落", runBlocking { repo.photos(album, 1) }.getOrThrow().list.first { it.pkid == photo.pkid }.name)

        // c) save to the gallery: bytes in MediaStore and the done notification
        rule.onNodeWithContentDescription("下载").performClick()
        settle { ServiceLocator.download.state.value.isEmpty() }
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "已保存到相册" })
        waitText("已保存到相册")
        val resolver = app.contentResolver
        val id = resolver.query(gallery, arrayOf(MediaStore.MediaColumns._ID), "is_pending = 0 AND _display_name = ?", arrayOf("日落.jpg"), null)!!
            .use { assertEquals(1, it.count); it.moveToFirst(); it.getLong(0) }
        val saved = resolver.openInputStream(ContentUris.withAppendedId(gallery, id))!!.use { it.readBytes() }
        assertArrayEquals(stored.getValue(photo.pkid), saved)

        // a second save of the same photo while one runs is refused
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            ServiceLocator.download.enqueue("http://127.0.0.1:${silent.localPort}/x.jpg", "x.jpg", "image/jpeg", photo.pkid)
            rule.onNodeWithContentDescription("下载").performClick()
            waitText("该文件正在下载中")
        }
        settle { ServiceLocator.download.state.value.isEmpty() }

        // delete
        rule.onNodeWithContentDescription("删除").performClick()
        click("删除")
        waitText("照片已删除")
        waitText("1 个")
    }
}

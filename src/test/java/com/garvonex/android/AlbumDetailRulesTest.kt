/*
 * Drives AlbumDetailViewModel directly against the backend stub, without UI. Photos are added
 * through the repository under two accounts, and the first page is checked for grouping by
 * uploader. A second page is then requested after the stub is reset, so that it fails.
 */
package com.garvonex.android

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvonex.android.data.repository.NewPhotoPayload
import com.garvonex.android.di.ServiceLocator
import com.garvonex.android.ui.screen.album.AlbumDetailViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

/** AlbumDetailViewModel rules: grouping by uploader, and a failed next page. */
@RunWith(AndroidJUnit4::class)
class AlbumDetailRulesTest {
    private val repo get() = ServiceLocator.repository

    /**
     * Polls cond every 20 ms, running pending main-looper work between polls so the view model's
     * main-thread updates land; fails after 15 seconds.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Signs [account] in through the repository and adds photos named [names] to [album]. */
    private fun add(account: String, album: String, vararg names: String) = runBlocking {
        // Each call logs in again, so the photos are created under that account.
        repo.login(account, "123456").getOrThrow()
        repo.joinSharedAlbum(album).getOrThrow()
        repo.createPhotos(album, names.map { NewPhotoPayload(it, "", "", "", "", "k/$it.jpg", "k/${it}_c.jpg", "", "", 1) }).getOrThrow()
    }

    @Test
    fun photosAreGroupedByUploaderAndAFailedNextPageKeepsThem() {
        val album = runBlocking {
            repo.login("alice", "123456").getOrThrow()
            repo.createAlbum("共享", "", "", "", friendShare = true).getOrThrow()
        }
        add("alice", album, "a1")
        add("bob", album, "b1")
        add("alice", album, "a2")
        // The bob account adds b2 to b31, giving 2 photos from alice and 31 from bob, 33 in all.
        add("bob", album, *Array(30) { "b${it + 2}" })

        val vm = AlbumDetailViewModel(repo, album)
        waitFor { !vm.state.value.loading }
        val s = vm.state.value
        assertEquals(listOf("小爱", "阿波"), s.groups.map { it.uploader })
        assertEquals(listOf("a1", "a2"), s.groups[0].photos.map { it.dto.name })
        // Order is by group, not by upload time: b1 was added before a2 yet comes after it.
        assertEquals(listOf("a1", "a2", "b1", "b2"), s.photos.take(4).map { it.dto.name })
        assertEquals(s.groups.flatMap { it.photos }, s.photos)
        // The first page holds 30 of the 33 photos, so loadMore still has a page left to fetch.
        assertEquals(30, s.photos.size)
        assertEquals(33, s.total)

        Stubs.backend.reset() // the session is gone: page 2 fails
        vm.loadMore()
        waitFor { !vm.state.value.loadingMore }
        val after = vm.state.value
        assertEquals(s.photos, after.photos)
        assertNull(after.error)
        assertEquals("请先登录", after.message)
    }
}

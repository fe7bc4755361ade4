/*
 * UI and view-model tests of the Home album list. The screen runs the full create, rename, open
 * and delete cycle. HomeViewModel paging is driven directly, checking page size, result order, and
 * that a loadMore during a load is dropped.
 */
package com.garvonex.android

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.garvonex.android.di.ServiceLocator
import com.garvonex.android.ui.screen.home.HomeViewModel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job: my albums listed, created, edited, deleted, opened; and their paging. */
class HomeTest : AppTest() {
    /**
     * Opens the album card's overflow menu; only one album exists at these points, so the
     * description matches a single node.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        waitText(item)
        click(item)
    }

    @Test
    fun createsRenamesOpensAndDeletesAnAlbum() {
        signIn("alice")
        waitText("还没有相册")
        createAlbum("旅行")

        menu("编辑")
        type("相册名称（必填）", "海边")
        click("保存")
        waitText("海边")
        waitGone("旅行")

        click("海边")
        waitDescription("返回")
        // The Home title is gone once the detail screen is open.
        assertTrue(rule.onAllNodesWithText("我的相册").fetchSemanticsNodes().isEmpty())
        waitText("海边")
        rule.onNodeWithContentDescription("返回").performClick()
        waitText("我的相册")

        menu("删除")
        waitText("删除相册")
        click("删除")
        waitText("还没有相册")
    }

    @Test
    fun pagesTenAtATimeWithoutOverlappingLoads() {
        val repo = ServiceLocator.repository
        runBlocking {
            repo.login("alice", "123456").getOrThrow()
            // 12 albums with a page size of 10 give a full first page and a second page with 2.
            repeat(12) { repo.createAlbum("相册${it + 1}", "2024-01-01 00:00:00", "2024-01-02 23:59:59", "").getOrThrow() }
        }
        val vm = HomeViewModel(repo)
        vm.loadMore() // first page still loading: ignored
        // Done when no child job of the view model's scope is still active, idling the main looper
        // on each poll.
        fun settle() = rule.waitUntil(15_000) { // every load the view model started has finished
            shadowOf(Looper.getMainLooper()).idle()
            vm.viewModelScope.coroutineContext.job.children.none { it.isActive }
        }
        settle()
        vm.state.value.let {
            assertEquals(10, it.albums.size); assertEquals(1, it.page); assertTrue(it.hasMore)
        }
        vm.loadMore()
        vm.loadMore() // second page already loading: ignored
        settle()
        val s = vm.state.value
        // Newest first with no duplicates, which would appear if the ignored loadMore had fetched
        // page 2 a second time.
        assertEquals((12 downTo 1).map { "相册$it" }, s.albums.map { it.dto.name })
        assertEquals(2, s.page); assertFalse(s.hasMore)
        vm.loadMore() // at the end: nothing
        settle()
        assertEquals(s, vm.state.value)
    }
}

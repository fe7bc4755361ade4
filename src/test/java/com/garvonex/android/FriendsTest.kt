/*
 * UI tests of shared albums on the launcher Activity. One account creates an album and reads its
 * invite code; another joins by typing the code or through a scanner result, checks the member
 * list and quits. The creator's refused quit, an unknown code, and a QR round trip through zxing
 * are also covered.
 */
package com.garvonex.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvonex.android.di.ServiceLocator
import com.garvonex.android.util.encodeQrBitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Shared albums: create, share the code, join by code and by scan, members, quit. */
class FriendsTest : AppTest() {
    /**
     * Opens the menu named by its content description, waits until the item is shown, then taps
     * it.
     */
    private fun menu(description: String, item: String) {
        rule.onNodeWithContentDescription(description).performClick()
        waitText(item)
        click(item)
    }

    /**
     * Vertical centre of the node in root coordinates, used to check that two labels sit on one
     * row.
     */
    private fun centerY(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y

    @Test
    fun sharedAlbumIsCreatedSharedJoinedAndQuit() {
        signIn("alice")
        click("共享")
        waitText("还没有共享相册")
        menu("更多", "创建相册")
        type("相册名称（必填）", "海边旅行")
        click("选择拍摄开始结束日期")
        click("10")
        click("12")
        click("确认")
        click("创建")
        waitGone("创建新相册")
        waitText("海边旅行")

        menu("相册操作", "分享邀请码")
        // The displayed text is the label followed by the code; the prefix is stripped below to
        // get the code itself.
        val shown = rule.onNodeWithText("邀请码：", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        val code = shown.removePrefix("邀请码：")
        click("复制邀请码")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        signOut()

        signIn("bob")
        click("共享")
        waitText("还没有共享相册")
        menu("更多", "扫码加入")
        // The surrounding spaces must not stop the join.
        type("输入共享相册 pkid", " $code ")
        click("加入")
        waitText("海边旅行")
        click("2人共同创建")
        waitText("创建者")
        // The creator label must be on the same row as the alice account's nickname, within one
        // pixel.
        assertEquals(centerY("小爱"), centerY("创建者"), 1f)
        rule.onNodeWithText("阿波").assertExists()
        click("关闭")

        menu("相册操作", "退出相册")
        click("退出")
        waitText("还没有共享相册")

        // A scan handed back by the scanner joins the album as well.
        menu("更多", "扫码加入")
        click("扫一扫加入")
        val sa = shadowOf(rule.activity)
        val started = sa.nextStartedActivityForResult
        // The reply a scanner returns: the code travels under SCAN_RESULT and is delivered to the
        // Activity the button started.
        val result = Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
        sa.receiveResult(started.intent, Activity.RESULT_OK, result)
        waitText("海边旅行")
    }

    @Test
    fun creatorCannotQuitAndUnknownCodesJoinNothing() {
        signIn("alice")
        runBlocking { ServiceLocator.repository.createAlbum("家庭", "2024-01-01 00:00:00", "2024-01-02 23:59:59", "", friendShare = true) }
        click("共享")
        waitText("家庭")
        menu("相册操作", "退出相册")
        click("退出")
        // The creator's quit is refused with an error, and the album stays listed.
        waitText("创建者不能退出")
        rule.onNodeWithText("家庭").assertExists()

        menu("更多", "扫码加入")
        // With the field empty, the join button is disabled.
        rule.onNodeWithText("加入").assertIsNotEnabled()
        type("输入共享相册 pkid", "a999")
        click("加入")
        waitText("相册不存在")
        rule.onNodeWithText("家庭").assertExists()
    }

    @Test
    fun qrBitmapDecodesBackToTheCode() {
        // Round trip: the bitmap's pixels are turned into a luminance source and decoded with
        // zxing's reader.
        val bmp: Bitmap = encodeQrBitmap("a42", 360)
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val source = RGBLuminanceSource(bmp.width, bmp.height, pixels)
        assertEquals("a42", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }
}

/*
 * UI test of love-time records, which are reached only after a love river exists. A save with no
 * title is refused, then one record is added, renamed and deleted.
 */
package com.garvonex.android

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test

/** Love-time records: a title is required; add, edit and delete a record. */
class LoveTimeTest : AppTest() {
    @Test
    fun recordIsAddedEditedAndDeleted() {
        signIn("alice")
        click("爱河")
        waitText("创建爱河")
        type("爱河名称", "银河")
        click("创建")
        waitText("恋爱时光")
        click("恋爱时光")
        waitText("还没有记录")

        rule.onNodeWithContentDescription("添加记录").performClick()
        waitText("记录一下")
        // Saving with the title empty shows an error and keeps the dialog open.
        click("保存")
        waitText("请填写标题")
        type("标题", "第一次约会")
        click("保存")
        waitGone("记录一下")
        waitText("第一次约会")

        click("第一次约会")
        waitText("编辑记录")
        type("标题", "纪念日晚餐")
        click("保存")
        waitGone("编辑记录")
        waitText("纪念日晚餐")
        waitGone("第一次约会")

        rule.onNodeWithContentDescription("删除").performClick()
        waitText("删除记录")
        click("删除")
        waitText("还没有记录")
    }
}

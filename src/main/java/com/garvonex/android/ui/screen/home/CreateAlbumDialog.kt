/*
 * Two album dialogs, one for creating and one for editing, collect a name, a shooting date range
 * and a description, then pass four strings to onConfirm: the trimmed name, the start and end
 * dates converted through DateUtils, and the trimmed description. Each dialog opens the private
 * RangeDatePickerDialog. That picker edits its own draft start and end and writes them back only
 * when the user confirms. The picker lays out a month grid from Calendar values set to local
 * midnight by the ymd helpers. Day cells are matched to the chosen dates by exact millisecond
 * equality.
 */
package com.garvonex.android.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvonex.android.ui.AlbumUi
import com.garvonex.android.util.DateUtils
import java.util.Calendar

/**
 * Form state lives only in this composable and is dropped when it leaves composition. The caller
 * controls busy and closes the dialog itself.
 */
@Composable
fun CreateAlbumDialog(busy: Boolean, onDismiss: () -> Unit, onConfirm: (String, String, String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Both dates stay null until the range picker confirms. After that they hold the
    // local-midnight millis produced by ymd.
    var startMillis by remember { mutableStateOf<Long?>(null) }
    var endMillis by remember { mutableStateOf<Long?>(null) }
    // Validation message shown under the fields. Any edit to the name clears it.
    var error by remember { mutableStateOf<String?>(null) }
    var showRangePicker by remember { mutableStateOf(false) }

    // Keyed on busy, so a back press or outside tap is ignored while busy is true. With any other
    // key set, the lambda would keep the busy value from when it was first remembered.
    val tryDismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    // Keyed only on onConfirm. It still sees current input because the delegated vars are read
    // through their MutableState objects at click time, not captured as values.
    val tryConfirm = remember(onConfirm) {
        {
            // Checks run in order, so a blank name is reported before missing dates. The !! is
            // needed because delegated properties cannot be smart-cast after the null check.
            when {
                name.isBlank() -> error = "请填写相册名称"
                startMillis == null || endMillis == null -> error = "请选择起止日期"
                else -> onConfirm(
                    name.trim(),
                    DateUtils.toBackend(DateUtils.startOfDay(startMillis!!)),
                    DateUtils.toBackend(DateUtils.endOfDay(endMillis!!)),
                    description.trim(),
                )
            }
        }
    }

    // The confirm button is enabled only when busy is false, the name is not blank and both dates
    // are set. The dismiss button calls onDismiss directly but is disabled while busy.
    AlertDialog(
        onDismissRequest = tryDismiss,
        confirmButton = {
            TextButton(
                onClick = tryConfirm,
                enabled = !busy && name.isNotBlank() && startMillis != null && endMillis != null,
            ) { Text(if (busy) "创建中…" else "创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
        title = { Text("创建新相册") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Input longer than 32 characters is rejected as a whole. For example, pasting 40
                // characters leaves the old name in place. Because of the semicolon, the error is
                // cleared even when the input is rejected.
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 32) name = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("相册名称（必填）") },
                    singleLine = true,
                )
                // The label switches to the formatted range only when both ends exist. A half-set
                // range cannot reach this state, because the picker only confirms with both dates.
                OutlinedButton(onClick = { showRangePicker = true }, modifier = Modifier.fillMaxWidth()) {
                    val text = if (startMillis != null && endMillis != null)
                        "${DateUtils.compactDate(startMillis!!)}  ~  ${DateUtils.compactDate(endMillis!!)}"
                    else "选择拍摄开始结束日期"
                    Text(text)
                }
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("相册说明（选填）") },
                    maxLines = 4,
                    minLines = 2,
                )
                // error is read again through `?: ""` because a delegated property cannot be
                // smart-cast inside the if.
                if (error != null) {
                    Text(
                        error ?: "",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        },
    )

    // The picker is seeded with the current dates. Cancelling leaves startMillis and endMillis
    // unchanged.
    if (showRangePicker) {
        RangeDatePickerDialog(
            initialStart = startMillis,
            initialEnd = endMillis,
            onConfirm = { s, e ->
                startMillis = s
                endMillis = e
                showRangePicker = false
            },
            onDismiss = { showRangePicker = false },
        )
    }
}

/**
 * 编辑相册弹窗：名称 + 日期区间 + 说明均可改。
 * - 日期默认取自 album.dto.startTime/endTime，交给 DateUtils.parse 解析。
 * - 提交时：开始日取 [DateUtils.startOfDay]，结束日取 [DateUtils.endOfDay]，通过 [DateUtils.toBackend] 输出后端需要的格式。
 */
@Composable
fun EditAlbumDialog(album: AlbumUi, busy: Boolean, onDismiss: () -> Unit, onConfirm: (String, String, String, String) -> Unit) {
    // remember has no keys, so these fields keep the values from the first album passed in even if
    // the album argument changes while the dialog is shown.
    var name by remember { mutableStateOf(album.dto.name) }
    var description by remember { mutableStateOf(album.dto.description ?: "") }
    // If DateUtils.parse yields null, save stays disabled until a range is picked.
    var startMillis by remember { mutableStateOf<Long?>(DateUtils.parse(album.dto.startTime)) }
    var endMillis by remember { mutableStateOf<Long?>(DateUtils.parse(album.dto.endTime)) }
    var error by remember { mutableStateOf<String?>(null) }
    var showRangePicker by remember { mutableStateOf(false) }

    // As in CreateAlbumDialog, outside and back dismissal is blocked while busy.
    val tryDismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    // Same validation and output order as the create dialog. onConfirm receives name, start, end,
    // then description.
    val tryConfirm = remember(onConfirm) {
        {
            when {
                name.isBlank() -> error = "请填写相册名称"
                startMillis == null || endMillis == null -> error = "请选择起止日期"
                else -> onConfirm(
                    name.trim(),
                    DateUtils.toBackend(DateUtils.startOfDay(startMillis!!)),
                    DateUtils.toBackend(DateUtils.endOfDay(endMillis!!)),
                    description.trim(),
                )
            }
        }
    }

    AlertDialog(
        onDismissRequest = tryDismiss,
        confirmButton = {
            TextButton(
                onClick = tryConfirm,
                enabled = !busy && name.isNotBlank() && startMillis != null && endMillis != null,
            ) { Text(if (busy) "保存中…" else "保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
        title = { Text("编辑相册") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Same 32-character cap and error clearing as the create dialog.
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 32) name = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("相册名称（必填）") },
                    singleLine = true,
                )
                OutlinedButton(onClick = { showRangePicker = true }, modifier = Modifier.fillMaxWidth()) {
                    val text = if (startMillis != null && endMillis != null)
                        "${DateUtils.compactDate(startMillis!!)}  ~  ${DateUtils.compactDate(endMillis!!)}"
                    else "选择拍摄开始结束日期"
                    Text(text)
                }
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("相册说明（选填）") },
                    maxLines = 4,
                    minLines = 2,
                )
                if (error != null) {
                    Text(
                        error ?: "",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        },
    )

    // Confirming overwrites the parsed dates with the picker's midnight values.
    if (showRangePicker) {
        RangeDatePickerDialog(
            initialStart = startMillis,
            initialEnd = endMillis,
            onConfirm = { s, e ->
                startMillis = s
                endMillis = e
                showRangePicker = false
            },
            onDismiss = { showRangePicker = false },
        )
    }
}

/**
 * 自绘区间日历选择器。
 * - 第一次点击选起点，第二次点击选终点（早于起点则改为新的起点；同一天点两次得到 start==end）；
 * - 点击箭头切月份，点击年份/月份可下拉选择；点确认结束。
 */
@Composable
private fun RangeDatePickerDialog(
    initialStart: Long?,
    initialEnd: Long?,
    onConfirm: (Long, Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // Recomputed on every recomposition at local midnight. It is used only for the default month
    // and the year list.
    val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    // The grid opens on the month of initialStart when present, otherwise on the current month.
    var displayYear by remember {
        mutableIntStateOf(if (initialStart != null) initialStart.ymd().get(Calendar.YEAR) else today.get(Calendar.YEAR))
    }
    var displayMonth by remember {
        mutableIntStateOf(if (initialStart != null) initialStart.ymd().get(Calendar.MONTH) else today.get(Calendar.MONTH))
    }
    // Draft selection. Leaving through dismiss or cancel discards it.
    var start: Long? by remember { mutableStateOf(initialStart) }
    var end: Long? by remember { mutableStateOf(initialEnd) }
    var yearMenu by remember { mutableStateOf(false) }
    var monthMenu by remember { mutableStateOf(false) }

    // First day of the displayed month at midnight, used for the grid offset and the month length.
    val first = ymd(displayYear, displayMonth, 1)
    // DAY_OF_WEEK runs from 1 (Sunday) to 7. For a month starting on Wednesday (value 4), this
    // gives 3 leading blank cells, matching the Sunday-first labels.
    val firstWeekday = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY // 0..6 (Sunday=0)
    // getActualMaximum handles month length and leap years, giving 29 for February 2024.
    val daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH)
    // The dropdown lists 21 years centred on today. The arrow buttons can still move the view
    // outside this range.
    val yearRange = (today.get(Calendar.YEAR) - 10)..(today.get(Calendar.YEAR) + 10)
    val weekdayLabels = listOf("日", "一", "二", "三", "四", "五", "六")

    Dialog(onDismissRequest = onDismiss) {
        Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surface, tonalElevation = 6.dp) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Stepping back from January wraps to December of the previous year. Months
                    // are zero-based Calendar constants.
                    IconButton(onClick = {
                        if (displayMonth == Calendar.JANUARY) { displayMonth = Calendar.DECEMBER; displayYear -= 1 } else displayMonth -= 1
                    }) { Icon(Icons.Filled.ChevronLeft, contentDescription = "上一月") }

                    Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        // 年份下拉
                        TextButton(onClick = { yearMenu = true }) { Text("${displayYear}年", style = MaterialTheme.typography.titleMedium) }
                        DropdownMenu(expanded = yearMenu, onDismissRequest = { yearMenu = false }) {
                            // Picking a year keeps the displayed month.
                            for (y in yearRange) DropdownMenuItem(text = { Text("$y 年") }, onClick = { displayYear = y; yearMenu = false })
                        }
                        // 月份下拉
                        TextButton(onClick = { monthMenu = true }) { Text("${displayMonth + 1}月", style = MaterialTheme.typography.titleMedium) }
                        DropdownMenu(expanded = monthMenu, onDismissRequest = { monthMenu = false }) {
                            // The menu shows 1–12 but stores the zero-based month.
                            for (m in 1..12) DropdownMenuItem(text = { Text("$m 月") }, onClick = { displayMonth = m - 1; monthMenu = false })
                        }
                    }

                    IconButton(onClick = {
                        if (displayMonth == Calendar.DECEMBER) { displayMonth = Calendar.JANUARY; displayYear += 1 } else displayMonth += 1
                    }) { Icon(Icons.Filled.ChevronRight, contentDescription = "下一月") }
                }

                // 显示已选的起止日期
                val startText = start?.let { DateUtils.compactDate(it) } ?: "—"
                // An em dash marks a side not yet chosen. After a third click, for example, end
                // shows the dash.
                val endText = end?.let { DateUtils.compactDate(it) } ?: "—"
                Text(
                    "开始：$startText    结束：$endText",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                )

                // Cells fill seven columns in order: 7 weekday labels, then blanks, then days. A
                // 30-day month starting on Saturday uses 6 blanks plus 30 days, giving 36 cells
                // over 6 rows after the label row.
                LazyVerticalGrid(columns = GridCells.Fixed(7), modifier = Modifier.fillMaxWidth()) {
                    items(weekdayLabels) { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // Each blank is sized like a day cell so the columns line up.
                    items(firstWeekday) { Box(modifier = Modifier.size(36.dp)) }
                    items(daysInMonth) { idx ->
                        val day = idx + 1
                        // Built with the same midnight rule as the stored selection, so equality
                        // identifies the selected days. An initial value that is not exactly local
                        // midnight highlights no cell.
                        val dayMillis = ymd(displayYear, displayMonth, day).timeInMillis
                        val s = start
                        val e = end
                        // When start and end are the same day, that cell is both start and end and
                        // shows the primary color.
                        val isStart = s != null && dayMillis == s
                        val isEnd = e != null && dayMillis == e
                        // Strict comparisons exclude both endpoints, which are already drawn in
                        // the primary color.
                        val inRange = s != null && e != null && dayMillis > s && dayMillis < e
                        val bg = when {
                            isStart || isEnd -> MaterialTheme.colorScheme.primary
                            inRange -> MaterialTheme.colorScheme.primaryContainer
                            else -> Color.Transparent
                        }
                        val fg = when {
                            isStart || isEnd -> MaterialTheme.colorScheme.onPrimary
                            inRange -> MaterialTheme.colorScheme.onPrimaryContainer
                            else -> MaterialTheme.colorScheme.onSurface
                        }
                        Box(
                            modifier = Modifier.size(36.dp).background(bg, shape = MaterialTheme.shapes.small),
                            contentAlignment = Alignment.Center,
                        ) {
                            // s and e are this composition's snapshot of the selection. Example:
                            // with no start, clicking the 5th sets start. Clicking the 3rd then
                            // moves start to the 3rd. Clicking the 10th sets end. Clicking the
                            // 12th starts over with start on the 12th and end cleared.
                            TextButton(onClick = {
                                if (s != null && e == null) {
                                    // An end on the same day as the start is accepted, giving a
                                    // one-day range.
                                    if (dayMillis >= s) end = dayMillis else start = dayMillis
                                } else {
                                    // Reached when nothing is selected or both ends are already
                                    // set. Clearing end makes the next click choose an end again.
                                    start = dayMillis
                                    end = null
                                }
                            }, modifier = Modifier.size(36.dp), contentPadding = PaddingValues(0.dp)) {
                                Text(day.toString(), color = fg, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }

                Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onDismiss) { Text("取消") }
                    // The !! cannot fail here because the button is disabled unless both dates are
                    // non-null.
                    TextButton(onClick = { onConfirm(start!!, end!!) }, enabled = start != null && end != null) { Text("确认") }
                }
            }
        }
    }
}

/**
 * Calendar for this instant in the default time zone. The picker reads only YEAR and MONTH from
 * it.
 */
private fun Long.ymd(): Calendar = Calendar.getInstance().apply { timeInMillis = this@ymd }

/**
 * Month is zero-based. This set overload leaves MILLISECOND at the current time's value, so it is
 * cleared separately. Without that, equality with stored dates would fail.
 */
private fun ymd(year: Int, month: Int, day: Int): Calendar =
    Calendar.getInstance().apply { set(year, month, day, 0, 0, 0); set(Calendar.MILLISECOND, 0) }

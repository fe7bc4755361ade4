package com.garvonex.android.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 日期工具：后端格式 "yyyy-MM-dd HH:mm:ss"，均按本地时区。格式器每次新建（线程安全）。 */
object DateUtils {

    private fun fmt(pattern: String) = SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }

    fun toBackend(millis: Long): String = fmt("yyyy-MM-dd HH:mm:ss").format(Date(millis))

    /** 当天 00:00:00.000 */
    fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** 当天 23:59:59.999 */
    fun endOfDay(millis: Long): Long = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
    }.timeInMillis

    fun compactDate(millis: Long): String = fmt("yyyy.MM.dd").format(Date(millis))

    /** 解析后端时间，支持 "yyyy-MM-dd HH:mm:ss"、"yyyy-MM-dd'T'HH:mm:ss"、"yyyy-MM-dd"；失败返回 null。 */
    fun parse(text: String?): Long? {
        val s = text?.trim().orEmpty()
        if (s.isEmpty()) return null
        val pattern = when {
            s.length >= 19 && s[10] == 'T' -> "yyyy-MM-dd'T'HH:mm:ss"
            s.length >= 19 -> "yyyy-MM-dd HH:mm:ss"
            else -> "yyyy-MM-dd"
        }
        // 多余的毫秒/时区后缀忽略
        return runCatching { fmt(pattern).parse(s.take(19))?.time }.getOrNull()
    }

    /** "yyyy年M月d日"，无法解析时返回 "" */
    fun prettyDate(text: String?): String = parse(text)?.let { fmt("yyyy年M月d日").format(Date(it)) } ?: ""

    /** "M月d日"，无法解析时返回 "" */
    fun shortDate(text: String?): String = parse(text)?.let { fmt("M月d日").format(Date(it)) } ?: ""
}

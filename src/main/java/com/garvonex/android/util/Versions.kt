/*
 * Normalizes and compares dotted version strings.
 */
package com.garvonex.android.util

/** 去掉首尾空白与开头的 v/V："v1.2.0" -> "1.2.0"。 */
fun normalizeVersion(v: String): String = v.trim().removePrefix("v").removePrefix("V").trim()

/**
 * 逐段按数字比较版本号（"1.10.0" > "1.9.3"）；缺少的段按 0 计，段内非数字字符忽略。
 * 返回负数 / 0 / 正数。
 */
fun compareVersions(a: String, b: String): Int {
    val pa = parts(a)
    val pb = parts(b)
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val c = pa.getOrElse(i) { 0L }.compareTo(pb.getOrElse(i) { 0L })
        if (c != 0) return c
    }
    return 0
}

/**
 * Each segment keeps only its digits, at most 18 so the value fits in a Long, and an empty result
 * counts as 0, so "1.0-rc2" gives [1, 2].
 */
private fun parts(v: String): List<Long> =
    normalizeVersion(v).split('.').map { p -> p.filter { it.isDigit() }.take(18).toLongOrNull() ?: 0L }

/*
 * Plain JVM tests of CosSigner against fixed expected strings, and of DateUtils' day bounds,
 * formats and rejection of bad input.
 */
package com.garvonex.android

import com.garvonex.android.data.cos.CosSigner
import com.garvonex.android.util.DateUtils
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Plain JVM rules the jobs rest on: the COS signature, and date bounds. */
class RulesTest {
    private val path = "/u1/photo 1.jpg"

    @Test
    fun cosSignatureMatchesTheDocumentedVectors() {
        val put = CosSigner.sign(
            method = "PUT", uriPath = path, tmpSecretId = "AKIDtest", tmpSecretKey = "secretKey123",
            startTime = 1700000000, endTime = 1700000900,
            headers = mapOf("host" to "bkt-1250000000.cos.ap-guangzhou.myqcloud.com"),
        )
        // With the host header passed, it is the only entry in q-header-list; no URL parameters
        // are given, so that list is empty.
        assertTrue(put, put.startsWith("q-sign-algorithm=sha1&q-ak=AKIDtest&q-sign-time=1700000000;1700000900&q-key-time=1700000000;1700000900&q-header-list=host&q-url-param-list=&"))
        assertTrue(put, put.endsWith("q-signature=49537ea0a6cb0fdbad3c78885d746ef95a72817c"))
        val get = CosSigner.sign("GET", path, "AKIDtest", "secretKey123", 1700000000, 1700003600)
        // Without headers, both lists are empty.
        assertTrue(get, get.endsWith("q-header-list=&q-url-param-list=&q-signature=523f8df55210ae13cbb636576232461ecba9b01e"))
        // Space becomes %20, slash %2F and asterisk %2A, tilde stays, and é becomes its two UTF-8
        // bytes.
        assertEquals("a%20b%2Fc~d%2A%C3%A9", CosSigner.rfc3986("a b/c~d*é"))
    }

    @Test
    fun dayBoundsCoverTheWholeLocalDay() {
        // Calendar.getInstance keeps the current milliseconds, which set does not clear, so
        // startOfDay must zero them for the equality with the parsed value to hold.
        val noon = Calendar.getInstance().apply { set(2024, Calendar.FEBRUARY, 29, 12, 34, 56) }.timeInMillis
        assertEquals("2024-02-29 00:00:00", DateUtils.toBackend(DateUtils.startOfDay(noon)))
        assertEquals("2024-02-29 23:59:59", DateUtils.toBackend(DateUtils.endOfDay(noon)))
        assertEquals("2024.02.29", DateUtils.compactDate(noon))
        val parsed = DateUtils.parse("2024-02-29 00:00:00")
        assertEquals(DateUtils.startOfDay(noon), parsed)
    }

    @Test
    fun blankOrUnreadableDatesGiveNothing() {
        assertNull(DateUtils.parse(null))
        assertNull(DateUtils.parse("  "))
        // Month 13 is rejected, so parsing is not lenient.
        assertNull(DateUtils.parse("2024-13-45 99:00:00"))
        assertNull(DateUtils.parse("昨天"))
        assertEquals("", DateUtils.prettyDate("not a date"))
        assertEquals("", DateUtils.shortDate(null))
        assertEquals("2024年2月29日", DateUtils.prettyDate("2024-02-29 08:00:00"))
    }
}

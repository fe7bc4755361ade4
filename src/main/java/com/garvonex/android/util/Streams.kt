/*
 * Chunked reading helper for input streams.
 */
package com.garvonex.android.util

import java.io.InputStream

/** 按 64 KiB 分块读完输入流，每块交给 [block]（缓冲区与本块字节数）。 */
inline fun InputStream.forEachChunk(block: (buf: ByteArray, n: Int) -> Unit) {
    // The buffer is reused for each chunk; only its first n bytes are valid.
    val buf = ByteArray(64 * 1024)
    while (true) {
        val n = read(buf)
        if (n < 0) break
        block(buf, n)
    }
}

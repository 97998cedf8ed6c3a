// Stand-in for the maker's buffer library com.elbevel.buffer, which no registry serves: only the
// members this project calls, written from its callers.
package com.elbevel.buffer.stream

import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import java.nio.ByteBuffer

/** Bytes received so far, which the peeks read without consuming. */
class StreamProcessor {
    private var bytes = ByteArray(0)

    /** Appends the bytes [buffer] has left to read. */
    fun append(buffer: ReadBuffer) {
        bytes += ByteArray(buffer.remaining()) { buffer.readByte() }
    }

    fun available() = bytes.size

    fun peekByte(offset: Int) = bytes[offset]

    /** Up to [length] bytes from [offset], fewer when fewer are here, null when none are. */
    fun peekBuffer(offset: Int, length: Int): ReadBuffer? {
        val count = minOf(length, bytes.size - offset)
        if (count <= 0) return null
        return PlatformBuffer(ByteBuffer.wrap(bytes.copyOfRange(offset, offset + count)))
    }
}

// Stand-in for the maker's buffer library com.elbevel.buffer, which no registry serves: only the
// members this project calls, written from its callers.
package com.elbevel.buffer.codec

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer

interface Decoder<T> {
    fun decode(buffer: ReadBuffer, context: DecodeContext): T
}

interface Codec<T> : Decoder<T> {
    fun encode(buffer: WriteBuffer, value: T, context: EncodeContext)
    fun wireSize(value: T, context: EncodeContext): WireSize
}

class DecodeContext private constructor() {
    companion object {
        val empty = DecodeContext()
    }
}

class EncodeContext

class DecodeException(fieldPath: String, byteOffset: Int, expected: String, actual: String) :
    RuntimeException("$fieldPath at byte $byteOffset: expected $expected, found $actual")

class EncodeException(fieldPath: String, message: String) : RuntimeException("$fieldPath: $message")

interface Payload

sealed interface PeekResult {
    data object NeedsMoreData : PeekResult
    data class Complete(val size: Int) : PeekResult
}

sealed interface WireSize {
    data class Exact(val size: Int) : WireSize
    data object BackPatch : WireSize
}

object FramedEncoder {
    /** Writes the header, the body's byte count through [lengthCodec], then the body; returns it ready to read. */
    fun encode(
        factory: BufferFactory,
        lengthCodec: Codec<UInt>,
        context: EncodeContext,
        headerSize: Int,
        writeHeader: (PlatformBuffer) -> Unit,
        writeBody: (WriteBuffer) -> Unit,
    ): ReadBuffer {
        val body = factory.allocate(256)
        writeBody(body)
        val frame = factory.allocate(headerSize + 4 + body.position())
        writeHeader(frame)
        lengthCodec.encode(frame, body.position().toUInt(), context)
        body.copyWrittenTo(frame)
        frame.setLimit(frame.position())
        frame.position(0)
        return frame
    }
}

object LengthPrefixedListEncoder {
    /** Writes the items' byte count through [lengthCodec], then the items. */
    fun <T> encode(
        buffer: WriteBuffer,
        factory: BufferFactory,
        lengthCodec: Codec<UInt>,
        items: List<T>,
        itemCodec: Codec<T>,
        context: EncodeContext,
    ) {
        val itemBytes = factory.allocate(64)
        for (item in items) itemCodec.encode(itemBytes, item, context)
        lengthCodec.encode(buffer, itemBytes.position().toUInt(), context)
        itemBytes.copyWrittenTo(buffer)
    }
}

/** Bytes compared by content. */
class OwnedBytesHandle(val bytes: ByteArray) {
    override fun equals(other: Any?) = other is OwnedBytesHandle && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
}

/** Every byte up to the buffer's limit, and back. */
object OwnedBytesHandleCodec {
    fun decode(buffer: ReadBuffer, context: DecodeContext) =
        OwnedBytesHandle(ByteArray(buffer.remaining()) { buffer.readByte() })

    fun encode(buffer: WriteBuffer, value: OwnedBytesHandle, context: EncodeContext) =
        value.bytes.forEach(buffer::writeByte)
}

package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor

/**
 * The two-byte big-endian byte count in front of an MQTT string or binary field, for the codecs
 * that share it instead of spelling it out.
 */
internal object ShortLengthPrefix {
    fun read(buffer: ReadBuffer): Int = (buffer.readUByte().toInt() shl 8) or buffer.readUByte().toInt()

    /** Reserves the prefix, lets [writeValue] write the field, then patches in the bytes it wrote. */
    fun write(buffer: WriteBuffer, fieldPath: String, writeValue: () -> Unit) {
        val prefixPosition = buffer.position()
        buffer.position(prefixPosition + 2)
        writeValue()
        val end = buffer.position()
        val byteCount = end - prefixPosition - 2
        if (byteCount > 0xFFFF) {
            throw EncodeException(fieldPath, "byte length $byteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535")
        }
        buffer.position(prefixPosition)
        buffer.writeUByte((byteCount shr 8).toUByte())
        buffer.writeUByte(byteCount.toUByte())
        buffer.position(end)
    }

    /** A property frame of this layout: the id byte, the prefix, then the bytes it counts. */
    fun peekPropertyFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult {
        if (stream.available() - baseOffset < 3) return PeekResult.NeedsMoreData
        val prefix = ((stream.peekByte(baseOffset + 1).toInt() and 0xFF) shl 8) or (stream.peekByte(baseOffset + 2).toInt() and 0xFF)
        val size = 3 + prefix
        return if (stream.available() - baseOffset >= size) PeekResult.Complete(size) else PeekResult.NeedsMoreData
    }
}

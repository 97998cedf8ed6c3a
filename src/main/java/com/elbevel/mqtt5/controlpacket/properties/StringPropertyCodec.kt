/*
 * Holds the shared logic for UTF-8 string properties. Each subclass supplies a field path for
 * error messages, a function that builds its property from an id and a string, and functions that
 * read the id and string back. Decode, encode and frame peeking all go through ShortLengthPrefix,
 * so the two-byte byte count is handled in one place.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.Charset
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.buffer.stream.StreamProcessor

/**
 * The layout of a UTF-8 string property, as ReasonStringCodec writes it: the id byte, a two-byte
 * big-endian byte count, then the UTF-8 bytes.
 */
abstract class StringPropertyCodec<T : MqttProperty>(
    private val fieldPath: String,
    private val create: (PropertyId, String) -> T,
    private val idOf: (T) -> PropertyId,
    private val valueOf: (T) -> String,
) : Codec<T> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): T {
        val id = PropertyId(buffer.readUByte())
        // The prefix is read before the string because Kotlin evaluates arguments left to right,
        // and the count is in bytes, not characters.
        return create(id, buffer.readString(ShortLengthPrefix.read(buffer), Charset.UTF8))
    }

    override fun encode(buffer: WriteBuffer, value: T, context: EncodeContext) {
        buffer.writeUByte(idOf(value).raw)
        ShortLengthPrefix.write(buffer, fieldPath) { buffer.writeString(valueOf(value), Charset.UTF8) }
    }

    /**
     * No size is computed in advance, because the prefix is patched once the UTF-8 bytes have been
     * written.
     */
    override fun wireSize(value: T, context: EncodeContext): WireSize = WireSize.BackPatch

    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult =
        ShortLengthPrefix.peekPropertyFrameSize(stream, baseOffset)
}

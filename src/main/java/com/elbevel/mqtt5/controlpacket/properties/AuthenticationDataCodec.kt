/*
 * Reads and writes the Authentication Data property as an id byte, a 2-byte big-endian length,
 * then the payload. Decoding reads the prefix and bounds the payload decode to it. Encoding
 * reserves the prefix, writes the payload, then seeks back to fill in the measured length and
 * returns to the end. peekFrameSize checks a stream for a full frame without consuming it, so a
 * caller can wait for more bytes before calling decode.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.OwnedBytesHandleCodec
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.buffer.stream.StreamProcessor

/**
 * Codec for [AuthenticationData]: the property id byte, a 2-byte big-endian
 * length prefix, then the payload handled by [OwnedBytesHandleCodec].
 *
 * The inner decode runs with the buffer limit set to exactly the prefixed
 * length, and the outer limit is restored in a `finally` on every path.
 * Without that limit the inner decoder would run past the prefix boundary
 * into the next field's bytes.
 */
object AuthenticationDataCodec : Codec<AuthenticationData> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): AuthenticationData {
        // The id byte is kept as read rather than compared to 22, so whatever id is on the wire
        // ends up in the result.
        val id = PropertyId(buffer.readUByte())
        val valuePrefixB0 = buffer.readUByte().toUInt()
        val valuePrefixB1 = buffer.readUByte().toUInt()
        // High byte first: bytes 0x01, 0x2C give (1 shl 8) or 44 = 300.
        val valuePrefix = (valuePrefixB0 shl 8) or valuePrefixB1
        if (valuePrefix > Int.MAX_VALUE.toUInt()) {
            throw DecodeException(
                fieldPath = "AuthenticationData.value",
                byteOffset = -1,
                expected = "length prefix <= \${Int.MAX_VALUE}",
                actual = valuePrefix.toString(),
            )
        }
        val length = valuePrefix.toInt()

        val outerLimit = buffer.limit()
        // The limit is an absolute index, hence position plus length; a zero length gives the
        // inner codec an empty window.
        buffer.setLimit(buffer.position() + length)
        val value =
            try {
                OwnedBytesHandleCodec.decode(buffer, context)
            } finally {
                buffer.setLimit(outerLimit)
            }
        return AuthenticationData(
            id = id,
            value = value,
        )
    }

    override fun encode(
        buffer: WriteBuffer,
        value: AuthenticationData,
        context: EncodeContext,
    ) {
        buffer.writeUByte(value.id.raw)
        // Reserve the 2-byte prefix and back-patch it once the payload size is known.
        val valueLengthPosition = buffer.position()
        buffer.position(valueLengthPosition + 2)
        val valueContentStart = buffer.position()
        // The payload is written without a size limit of its own; its size is only known
        // afterwards, by comparing positions.
        OwnedBytesHandleCodec.encode(buffer, value.value, context)
        val valueContentEnd = buffer.position()
        val valueContentByteLength = valueContentEnd - valueContentStart
        // The check runs after writing, so an oversized payload is already in the buffer when the
        // exception is thrown.
        if (valueContentByteLength > 0xFFFF) {
            throw EncodeException(
                fieldPath = "AuthenticationData.value",
                message =
                    "encoded payload byte length $valueContentByteLength " +
                        "exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
            )
        }
        buffer.position(valueLengthPosition)
        val valuePrefix = valueContentByteLength.toUInt()
        buffer.writeUByte(((valuePrefix shr 8) and 0xFFu).toUByte())
        buffer.writeUByte((valuePrefix and 0xFFu).toUByte())
        // Leaves the buffer positioned after the payload, ready for the next field.
        buffer.position(valueContentEnd)
    }

    /**
     * BackPatch signals that the size isn't computed up front, because encode fills in the prefix
     * after writing.
     */
    override fun wireSize(
        value: AuthenticationData,
        context: EncodeContext,
    ): WireSize = WireSize.BackPatch

    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult {
        var off = 0
        // off counts bytes from baseOffset; at this step only the id byte must be present.
        if (stream.available() - baseOffset < off + 1) return PeekResult.NeedsMoreData
        off += 1
        if (stream.available() - baseOffset < off + 2) return PeekResult.NeedsMoreData
        // peekByte leaves the stream unconsumed; masking with 0xFF turns the signed byte into
        // 0..255.
        val valuePrefixB0 = stream.peekByte(baseOffset + off).toInt() and 0xFF
        val valuePrefixB1 = stream.peekByte(baseOffset + off + 1).toInt() and 0xFF
        val valuePrefix = (valuePrefixB0 shl 8) or valuePrefixB1
        if (valuePrefix.toUInt() > (Int.MAX_VALUE - off - 2).toUInt()) {
            throw DecodeException(
                fieldPath = "AuthenticationData.value",
                byteOffset = baseOffset + off,
                expected = "__offset + 2 + length prefix <= \${Int.MAX_VALUE}",
                actual = (off + 2 + valuePrefix).toString(),
            )
        }
        off += 2 + valuePrefix
        // With prefix 300 the frame is 1 + 2 + 300 = 303 bytes, reported as Complete(303) once
        // that many are available past baseOffset.
        return if (stream.available() - baseOffset >= off) PeekResult.Complete(off) else PeekResult.NeedsMoreData
    }
}

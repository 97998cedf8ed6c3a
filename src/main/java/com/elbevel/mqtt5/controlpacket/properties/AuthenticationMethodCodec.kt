/*
 * Uses the same framing as the Authentication Data codec, but the payload is a UTF-8 string read
 * and written directly on the buffer. decode reads the id, the big-endian 2-byte length and that
 * many bytes as text. encode back-patches the prefix with the encoded byte count. peekFrameSize
 * sizes a frame on a stream without reading it.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.Charset
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.buffer.stream.StreamProcessor

object AuthenticationMethodCodec : Codec<AuthenticationMethod> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): AuthenticationMethod {
        // As in the data codec, the id byte is not compared against 21.
        val id = PropertyId(buffer.readUByte())
        val valuePrefixB0 = buffer.readUByte().toUInt()
        val valuePrefixB1 = buffer.readUByte().toUInt()
        val valuePrefix = (valuePrefixB0 shl 8) or valuePrefixB1
        if (valuePrefix > Int.MAX_VALUE.toUInt()) {
            throw DecodeException(
                fieldPath = "AuthenticationMethod.value",
                byteOffset = -1,
                expected = "length prefix <= \${Int.MAX_VALUE}",
                actual = valuePrefix.toString(),
            )
        }
        val length = valuePrefix.toInt()
        // The length counts bytes, not characters, so a prefix of 3 may hold a single three-byte
        // UTF-8 character.
        val value = buffer.readString(length, Charset.UTF8)
        return AuthenticationMethod(
            id = id,
            value = value,
        )
    }

    override fun encode(
        buffer: WriteBuffer,
        value: AuthenticationMethod,
        context: EncodeContext,
    ) {
        buffer.writeUByte(value.id.raw)
        // Reserve the 2-byte prefix and back-patch it once the UTF-8 size is known.
        val valueLengthPosition = buffer.position()
        // Skips the two prefix bytes so the string can be written first and measured afterwards.
        buffer.position(valueLengthPosition + 2)
        val valueContentStart = buffer.position()
        buffer.writeString(value.value, Charset.UTF8)
        val valueContentEnd = buffer.position()
        // The length is measured in encoded bytes: "é" counts as two UTF-8 bytes although it is
        // one character.
        val valueContentByteLength = valueContentEnd - valueContentStart
        if (valueContentByteLength > 0xFFFF) {
            throw EncodeException(
                fieldPath = "AuthenticationMethod.value",
                message =
                    "UTF-8 byte length $valueContentByteLength exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
            )
        }
        // Seeks back to the reserved slot. Writing the two bytes advances the position to
        // valueContentStart again, so the final seek jumps past the string.
        buffer.position(valueLengthPosition)
        val valuePrefix = valueContentByteLength.toUInt()
        buffer.writeUByte(((valuePrefix shr 8) and 0xFFu).toUByte())
        buffer.writeUByte((valuePrefix and 0xFFu).toUByte())
        buffer.position(valueContentEnd)
    }

    override fun wireSize(
        value: AuthenticationMethod,
        context: EncodeContext,
    ): WireSize = WireSize.BackPatch

    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult {
        var off = 0
        if (stream.available() - baseOffset < off + 1) return PeekResult.NeedsMoreData
        off += 1
        if (stream.available() - baseOffset < off + 2) return PeekResult.NeedsMoreData
        val valuePrefixB0 = stream.peekByte(baseOffset + off).toInt() and 0xFF
        val valuePrefixB1 = stream.peekByte(baseOffset + off + 1).toInt() and 0xFF
        val valuePrefix = (valuePrefixB0 shl 8) or valuePrefixB1
        // The bound is Int.MAX_VALUE minus the 3 header bytes, so off + 2 + prefix always fits in
        // an Int.
        if (valuePrefix.toUInt() > (Int.MAX_VALUE - off - 2).toUInt()) {
            throw DecodeException(
                fieldPath = "AuthenticationMethod.value",
                byteOffset = baseOffset + off,
                expected = "__offset + 2 + length prefix <= \${Int.MAX_VALUE}",
                actual = (off + 2 + valuePrefix).toString(),
            )
        }
        off += 2 + valuePrefix
        // An empty string is a 3-byte frame: prefix 0 gives Complete(3).
        return if (stream.available() - baseOffset >= off) PeekResult.Complete(off) else PeekResult.NeedsMoreData
    }
}

/*
 * Turns a user property into bytes and back, and measures a whole frame in a stream before
 * decoding. Decode reads each big-endian length prefix byte by byte, then that many UTF-8 bytes;
 * encode skips the prefix slot, writes the string, then seeks back to fill it. peekFrameSize walks
 * the same layout with peeks only, so a caller can wait for more data before decode consumes
 * anything.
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

/**
 * Writes the property id byte followed by `key` and `value`, each as
 * UTF-8 behind a two-byte big-endian length prefix. The prefix is
 * reserved first and back-filled once the string's byte length is known.
 */
public object UserPropertyCodec : Codec<UserProperty> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): UserProperty {
        // The id byte is kept as read and not compared with 0x26, so the decoded property carries
        // whatever id the frame had.
        val id = PropertyId(buffer.readUByte())
        val keyPrefixB0 = buffer.readUByte().toUInt()
        val keyPrefixB1 = buffer.readUByte().toUInt()
        // Big-endian: prefix bytes 0x01 0x02 give (1 shl 8) or 2 = 258 key bytes, and two bytes
        // cap any length at 65535.
        val keyPrefix = (keyPrefixB0 shl 8) or keyPrefixB1
        if (keyPrefix > Int.MAX_VALUE.toUInt()) {
            throw DecodeException(
                "UserProperty.key",
                -1,
                "length prefix <= \${Int.MAX_VALUE}",
                keyPrefix.toString(),
            )
        }
        val keyLength = keyPrefix.toInt()
        val key = buffer.readString(keyLength, Charset.UTF8)
        val valuePrefixB0 = buffer.readUByte().toUInt()
        val valuePrefixB1 = buffer.readUByte().toUInt()
        val valuePrefix = (valuePrefixB0 shl 8) or valuePrefixB1
        if (valuePrefix > Int.MAX_VALUE.toUInt()) {
            throw DecodeException(
                "UserProperty.value",
                -1,
                "length prefix <= \${Int.MAX_VALUE}",
                valuePrefix.toString(),
            )
        }
        val valueLength = valuePrefix.toInt()
        val propertyValue = buffer.readString(valueLength, Charset.UTF8)
        return UserProperty(id, key, propertyValue)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: UserProperty,
        context: EncodeContext,
    ) {
        buffer.writeUByte(value.id.raw)

        // Reserves the two prefix bytes and skips past them, because the key's UTF-8 byte count is
        // only known after writing it, and it differs from the character count for non-ASCII text.
        val keySizePosition = buffer.position()
        buffer.position(keySizePosition + 2)
        val keyBodyStart = buffer.position()
        buffer.writeString(value.key, Charset.UTF8)
        val keyEndPosition = buffer.position()
        // Example: id at 0, prefix slot at 1 and 2, body from 3; the key "é" takes two UTF-8 bytes
        // and ends at 5, so the count is 2.
        val keyByteCount = keyEndPosition - keyBodyStart
        if (keyByteCount > 65535) {
            throw EncodeException(
                "UserProperty.key",
                "UTF-8 byte length $keyByteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
            )
        }
        // Writes the count high byte first, so 2 becomes 0x00 0x02, then returns to the key's end;
        // without that last seek the value would overwrite the key.
        buffer.position(keySizePosition)
        val keyPrefix = keyByteCount.toUInt()
        buffer.writeUByte(((keyPrefix shr 8) and 0xFFu).toUByte())
        buffer.writeUByte((keyPrefix and 0xFFu).toUByte())
        buffer.position(keyEndPosition)

        // Repeats the reserve, write, measure and back-patch steps for the value, starting right
        // after the key body.
        val valueSizePosition = buffer.position()
        buffer.position(valueSizePosition + 2)
        val valueBodyStart = buffer.position()
        buffer.writeString(value.value, Charset.UTF8)
        val valueEndPosition = buffer.position()
        val valueByteCount = valueEndPosition - valueBodyStart
        if (valueByteCount > 65535) {
            throw EncodeException(
                "UserProperty.value",
                "UTF-8 byte length $valueByteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
            )
        }
        buffer.position(valueSizePosition)
        val valuePrefix = valueByteCount.toUInt()
        buffer.writeUByte(((valuePrefix shr 8) and 0xFFu).toUByte())
        buffer.writeUByte((valuePrefix and 0xFFu).toUByte())
        buffer.position(valueEndPosition)
    }

    /**
     * No fixed count is possible, since the size depends on both strings' UTF-8 byte lengths,
     * which encode learns only while writing.
     */
    override fun wireSize(
        value: UserProperty,
        context: EncodeContext,
    ): WireSize = WireSize.BackPatch

    /**
     * offset counts bytes past baseOffset; each step compares it with stream.available() -
     * baseOffset before peeking, so no peek goes beyond the available bytes.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult {
        var offset = 0
        // id byte
        if (stream.available() - baseOffset < offset + 1) {
            return PeekResult.NeedsMoreData
        }
        offset++
        // key length prefix and body
        if (stream.available() - baseOffset < offset + 2) {
            return PeekResult.NeedsMoreData
        }
        // Masking with 0xff undoes sign extension, so a peeked 0x80 counts as 128 rather than
        // -128.
        val keyPrefixB0 = stream.peekByte(baseOffset + offset).toInt() and 0xff
        val keyPrefixB1 = stream.peekByte(baseOffset + offset + 1).toInt() and 0xff
        val keyPrefix = ((keyPrefixB0 shl 8) or keyPrefixB1).toUInt()
        if (keyPrefix > (Int.MAX_VALUE - offset - 2).toUInt()) {
            throw DecodeException(
                "UserProperty.key",
                baseOffset + offset,
                "__offset + 2 + length prefix <= \${Int.MAX_VALUE}",
                (offset + 2 + keyPrefix.toInt()).toString(),
            )
        }
        // Skips the key body without checking that its bytes have arrived; the value prefix check
        // below covers them.
        offset += 2 + keyPrefix.toInt()
        // value length prefix and body
        if (stream.available() - baseOffset < offset + 2) {
            return PeekResult.NeedsMoreData
        }
        val valuePrefixB0 = stream.peekByte(baseOffset + offset).toInt() and 0xff
        val valuePrefixB1 = stream.peekByte(baseOffset + offset + 1).toInt() and 0xff
        val valuePrefix = ((valuePrefixB0 shl 8) or valuePrefixB1).toUInt()
        if (valuePrefix > (Int.MAX_VALUE - offset - 2).toUInt()) {
            throw DecodeException(
                "UserProperty.value",
                baseOffset + offset,
                "__offset + 2 + length prefix <= \${Int.MAX_VALUE}",
                (offset + 2 + valuePrefix.toInt()).toString(),
            )
        }
        offset += 2 + valuePrefix.toInt()
        // Example: key "ab" and value "c" give 1 + 2 + 2 + 2 + 1 = 8, so Complete(8) once 8 bytes
        // past baseOffset are available.
        return if (stream.available() - baseOffset >= offset) {
            PeekResult.Complete(offset)
        } else {
            PeekResult.NeedsMoreData
        }
    }
}

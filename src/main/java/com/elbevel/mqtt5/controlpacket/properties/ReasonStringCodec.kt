/*
 * Converts a ReasonString property to and from its wire form: one identifier byte, a two-byte
 * big-endian length, then that many UTF-8 bytes. decode and encode walk this layout in the same
 * order. peekFrameSize reads only the identifier and length bytes from a stream to learn the whole
 * frame size before decoding. wireSize reports a back-patched size, since the length is only known
 * once the string has been encoded.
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

public object ReasonStringCodec : Codec<ReasonString> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ReasonString {
        // The identifier byte is kept as read, so the decoded property carries whatever id was on
        // the wire.
        val id =
            PropertyId(buffer.readUByte())
        // 2-byte big-endian length prefix, read byte by byte
        val valuePrefixB0: UInt = buffer.readUByte().toUInt()
        val valuePrefixB1: UInt = buffer.readUByte().toUInt()
        // High byte first: bytes 0x01 0x02 give a length of 258.
        val valuePrefix: UInt = (valuePrefixB0 shl 8) or valuePrefixB1
        if (valuePrefix > Int.MAX_VALUE.toUInt()) {
            throw DecodeException(
                "ReasonString.value",
                -1,
                "length prefix <= \${Int.MAX_VALUE}",
                valuePrefix.toString(),
            )
        }
        val valueLength: Int = valuePrefix.toInt()
        val value: String =
            buffer.readString(valueLength, Charset.UTF8)
        return ReasonString(id, value)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: ReasonString,
        context: EncodeContext,
    ) {
        buffer.writeUByte(value.id.raw)
        // Two bytes are reserved here and filled in afterwards, because the UTF-8 byte count is
        // only known once the string is written.
        val valueSizePos = buffer.position()
        buffer.position(valueSizePos + 2)
        val valueStart = buffer.position()
        buffer.writeString(value.value, Charset.UTF8)
        val valueEnd = buffer.position()
        // This counts encoded bytes, not characters: "héllo" writes 6 bytes.
        val valueByteLen = valueEnd - valueStart
        if (valueByteLen > 65535) {
            throw EncodeException(
                "ReasonString.value",
                "UTF-8 byte length $valueByteLen exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
            )
        }
        // Seeks back to the reserved slot, writes the length high byte first, then returns to the
        // string's end so later writes follow it.
        buffer.position(valueSizePos)
        buffer.writeUByte(((valueByteLen ushr 8) and 0xFF).toUByte())
        buffer.writeUByte((valueByteLen and 0xFF).toUByte())
        buffer.position(valueEnd)
    }

    override fun wireSize(
        value: ReasonString,
        context: EncodeContext,
    ): WireSize = WireSize.BackPatch

    public fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult {
        var offset = 0
        if (stream.available() - baseOffset < offset + 1) return PeekResult.NeedsMoreData
        offset += 1
        if (stream.available() - baseOffset < offset + 2) return PeekResult.NeedsMoreData
        val valuePrefix: Int =
            ((stream.peekByte(baseOffset + offset).toInt() and 0xFF) shl 8) or
                (stream.peekByte(baseOffset + offset + 1).toInt() and 0xFF)
        if (valuePrefix > Int.MAX_VALUE - offset - 2) {
            throw DecodeException(
                "ReasonString.value",
                baseOffset + offset,
                "__offset + 2 + length prefix <= \${Int.MAX_VALUE}",
                (offset + 2 + valuePrefix).toString(),
            )
        }
        // Example: prefix bytes 0x00 0x05 give a frame of 1 + 2 + 5 = 8 bytes, complete only once
        // 8 bytes are available past baseOffset.
        offset += 2 + valuePrefix
        if (stream.available() - baseOffset < offset) return PeekResult.NeedsMoreData
        return PeekResult.Complete(offset)
    }
}

/*
 * Reads and writes ServerReference as an identifier byte, a two-byte big-endian length, and that
 * many UTF-8 bytes. Encode cannot know the UTF-8 byte count in advance, so it reserves the prefix,
 * writes the string, then goes back and fills the prefix in. peekFrameSize applies the same layout
 * to a stream without consuming anything, so a caller can wait until a whole frame has arrived
 * before decoding.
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

object ServerReferenceCodec : Codec<ServerReference> {

    override fun decode(buffer: ReadBuffer, context: DecodeContext): ServerReference {
        val id = PropertyId(buffer.readUByte())
        // The high byte comes first; for example, the bytes 0x01 0x02 give a length of 258.
        val valuePrefixB0: Int = buffer.readUByte().toInt() and 0xFF
        val valuePrefixB1: Int = buffer.readUByte().toInt() and 0xFF
        val valuePrefix: Int = (valuePrefixB0 shl 8) or valuePrefixB1
        if (valuePrefix.toUInt() > Int.MAX_VALUE.toUInt()) {
            throw DecodeException("ServerReference.value", -1, "length prefix <= \${Int.MAX_VALUE}", valuePrefix.toUInt().toString())
        }
        // The prefix counts bytes, not characters, so a multi-byte UTF-8 character uses several
        // units of it.
        val value = buffer.readString(valuePrefix, Charset.UTF8)
        return ServerReference(id, value)
    }

    override fun encode(buffer: WriteBuffer, value: ServerReference, context: EncodeContext) {
        buffer.writeUByte(value.id.raw)
        // Remembers where the prefix goes and skips its 2 bytes, so the string is written directly
        // after it.
        val valueSizePosition = buffer.position()
        buffer.position(valueSizePosition + 2)
        val valueBodyStart = buffer.position()
        buffer.writeString(value.value, Charset.UTF8)
        val valueEndPosition = buffer.position()
        val valueByteCount = valueEndPosition - valueBodyStart
        // Two bytes can hold at most 65535, so a longer encoding cannot be described by the
        // prefix.
        if (valueByteCount > 65535) {
            throw EncodeException(
                "ServerReference.value",
                "UTF-8 byte length $valueByteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
            )
        }
        // Goes back to fill in the reserved bytes, then returns to the end so later writes follow
        // the string. For example, "abc" gives 0x00 0x03 and a 6-byte frame.
        buffer.position(valueSizePosition)
        buffer.writeUByte(((valueByteCount ushr 8) and 0xFF).toUByte())
        buffer.writeUByte((valueByteCount and 0xFF).toUByte())
        buffer.position(valueEndPosition)
    }

    /**
     * BackPatch is used because the size is only known after the string has been written.
     */
    override fun wireSize(value: ServerReference, context: EncodeContext): WireSize = WireSize.BackPatch

    /**
     * offset counts bytes from baseOffset: 1 for the identifier, then 2 for the prefix, which is
     * read with peekByte so the stream is left unchanged.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult {
        var offset = 0
        if (stream.available() - baseOffset < offset + 1) return PeekResult.NeedsMoreData
        offset += 1
        if (stream.available() - baseOffset < offset + 2) return PeekResult.NeedsMoreData
        val valuePrefixB0: Int = stream.peekByte(baseOffset + offset).toInt() and 0xFF
        val valuePrefixB1: Int = stream.peekByte(baseOffset + offset + 1).toInt() and 0xFF
        val valuePrefix: Int = (valuePrefixB0 shl 8) or valuePrefixB1
        if (valuePrefix.toUInt() > (Int.MAX_VALUE - offset - 2).toUInt()) {
            throw DecodeException("ServerReference.value", baseOffset + offset, "__offset + 2 + length prefix <= \${Int.MAX_VALUE}", (offset + 2 + valuePrefix).toString())
        }
        // The frame ends after the prefix plus its stated length; a length of 5 gives a 8-byte
        // frame.
        offset += 2 + valuePrefix
        return if (stream.available() - baseOffset >= offset) PeekResult.Complete(offset) else PeekResult.NeedsMoreData
    }
}

/*
 * Encodes and decodes Correlation Data as an id byte, a 2-byte length and the raw bytes. decode
 * narrows the buffer limit to the prefixed length so OwnedBytesHandleCodec stops at the end of the
 * value. encode lets ShortLengthPrefix place the prefix around the bytes. wireSize reports
 * BackPatch instead of an exact count.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.OwnedBytesHandleCodec
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.buffer.stream.StreamProcessor

/** The property id byte, a 2-byte big-endian length prefix, then the bytes, as AuthenticationDataCodec. */
object CorrelationDataCodec : Codec<CorrelationData> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): CorrelationData {
        val id = PropertyId(buffer.readUByte())
        val length = ShortLengthPrefix.read(buffer)
        // The bytes codec reads up to the limit, so the limit is moved to the prefixed end.
        val outerLimit = buffer.limit()
        // For example, length 4 read with the position at 3 gives limit 7.
        buffer.setLimit(buffer.position() + length)
        val value =
            try {
                OwnedBytesHandleCodec.decode(buffer, context)
            } finally {
                // The limit is restored even when the bytes decode throws, so the caller's bound
                // survives.
                buffer.setLimit(outerLimit)
            }
        return CorrelationData(id, value)
    }

    override fun encode(buffer: WriteBuffer, value: CorrelationData, context: EncodeContext) {
        buffer.writeUByte(value.id.raw)
        ShortLengthPrefix.write(buffer, "CorrelationData.value") { OwnedBytesHandleCodec.encode(buffer, value.value, context) }
    }

    override fun wireSize(value: CorrelationData, context: EncodeContext): WireSize = WireSize.BackPatch

    /**
     * Sizing is left to ShortLengthPrefix, because the frame length depends on the prefix.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult =
        ShortLengthPrefix.peekPropertyFrameSize(stream, baseOffset)
}

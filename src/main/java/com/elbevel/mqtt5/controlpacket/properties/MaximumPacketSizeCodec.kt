/*
 * Codes Maximum Packet Size as a fixed 5-byte property: the id byte, then a 4-byte UInt. decode
 * and encode use the same order, and both wireSize and peekFrameSize report 5 without reading any
 * prefix.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.buffer.stream.StreamProcessor

object MaximumPacketSizeCodec : Codec<MaximumPacketSize> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): MaximumPacketSize {
        val id = PropertyId(buffer.readUByte())
        // No range check is made, so 0 decodes as is.
        val max = buffer.readUInt()
        return MaximumPacketSize(id, max)
    }

    override fun encode(buffer: WriteBuffer, value: MaximumPacketSize, context: EncodeContext) {
        buffer.writeUByte(value.id.raw)
        buffer.writeUInt(value.max)
    }

    // One byte for the property id plus four bytes for the size.
    override fun wireSize(value: MaximumPacketSize, context: EncodeContext): WireSize = WireSize.Exact(5)

    /**
     * For example, with 7 bytes available and baseOffset 3, only 4 remain, so the result is
     * NeedsMoreData.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult =
        if (stream.available() - baseOffset >= 5) PeekResult.Complete(5) else PeekResult.NeedsMoreData
}

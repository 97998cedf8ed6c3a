/*
 * Reads and writes a two-byte property: an unsigned id byte followed by a flag byte. Decode and
 * encode use the same byte order, and wireSize and peekFrameSize both report the same fixed length
 * of 2.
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

object MaximumQosCodec : Codec<MaximumQos> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): MaximumQos {
        val id = PropertyId(buffer.readUByte())
        // Any nonzero byte decodes as true, but encode writes only 1 or 0, so a flag byte read as
        // 5 is written back as 1.
        val qos1Allowed = (buffer.readByte().toInt() != 0)
        return MaximumQos(id, qos1Allowed)
    }

    override fun encode(buffer: WriteBuffer, value: MaximumQos, context: EncodeContext) {
        buffer.writeUByte(value.id.raw)
        buffer.writeByte(if (value.qos1Allowed) 1 else 0)
    }

    // One byte for the property id plus one byte for the flag.
    override fun wireSize(value: MaximumQos, context: EncodeContext): WireSize {
        return WireSize.Exact(2)
    }

    /**
     * The stream counts as holding a full frame once at least 2 bytes lie past baseOffset.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult {
        val available = stream.available() - baseOffset
        return if (available >= 2) PeekResult.Complete(2) else PeekResult.NeedsMoreData
    }
}

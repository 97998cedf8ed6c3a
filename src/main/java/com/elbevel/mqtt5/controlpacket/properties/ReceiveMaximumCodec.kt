/*
 * Encodes and decodes the ReceiveMaximum property as one identifier byte followed by a two-byte
 * unsigned value, so every frame is exactly three bytes long. decode and encode handle the fields
 * in the same order, and peekFrameSize only checks that three bytes are present past baseOffset.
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

public object ReceiveMaximumCodec : Codec<ReceiveMaximum> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ReceiveMaximum {
        // The identifier is taken as read, not compared with 33.
        val id =
            PropertyId(buffer.readUByte())
        val max: UShort = buffer.readUShort()
        return ReceiveMaximum(id, max)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: ReceiveMaximum,
        context: EncodeContext,
    ) {
        buffer.writeUByte(value.id.raw)
        buffer.writeUShort(value.max)
    }

    override fun wireSize(
        value: ReceiveMaximum,
        context: EncodeContext,
    ): WireSize = WireSize.Exact(3)

    public fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult {
        // No byte is inspected; the fixed size is returned once enough data has arrived.
        if (stream.available() - baseOffset < 3) return PeekResult.NeedsMoreData
        return PeekResult.Complete(3)
    }
}

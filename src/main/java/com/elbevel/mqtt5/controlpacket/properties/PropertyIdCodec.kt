/*
 * Encodes and decodes a PropertyId as one raw byte with no validation, so any value from 0 to 255
 * round-trips unchanged. wireSize and peekFrameSize both report that fixed one-byte width.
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

object PropertyIdCodec : Codec<PropertyId> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): PropertyId {
        val raw = buffer.readUByte()
        return PropertyId(raw)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: PropertyId,
        context: EncodeContext,
    ) {
        buffer.writeUByte(value.raw)
    }

    override fun wireSize(
        value: PropertyId,
        context: EncodeContext,
    ): WireSize = WireSize.Exact(1)

    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult {
        val available = stream.available() - baseOffset
        // At least one byte must remain past baseOffset; if baseOffset exceeds what is available,
        // the negative remainder also yields NeedsMoreData.
        return if (available >= 1) PeekResult.Complete(1) else PeekResult.NeedsMoreData
    }
}

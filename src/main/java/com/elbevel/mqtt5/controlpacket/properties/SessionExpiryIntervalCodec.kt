/*
 * Encodes SessionExpiryInterval as a fixed five-byte frame: one identifier byte, then the UInt
 * seconds. Decode reads the fields in the same order that encode writes them. The identifier byte
 * is kept exactly as it appears on the wire.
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

object SessionExpiryIntervalCodec : Codec<SessionExpiryInterval> {

    override fun decode(buffer: ReadBuffer, context: DecodeContext): SessionExpiryInterval {
        val id = PropertyId(buffer.readUByte())
        val seconds = buffer.readUInt()
        return SessionExpiryInterval(id, seconds)
    }

    override fun encode(buffer: WriteBuffer, value: SessionExpiryInterval, context: EncodeContext) {
        buffer.writeUByte(value.id.raw)
        buffer.writeUInt(value.seconds)
    }

    /**
     * The size is always 5 bytes: 1 for the identifier plus 4 for the UInt.
     */
    override fun wireSize(value: SessionExpiryInterval, context: EncodeContext): WireSize = WireSize.Exact(5)

    /**
     * Checks only whether 5 bytes are available past baseOffset and inspects none of them.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult =
        if (stream.available() - baseOffset >= 5) PeekResult.Complete(5) else PeekResult.NeedsMoreData
}

/*
 * Converts the property to and from five bytes: an unsigned id byte, then a four-byte unsigned
 * interval, read in the same order they are written. The id is kept exactly as read, so decode
 * passes on whatever id byte comes before the interval.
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

object MessageExpiryIntervalCodec : Codec<MessageExpiryInterval> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): MessageExpiryInterval {
        val id = PropertyId(buffer.readUByte())
        val seconds = buffer.readUInt()
        return MessageExpiryInterval(id, seconds)
    }

    override fun encode(buffer: WriteBuffer, value: MessageExpiryInterval, context: EncodeContext) {
        buffer.writeUByte(value.id.raw)
        buffer.writeUInt(value.seconds)
    }

    // One byte for the property id plus four bytes for the interval.
    override fun wireSize(value: MessageExpiryInterval, context: EncodeContext): WireSize {
        return WireSize.Exact(5)
    }

    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult {
        val available = stream.available() - baseOffset
        // With 7 bytes in the stream and baseOffset 3, available is 4, one short of the frame, so
        // the result is NeedsMoreData until more bytes arrive.
        return if (available >= 5) PeekResult.Complete(5) else PeekResult.NeedsMoreData
    }
}

/*
 * Codes the Subscription Identifier Available property as a property id byte followed by a single
 * flag byte. The same fixed two-byte size is used for the encode size and for deciding whether a
 * whole property has arrived on a stream.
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

object SubscriptionIdentifierAvailableCodec : Codec<SubscriptionIdentifierAvailable> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): SubscriptionIdentifierAvailable {
        val id = PropertyId(buffer.readUByte())
        // Encoding always writes 1 for true, so a flag byte such as 0x02 decodes as true but
        // re-encodes as 01.
        val supported = buffer.readByte() != 0.toByte()
        return SubscriptionIdentifierAvailable(id, supported)
    }

    override fun encode(buffer: WriteBuffer, value: SubscriptionIdentifierAvailable, context: EncodeContext) {
        buffer.writeUByte(value.id.raw)
        buffer.writeByte(if (value.supported) 1 else 0)
    }

    // One byte for the property id plus one byte for the flag, any non-zero value decoding as true.
    override fun wireSize(value: SubscriptionIdentifierAvailable, context: EncodeContext): WireSize = WireSize.Exact(2)

    /**
     * Needs two bytes after baseOffset; nothing inside the frame is examined.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult =
        if (stream.available() - baseOffset >= 2) PeekResult.Complete(2) else PeekResult.NeedsMoreData
}

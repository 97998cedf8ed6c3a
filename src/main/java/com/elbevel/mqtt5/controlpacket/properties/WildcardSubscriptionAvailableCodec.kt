/*
 * Reads and writes the wildcard subscription available property as a fixed two-byte frame: the id
 * byte, then one flag byte. Because the length never changes, wireSize and peekFrameSize answer
 * without reading any bytes.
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

/**
 * Fixed two-byte layout: the property id byte followed by a single
 * boolean byte (written as `0` / `1`, any non-zero value decodes as true).
 */
public object WildcardSubscriptionAvailableCodec : Codec<WildcardSubscriptionAvailable> {
    /**
     * The id byte is kept as read, so a frame with a different id still decodes into this type.
     */
    override fun decode(buffer: ReadBuffer, context: DecodeContext) =
        WildcardSubscriptionAvailable(
            id = PropertyId(buffer.readUByte()),
            supported = buffer.readByte() != 0.toByte(),
        )

    override fun encode(
        buffer: WriteBuffer,
        value: WildcardSubscriptionAvailable,
        context: EncodeContext,
    ) {
        buffer.writeUByte(value.id.raw)
        buffer.writeByte(if (value.supported) 1.toByte() else 0.toByte())
    }

    override fun wireSize(
        value: WildcardSubscriptionAvailable,
        context: EncodeContext,
    ): WireSize = WireSize.Exact(2)

    /**
     * With baseOffset 5, seven available bytes leave 2 and give Complete(2), while six leave 1 and
     * give NeedsMoreData.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult =
        if (stream.available() - baseOffset >= 2) {
            PeekResult.Complete(2)
        } else {
            PeekResult.NeedsMoreData
        }
}

/*
 * Reads and writes the topic alias maximum property as a fixed three-byte frame, the id byte and
 * then the unsigned 16-bit maximum, in the same order on decode and encode, so the size and peek
 * checks never look at the value.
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
 * Fixed three-byte layout: the property id byte followed by the
 * two-byte maximum.
 */
public object TopicAliasMaximumCodec : Codec<TopicAliasMaximum> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext) =
        TopicAliasMaximum(PropertyId(buffer.readUByte()), buffer.readUShort())

    override fun encode(
        buffer: WriteBuffer,
        value: TopicAliasMaximum,
        context: EncodeContext,
    ) {
        buffer.writeUByte(value.id.raw)
        buffer.writeUShort(value.max)
    }

    override fun wireSize(
        value: TopicAliasMaximum,
        context: EncodeContext,
    ): WireSize = WireSize.Exact(3)

    /**
     * No byte is peeked: with baseOffset 4 and 7 bytes available, 7 - 4 = 3 gives Complete(3),
     * while 6 available gives NeedsMoreData.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult =
        if (stream.available() - baseOffset >= 3) {
            PeekResult.Complete(3)
        } else {
            PeekResult.NeedsMoreData
        }
}

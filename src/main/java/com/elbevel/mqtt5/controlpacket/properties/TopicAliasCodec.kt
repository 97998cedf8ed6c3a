/*
 * Codes the topic alias property as an id byte followed by the alias as an unsigned 16-bit value.
 * The same fixed three-byte size is reported for encoding and is used by stream peeking to decide
 * when a whole property has arrived.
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

object TopicAliasCodec : Codec<TopicAlias> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): TopicAlias {
        val id = PropertyId(buffer.readUByte())
        // The test table expects alias 3 as 23 00 03, so the two bytes go high byte first.
        val alias = buffer.readUShort()
        return TopicAlias(id, alias)
    }

    override fun encode(buffer: WriteBuffer, value: TopicAlias, context: EncodeContext) {
        buffer.writeUByte(value.id.raw)
        buffer.writeUShort(value.alias)
    }

    // One byte for the property id plus two bytes for the alias.
    override fun wireSize(value: TopicAlias, context: EncodeContext): WireSize = WireSize.Exact(3)

    /**
     * With only two bytes after baseOffset, the result is NeedsMoreData whatever those bytes hold.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult =
        if (stream.available() - baseOffset >= 3) PeekResult.Complete(3) else PeekResult.NeedsMoreData
}

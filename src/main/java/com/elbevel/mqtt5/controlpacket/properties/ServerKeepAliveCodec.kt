/*
 * Converts ServerKeepAlive to and from a fixed three-byte frame: one identifier byte followed by
 * the UShort seconds. Decode and encode handle the fields in the same order, so a round trip keeps
 * the identifier byte as read rather than forcing it back to 19.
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

object ServerKeepAliveCodec : Codec<ServerKeepAlive> {

    override fun decode(buffer: ReadBuffer, context: DecodeContext): ServerKeepAlive {
        val id = PropertyId(buffer.readUByte())
        val seconds = buffer.readUShort()
        return ServerKeepAlive(id, seconds)
    }

    override fun encode(buffer: WriteBuffer, value: ServerKeepAlive, context: EncodeContext) {
        buffer.writeUByte(value.id.raw)
        buffer.writeUShort(value.seconds)
    }

    /**
     * The size is always 3 bytes: 1 for the identifier plus 2 for the UShort.
     */
    override fun wireSize(value: ServerKeepAlive, context: EncodeContext): WireSize = WireSize.Exact(3)

    /**
     * Only counts bytes past baseOffset and never reads them; for example, 2 bytes available
     * reports NeedsMoreData.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult =
        if (stream.available() - baseOffset >= 3) PeekResult.Complete(3) else PeekResult.NeedsMoreData
}

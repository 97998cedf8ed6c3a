/*
 * Reads and writes the RequestProblemInformation property as an identifier byte and a flag byte,
 * giving a fixed two-byte frame. encode writes the flag as 1 or 0, decode treats any nonzero byte
 * as true, and peekFrameSize waits until two bytes are available past baseOffset.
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

public object RequestProblemInformationCodec : Codec<RequestProblemInformation> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): RequestProblemInformation {
        val id =
            PropertyId(buffer.readUByte())
        // A byte of 2 also decodes to true, and encoding that value again writes 1.
        val enabled: Boolean = buffer.readByte() != 0.toByte()
        return RequestProblemInformation(id, enabled)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: RequestProblemInformation,
        context: EncodeContext,
    ) {
        buffer.writeUByte(value.id.raw)
        buffer.writeByte((if (value.enabled) 1 else 0).toByte())
    }

    override fun wireSize(
        value: RequestProblemInformation,
        context: EncodeContext,
    ): WireSize = WireSize.Exact(2)

    public fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult {
        // The size is fixed, so this only reports whether the stream already holds the whole
        // frame.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        return PeekResult.Complete(2)
    }
}

/*
 * Reads and writes a PayloadFormatIndicator as two bytes: the property identifier, then a flag
 * byte. decode, encode, wireSize and peekFrameSize all use that fixed two-byte layout, so a caller
 * can confirm that a stream holds a complete frame before decoding it.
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

object PayloadFormatIndicatorCodec : Codec<PayloadFormatIndicator> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): PayloadFormatIndicator {
        // The identifier is taken from the wire as it is and is not checked against 1.
        val id = PropertyId(buffer.readUByte())
        // Any nonzero byte decodes as true, so a wire value of 0x02 reads as UTF-8 but re-encodes
        // as 0x01.
        val isUtf8 = buffer.readByte() != 0.toByte()
        return PayloadFormatIndicator(id, isUtf8)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: PayloadFormatIndicator,
        context: EncodeContext,
    ) {
        buffer.writeUByte(value.id.raw)
        buffer.writeByte(if (value.isUtf8) 0x01.toByte() else 0x00.toByte())
    }

    override fun wireSize(
        value: PayloadFormatIndicator,
        context: EncodeContext,
    ): WireSize = WireSize.Exact(2)

    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult {
        // Bytes before baseOffset count as already used: with 5 available and an offset of 4, one
        // byte remains and the result is NeedsMoreData.
        val available = stream.available() - baseOffset
        // Wire format: PropertyId(1 byte) + Byte(1 byte)
        return if (available >= 2) PeekResult.Complete(2) else PeekResult.NeedsMoreData
    }
}

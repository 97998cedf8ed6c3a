/*
 * Codes the subscription identifier property by handing the integer to MqttRemainingLengthCodec,
 * the variable byte integer used for packet remaining lengths. Its size is one id byte plus the
 * width that codec reports. Frame peeking decodes the integer from a peeked copy of the stream, so
 * the stream itself never advances.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec

/** The property id byte, then the identifier as a variable byte integer of 1 to 4 bytes. */
object SubscriptionIdentifierCodec : Codec<SubscriptionIdentifier> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): SubscriptionIdentifier {
        val id = PropertyId(buffer.readUByte())
        return SubscriptionIdentifier(id, MqttRemainingLengthCodec.decode(buffer, context))
    }

    override fun encode(buffer: WriteBuffer, value: SubscriptionIdentifier, context: EncodeContext) {
        buffer.writeUByte(value.id.raw)
        MqttRemainingLengthCodec.encode(buffer, value.value, context)
    }

    /**
     * For the value 200, the codec reports 2 bytes (C8 01), so the result is Exact(3).
     */
    override fun wireSize(value: SubscriptionIdentifier, context: EncodeContext): WireSize =
        WireSize.Exact(1 + MqttRemainingLengthCodec.wireSize(value.value, context).size)

    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult {
        // Requires the id byte and at least one integer byte before peeking further.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // Four bytes is the longest a variable byte integer may be; a null peek is treated as data
        // not yet arrived.
        val peek = stream.peekBuffer(baseOffset + 1, 4) ?: return PeekResult.NeedsMoreData
        // The finally block frees the peeked copy on every exit, including the NeedsMoreData
        // return and a rethrown error.
        try {
            val peekStart = peek.position()
            try {
                MqttRemainingLengthCodec.decode(peek, DecodeContext.empty)
            } catch (e: Throwable) {
                // An integer cut short by the end of the peeked bytes needs more data; matched by
                // class name as the packet codecs do. A malformed one propagates.
                return when (e::class.simpleName) {
                    "BufferUnderflowException",
                    "IndexOutOfBoundsException",
                    "ArrayIndexOutOfBoundsException" -> PeekResult.NeedsMoreData
                    else -> throw e
                }
            }
            // The integer's width is how far decode moved the peeked copy: for C8 01 that is 2,
            // which with the id byte gives Complete(3).
            return PeekResult.Complete(1 + peek.position() - peekStart)
        } finally {
            (peek as? PlatformBuffer)?.freeNativeMemory()
        }
    }
}

/*
 * Decodes, encodes and measures PINGREQ frames. decode reads the header and the length and rejects
 * any non-zero length. encode hands framing to FramedEncoder with an empty body. peekFrameSize
 * reads the length prefix without consuming the stream and reports the total frame size once every
 * byte is present. PINGRESP's codec reuses it.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec

/** Codec for [ControlPacketV5.PingReq]: the fixed header byte and a zero remaining length. */
object ControlPacketV5PingReqCodec {
    /**
     * Expects the buffer at the frame's first byte. The header's packet type is not checked.
     */
    fun decode(buffer: ReadBuffer, context: DecodeContext): ControlPacketV5.PingReq {
        val header = MqttFixedHeader(buffer.readUByte())
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // The packet has no body, so any other remaining length is malformed.
        if (framingLength != 0u) {
            // The reported position is just past the length prefix.
            throw DecodeException("PingReq.@FramedBy", buffer.position(), "body to consume 0 bytes", "$framingLength bytes")
        }
        return ControlPacketV5.PingReq(header)
    }

    /**
     * headerSize 1 is the single header byte, and the body block writes nothing.
     */
    fun encode(value: ControlPacketV5.PingReq, context: EncodeContext, factory: BufferFactory): ReadBuffer =
        FramedEncoder.encode(factory, MqttRemainingLengthCodec, context, 1, { it.writeUByte(value.header.raw) }) {}

    /**
     * baseOffset is where this frame starts in the stream, so bytes of earlier frames can still
     * sit there unconsumed.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // The peek window starts after the header. A null peek is treated as too few bytes.
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength: UInt
            try {
                // A window that ends mid-prefix throws on read and becomes NeedsMoreData. A
                // DecodeException for a fifth continuation byte is rethrown.
                framingLength = MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.empty)
            } catch (e: Throwable) {
                // Platform-portable underflow detection by exception class name.
                return when (e::class.simpleName) {
                    "BufferUnderflowException",
                    "IndexOutOfBoundsException",
                    "ArrayIndexOutOfBoundsException" -> PeekResult.NeedsMoreData
                    else -> throw e
                }
            }
            // For PINGREQ the prefix is 0x00, so the width is 1 and the total is 1 + 1 + 0 = 2.
            val total = 1 + framingPeek.position() - framingPeekStart + framingLength.toInt()
            return if (stream.available() - baseOffset >= total) PeekResult.Complete(total) else PeekResult.NeedsMoreData
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }
}

/*
 * Decodes, encodes and sizes MQTT 5 AUTH packets. Each packet is a fixed-header byte, a
 * remaining-length prefix, then an optional reason code and an optional length-prefixed property
 * list. decode reads the header, bounds the buffer to the declared body, and restores the caller's
 * limit when it returns. encode passes a header writer and a body writer to FramedEncoder, which
 * adds the length prefix. peekFrameSize reads a stream without consuming it, to learn whether a
 * whole frame is buffered.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.LengthPrefixedListEncoder
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec
import com.elbevel.mqtt5.controlpacket.properties.MqttPropertyCodec

object ControlPacketV5AuthCodec  {
    fun decode(buffer: ReadBuffer, context: DecodeContext): ControlPacketV5.Auth {
        val header = MqttFixedHeader(buffer.readUByte())
        // The caller's limit is saved so the finally block can restore it after the body is read,
        // even when decoding throws.
        val framingOuterLimit: Int = buffer.limit()
        val framingLength: UInt = MqttRemainingLengthCodec.decode(buffer, context)
        // A declared body longer than the bytes in the buffer fails here, so a truncated frame is
        // reported rather than read past.
        if (framingLength.toInt() > buffer.remaining()) throw DecodeException("Auth.@FramedBy", buffer.position(), "a fully-buffered ${framingLength}-byte framed body", "${buffer.remaining()} bytes available")
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingStart: Int = buffer.position()
        // framingBound is where the body must end; for example, a start of 2 with a length of 3
        // gives 5.
        val framingBound: Int = framingStart + framingLength.toInt()
        try { 
            // Reason Code — present only if the body has at least one byte left
            val reasonCode: UByte? = if (buffer.remaining() >= 1) buffer.readUByte() else null
        
        // Properties — present only if bytes remain after the reason code
        val properties = if (buffer.remaining() >= 1) run { val propertiesOuterLimit: Int = buffer.limit()
        val propertiesLength: UInt = MqttRemainingLengthCodec.decode(buffer, context)
        MqttRemainingLengthCodec.applyBound(buffer, propertiesLength)
        // Properties are read until the position reaches the limit set for the property block. An
        // empty block gives an empty list, while a body with no bytes left gives null.
        try { val items = buildList { while (buffer.position() < buffer.limit()) { add(MqttPropertyCodec.decode(buffer, context)) } }
        items } finally { buffer.setLimit(propertiesOuterLimit) } } else null
            // The fields must consume exactly the declared length, so bytes left over after the
            // properties are rejected.
            if (buffer.position() != framingBound) throw DecodeException("Auth.@FramedBy", buffer.position(), "body to consume ${framingLength} bytes", "${buffer.position() - framingStart} bytes")
            return ControlPacketV5.Auth(header, reasonCode, properties)
        } finally { buffer.setLimit(framingOuterLimit) }
    }

    fun encode(value: ControlPacketV5.Auth, context: EncodeContext, factory: BufferFactory): ReadBuffer {
        return FramedEncoder.encode(factory, MqttRemainingLengthCodec, context, 1,
            { it.writeUByte(value.header.raw) },
        ) {
        // Each of the two optional fields is written only when it is non-null, which matches
        // decode reading them only when bytes remain.
        value.reasonCode?.let { reasonCodeValue -> it.writeUByte(reasonCodeValue) }
        if (value.properties != null) {
            val propertiesValue = value.properties
                ?: throw EncodeException("Auth.properties", "@When(\"remaining >= 1\") predicate is true but field is null")
            // The properties are written as a list prefixed by its byte length, in the
            // remaining-length encoding.
            LengthPrefixedListEncoder.encode(it, BufferFactory.Default, MqttRemainingLengthCodec, propertiesValue, MqttPropertyCodec, context)
        }
        }
    }

    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        // Two bytes are the minimum: the type byte and the first remaining-length byte.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength: UInt
            try {
                // The length prefix starts one byte past baseOffset, after the packet type byte.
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
            // The prefix width is how far decode advanced, which is one to four bytes in MQTT's
            // variable-length integer.
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // For example, a one-byte prefix encoding 3 gives 1 + 1 + 3 = 5 bytes for the whole
            // frame.
            val total = 1 + framingPrefixWidth + framingLength.toInt()
            return if (stream.available() - baseOffset >= total) PeekResult.Complete(total) else PeekResult.NeedsMoreData
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }
}

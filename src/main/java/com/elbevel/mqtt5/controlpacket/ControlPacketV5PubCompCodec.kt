/*
 * Works out frame sizes for PubComp packets, and encodes and decodes them, on top of the MQTT
 * remaining-length codec. A stream reader calls peekFrameSize first. Once it returns Complete with
 * a size, that many bytes form one frame, which decode turns into a PubComp. Encode writes the
 * same layout that decode reads: one fixed-header byte, a remaining-length prefix, a packet id,
 * then an optional reason code and an optional property list. Decode narrows the buffer limit for
 * the frame and for the property list, and restores each saved limit in a finally block, so the
 * caller gets the buffer back with its own limit even when decoding throws.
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

/** Top-level peek + frame decode for [ControlPacketV5.PubComp]. */
object ControlPacketV5PubCompCodec {
    /**
     * Reads the remaining length after the fixed header byte and returns the total frame byte count,
     * or [PeekResult.NeedsMoreData] while the frame is not fully available.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        // A frame needs at least the header byte plus one length byte, so fewer than 2 bytes past
        // baseOffset can never be sized.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // The peek starts just after the fixed-header byte, where the remaining-length prefix
        // begins; a null peek means those bytes are not there yet.
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        // The finally below frees the peek buffer's native memory on every exit, including the
        // early returns inside the catch.
        try {
            // The prefix width is not fixed, so it is measured afterwards as how far the decode
            // advanced the peek position.
            val framingPeekStart = framingPeek.position()
            val framingLength = try {
                MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.empty)
            } catch (e: Throwable) {
                // A truncated variable-length prefix means more bytes are needed.
                when (e::class.simpleName) {
                    "BufferUnderflowException" -> return PeekResult.NeedsMoreData
                    "ArrayIndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                    "IndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                    else -> {}
                }
                // Any other exception means malformed input rather than short input, so it
                // propagates to the caller.
                throw e
            }
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // For example, a prefix one byte wide that decodes to 2 gives a total of 1 + 1 + 2 = 4
            // bytes, header included.
            val total = 1 + framingPrefixWidth + framingLength.toInt()
            return if (stream.available() - baseOffset >= total) {
                PeekResult.Complete(total)
            } else {
                PeekResult.NeedsMoreData
            }
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }

    /** Encodes [value] into a freshly-allocated buffer from [factory]. */
    fun encode(
        value: ControlPacketV5.PubComp,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer = FramedEncoder.encode(
        factory = factory,
        lengthCodec = MqttRemainingLengthCodec,
        context = context,
        headerSize = 1,
        writeHeader = { buffer -> buffer.writeUByte(value.header.raw) },
        writeBody = { buffer ->
            buffer.writeUShort(value.packetId)
            if (value.reasonCode != null) {
                // Decode treats the reason code as present whenever at least one byte follows the
                // packet id.
                buffer.writeUByte(value.reasonCode)
            }
            if (value.properties != null) {
                val listForWhen = value.properties ?: throw EncodeException("PubComp.properties", "@When(\"remaining >= 1\") predicate is true but field is null")
                // The property list goes out behind its own length prefix, which decode reads back
                // before bounding the property loop.
                LengthPrefixedListEncoder.encode(
                    buffer = buffer,
                    factory = BufferFactory.Default,
                    lengthCodec = MqttRemainingLengthCodec,
                    items = listForWhen,
                    itemCodec = MqttPropertyCodec,
                    context = context,
                )
            }
        },
    )

    /**
     * Decodes a fully-assembled frame into a [ControlPacketV5.PubComp] value. Throws on malformed input;
     * never returns null.
     */
    fun decode(buffer: ReadBuffer, context: DecodeContext): ControlPacketV5.PubComp {
        // The fixed-header byte comes first; everything after it is measured by the remaining
        // length.
        val header = MqttFixedHeader(buffer.readUByte())
        // The caller's limit is saved here and restored in the outer finally.
        val framingOuterLimit = buffer.limit()
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // The whole body must already be buffered, otherwise applyBound would bound reads past
        // what is actually available.
        if (framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                "PubComp.@FramedBy",
                buffer.position(),
                "a fully-buffered $framingLength-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingStart = buffer.position()
        // framingBound is the position where the body must end, and the check before the return
        // enforces it.
        val framingBound = framingStart + framingLength.toInt()
        return try {
            val packetId = buffer.readUShort()
            // Optional fields are chosen by the bytes left: a body of 2 bytes holds only the
            // packet id, 3 bytes add the reason code, and 4 or more also carry properties.
            val reasonCode = if (buffer.remaining() >= 1) buffer.readUByte() else null
            val properties = if (buffer.remaining() >= 1) {
                val propertiesOuterLimit = buffer.limit()
                val propertiesLength = MqttRemainingLengthCodec.decode(buffer, context)
                MqttRemainingLengthCodec.applyBound(buffer, propertiesLength)
                val propertiesValue = try {
                    buildList {
                        // Each property decode advances the position, and the loop stops when it
                        // reaches the limit set by the property-length bound.
                        while (buffer.position() < buffer.limit()) add(MqttPropertyCodec.decode(buffer, context))
                    }
                } finally {
                    // Restoring the frame-level limit lets the end check below see any bytes left
                    // after the property list.
                    buffer.setLimit(propertiesOuterLimit)
                }
                propertiesValue
            } else {
                null
            }
            // This catches a property length shorter than the rest of the body, which would leave
            // unread bytes inside the frame.
            if (buffer.position() != framingBound) {
                throw DecodeException(
                    "PubComp.@FramedBy",
                    buffer.position(),
                    "body to consume $framingLength bytes",
                    "${buffer.position() - framingStart} bytes",
                )
            }
            ControlPacketV5.PubComp(header, packetId, reasonCode, properties)
        } finally {
            buffer.setLimit(framingOuterLimit)
        }
    }
}

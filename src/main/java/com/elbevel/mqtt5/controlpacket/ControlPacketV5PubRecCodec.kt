/*
 * Works out frame sizes for PubRec packets, and encodes and decodes them, using the MQTT
 * remaining-length prefix. peekFrameSize lets a stream reader wait until a whole frame is
 * buffered. Then decode reads the fixed header, the packet id and, if bytes remain, a reason code
 * and a length-prefixed property list. Encode writes the same fields in the same order and skips
 * any field that is null. Each limit that decode narrows is restored in a finally block, so a
 * failed decode still leaves the caller's buffer limit as it found it.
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

/** Top-level peek + frame decode for [ControlPacketV5.PubRec]. */
object ControlPacketV5PubRecCodec {
    /**
     * Reads the remaining length after the fixed header byte and returns the total frame byte count,
     * or [PeekResult.NeedsMoreData] while the frame is not fully available.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        // Fewer than 2 bytes cannot hold both the header byte and the first length byte.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // The remaining-length prefix starts one byte past baseOffset; a null peek means not
        // enough bytes have arrived.
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        // Whatever path leaves this block, the finally frees the peek buffer if it is a
        // PlatformBuffer.
        try {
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
                // Only the index and underflow exceptions listed above count as a short prefix;
                // anything else is rethrown.
                throw e
            }
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // The total counts the header, the prefix and the body; for example, a two-byte prefix
            // that decodes to 200 gives 1 + 2 + 200 = 203.
            val total = 1 + framingPrefixWidth + framingLength.toInt()
            // The bytes buffered past baseOffset must cover the whole frame before Complete is
            // reported.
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
        value: ControlPacketV5.PubRec,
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
                // Encode writes the reason code only when it is set, and decode reads it only when
                // a byte remains after the packet id.
                buffer.writeUByte(value.reasonCode)
            }
            if (value.properties != null) {
                val listForWhen = value.properties ?: throw EncodeException("PubRec.properties", "@When(\"remaining >= 1\") predicate is true but field is null")
                // The properties are written with a length prefix, which decode uses to bound its
                // property loop.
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
     * Decodes a fully-assembled frame into a [ControlPacketV5.PubRec] value. Throws on malformed input;
     * never returns null.
     */
    fun decode(buffer: ReadBuffer, context: DecodeContext): ControlPacketV5.PubRec {
        val header = MqttFixedHeader(buffer.readUByte())
        // The caller's limit is saved so the outer finally can put it back, even after an
        // exception.
        val framingOuterLimit = buffer.limit()
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // A declared length larger than the bytes buffered is rejected before any limit is
        // narrowed.
        if (framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                "PubRec.@FramedBy",
                buffer.position(),
                "a fully-buffered $framingLength-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingStart = buffer.position()
        // framingBound marks where the body must end once every field has been read.
        val framingBound = framingStart + framingLength.toInt()
        return try {
            val packetId = buffer.readUShort()
            // With only the 2-byte packet id in the body, no byte remains, so reasonCode and
            // properties both stay null.
            val reasonCode = if (buffer.remaining() >= 1) buffer.readUByte() else null
            val properties = if (buffer.remaining() >= 1) {
                val propertiesOuterLimit = buffer.limit()
                val propertiesLength = MqttRemainingLengthCodec.decode(buffer, context)
                // Bounding to the property length makes the loop below stop at the end of the
                // list, not at the end of the frame.
                MqttRemainingLengthCodec.applyBound(buffer, propertiesLength)
                val propertiesValue = try {
                    buildList {
                        while (buffer.position() < buffer.limit()) add(MqttPropertyCodec.decode(buffer, context))
                    }
                } finally {
                    // The limit goes back to the frame bound even if a property fails to decode.
                    buffer.setLimit(propertiesOuterLimit)
                }
                propertiesValue
            } else {
                null
            }
            // Any body bytes left after the properties, or any read past the bound, fail here with
            // the count of bytes actually consumed.
            if (buffer.position() != framingBound) {
                throw DecodeException(
                    "PubRec.@FramedBy",
                    buffer.position(),
                    "body to consume $framingLength bytes",
                    "${buffer.position() - framingStart} bytes",
                )
            }
            ControlPacketV5.PubRec(header, packetId, reasonCode, properties)
        } finally {
            buffer.setLimit(framingOuterLimit)
        }
    }
}

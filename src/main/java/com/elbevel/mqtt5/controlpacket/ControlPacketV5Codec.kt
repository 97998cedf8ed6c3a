/*
 * Routes MQTT 5 control packets to a codec for each packet type, chosen by the type in the fixed
 * header. decode reads the fixed header only to learn the type, then rewinds so the chosen codec
 * reads the packet from its first byte. encode picks the codec from the packet's subtype. Only the
 * PUBLISH codec takes the payload codec, so it is held per instance. decodeAggregating instead
 * passes PUBLISH packets to a handler the caller supplies. peekFrameSize works the same way for
 * every type.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.Payload
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeaderCodec
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec

class ControlPacketV5Codec<P : Payload>(private val payloadCodec: Codec<P>) {
    /**
     * This codec is built once for each instance from payloadCodec and is shared by decode and
     * encode. The other packet codecs are called directly, with no instance state.
     */
    private val publishCodec = ControlPacketV5PublishCodec(payloadCodec)

    fun decode(buffer: ReadBuffer, context: DecodeContext): ControlPacketV5<P> {
        // The start of the packet is saved so the fixed header can be read and then rewound.
        val discriminatorPosition = buffer.position()
        val discriminator = MqttFixedHeaderCodec.decode(buffer, context)
        // Rewinding is needed because each codec for a type reads the fixed-header byte itself, as
        // the AUTH codec does; without it that codec would start past the header.
        buffer.position(discriminatorPosition)
        val dispatchValue = discriminator.packetType
        // Types 1 to 15 each map to one codec. Any other value, such as 0, raises a
        // DecodeException carrying the header's position.
        return when (dispatchValue) {
    1 -> ControlPacketV5ConnectCodec.decode(buffer, context)
    2 -> ControlPacketV5ConnAckCodec.decode(buffer, context)
    3 -> publishCodec.decode(buffer, context)
    4 -> ControlPacketV5PubAckCodec.decode(buffer, context)
    5 -> ControlPacketV5PubRecCodec.decode(buffer, context)
    6 -> ControlPacketV5PubRelCodec.decode(buffer, context)
    7 -> ControlPacketV5PubCompCodec.decode(buffer, context)
    8 -> ControlPacketV5SubscribeCodec.decode(buffer, context)
    9 -> ControlPacketV5SubAckCodec.decode(buffer, context)
    10 -> ControlPacketV5UnsubscribeCodec.decode(buffer, context)
    11 -> ControlPacketV5UnsubAckCodec.decode(buffer, context)
    12 -> ControlPacketV5PingReqCodec.decode(buffer, context)
    13 -> ControlPacketV5PingRespCodec.decode(buffer, context)
    14 -> ControlPacketV5DisconnectCodec.decode(buffer, context)
    15 -> ControlPacketV5AuthCodec.decode(buffer, context)
            else -> throw DecodeException(
                "ControlPacketV5.discriminator",
                discriminatorPosition,
                "one of {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}",
                dispatchValue.toString(),
            )
        }
    }

    /**
     * The when has no else branch, so the compiler requires it to cover every ControlPacketV5
     * subtype; a new subtype will not compile until a branch is added here.
     */
    fun encode(value: ControlPacketV5<out P>, context: EncodeContext, factory: BufferFactory): ReadBuffer {
        return when (value) {
            is ControlPacketV5.Connect -> ControlPacketV5ConnectCodec.encode(value, context, factory)
            is ControlPacketV5.ConnAck -> ControlPacketV5ConnAckCodec.encode(value, context, factory)
            is ControlPacketV5.Publish -> publishCodec.encode(value, context, factory)
            is ControlPacketV5.PubAck -> ControlPacketV5PubAckCodec.encode(value, context, factory)
            is ControlPacketV5.PubRec -> ControlPacketV5PubRecCodec.encode(value, context, factory)
            is ControlPacketV5.PubRel -> ControlPacketV5PubRelCodec.encode(value, context, factory)
            is ControlPacketV5.PubComp -> ControlPacketV5PubCompCodec.encode(value, context, factory)
            is ControlPacketV5.Subscribe -> ControlPacketV5SubscribeCodec.encode(value, context, factory)
            is ControlPacketV5.SubAck -> ControlPacketV5SubAckCodec.encode(value, context, factory)
            is ControlPacketV5.Unsubscribe -> ControlPacketV5UnsubscribeCodec.encode(value, context, factory)
            is ControlPacketV5.UnsubAck -> ControlPacketV5UnsubAckCodec.encode(value, context, factory)
            is ControlPacketV5.PingReq -> ControlPacketV5PingReqCodec.encode(value, context, factory)
            is ControlPacketV5.PingResp -> ControlPacketV5PingRespCodec.encode(value, context, factory)
            is ControlPacketV5.Disconnect -> ControlPacketV5DisconnectCodec.encode(value, context, factory)
            is ControlPacketV5.Auth -> ControlPacketV5AuthCodec.encode(value, context, factory)
        }
    }

    /**
     * One routine serves every packet type without dispatch, because each frame is one type byte,
     * a remaining-length prefix and the body.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // A null peek means the bytes after the type byte can't be viewed yet, so more data is
        // reported as needed.
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength: UInt
            try {
                // Only the listed underflow exceptions mean the prefix is still incomplete; any
                // other failure propagates to the caller.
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
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            val total = 1 + framingPrefixWidth + framingLength.toInt()
            // For example, with baseOffset 10, 12 bytes available and a total of 5, only 2 bytes
            // lie past the offset, so more data is needed.
            return if (stream.available() - baseOffset >= total) PeekResult.Complete(total) else PeekResult.NeedsMoreData
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }

    /**
     * It sits in the companion object so it runs without a payload codec instance; P is fixed only
     * by the onPublish handler.
     */
    companion object {
        // Like decode, but hands PUBLISH packets to the caller as a partial decode.
        fun <P : Payload> decodeAggregating(
            buffer: ReadBuffer,
            context: DecodeContext,
            onPublish: (ControlPacketV5PublishCodec.Partial<P>) -> ControlPacketV5.Publish<P> = { _ ->
                throw DecodeException(
                    "ControlPacketV5.Publish.handler",
                    -1,
                    "consumer-supplied Publish handler",
                    "no handler supplied",
                )
            },
        ): ControlPacketV5<P> {
            // The fixed header is peeked and rewound here just as in decode.
            val discriminatorPosition = buffer.position()
            val discriminator = MqttFixedHeaderCodec.decode(buffer, context)
            buffer.position(discriminatorPosition)
            val dispatchValue = discriminator.packetType
            return when (dispatchValue) {
                1 -> ControlPacketV5ConnectCodec.decode(buffer, context)
                2 -> ControlPacketV5ConnAckCodec.decode(buffer, context)
                // PUBLISH is decoded only as a partial and passed to onPublish, which must build
                // the finished Publish. With the default handler, any PUBLISH fails with a
                // DecodeException at position -1, while other types decode normally.
                3 -> onPublish(ControlPacketV5PublishCodec.partial(buffer, context))
                4 -> ControlPacketV5PubAckCodec.decode(buffer, context)
                5 -> ControlPacketV5PubRecCodec.decode(buffer, context)
                6 -> ControlPacketV5PubRelCodec.decode(buffer, context)
                7 -> ControlPacketV5PubCompCodec.decode(buffer, context)
                8 -> ControlPacketV5SubscribeCodec.decode(buffer, context)
                9 -> ControlPacketV5SubAckCodec.decode(buffer, context)
                10 -> ControlPacketV5UnsubscribeCodec.decode(buffer, context)
                11 -> ControlPacketV5UnsubAckCodec.decode(buffer, context)
                12 -> ControlPacketV5PingReqCodec.decode(buffer, context)
                13 -> ControlPacketV5PingRespCodec.decode(buffer, context)
                14 -> ControlPacketV5DisconnectCodec.decode(buffer, context)
                15 -> ControlPacketV5AuthCodec.decode(buffer, context)
                else -> throw DecodeException(
                    "ControlPacketV5.discriminator",
                    discriminatorPosition,
                    "one of {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}",
                    dispatchValue.toString(),
                )
            }
        }
    }
}

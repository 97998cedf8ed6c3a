/*
 * Picks the codec for one MQTT property and forwards each operation to it, so callers can read,
 * write, size or pre-scan any property through a single Codec<MqttProperty>. The reading paths go
 * by the numeric property identifier. decode parses it with PropertyIdCodec, and peekFrameSize
 * reads it as one unsigned byte. Both then hand the data back at the identifier's start, so the
 * chosen codec parses the whole property, identifier included. Writing and sizing branch on the
 * runtime type of the value instead. The two kinds of dispatch table list the same 27 identifiers
 * and 27 types and must be kept in step; an identifier outside the set makes decode and
 * peekFrameSize throw DecodeException.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.buffer.stream.StreamProcessor

/**
 * Holds no state, so the single object instance can be shared by every caller; it only routes
 * between the per-property codecs.
 */
object MqttPropertyCodec : Codec<MqttProperty> {
    /**
     * The buffer's final position is whatever the chosen codec leaves it at, since nothing is read
     * here after the dispatch.
     */
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): MqttProperty {
        // Saved before the identifier is read, both for the rewind below and as the position
        // reported in the exception when the identifier is unknown.
        val discriminatorPosition = buffer.position()
        // Consumes the identifier and moves the position past it; only its id is used, and only to
        // choose a branch.
        val discriminator = PropertyIdCodec.decode(buffer, context)
        // Rewind so the concrete property codec reads its own identifier.
        buffer.position(discriminatorPosition)
        // Each listed id maps to exactly one codec; for example 38 sends the rewound buffer to
        // UserPropertyCodec, while 0, the gap from 4 to 7, or 10 falls to else. The exception
        // gives the field name, the identifier's offset, the accepted set and the value found, so
        // an unexpected identifier is reported rather than parsed as the wrong property.
        return when (val dispatchValue = discriminator.id) {
            1 -> PayloadFormatIndicatorCodec.decode(buffer, context)
            2 -> MessageExpiryIntervalCodec.decode(buffer, context)
            3 -> ContentTypeCodec.decode(buffer, context)
            8 -> ResponseTopicCodec.decode(buffer, context)
            9 -> CorrelationDataCodec.decode(buffer, context)
            11 -> SubscriptionIdentifierCodec.decode(buffer, context)
            17 -> SessionExpiryIntervalCodec.decode(buffer, context)
            18 -> AssignedClientIdentifierCodec.decode(buffer, context)
            19 -> ServerKeepAliveCodec.decode(buffer, context)
            21 -> AuthenticationMethodCodec.decode(buffer, context)
            22 -> AuthenticationDataCodec.decode(buffer, context)
            23 -> RequestProblemInformationCodec.decode(buffer, context)
            24 -> WillDelayIntervalCodec.decode(buffer, context)
            25 -> RequestResponseInformationCodec.decode(buffer, context)
            26 -> ResponseInformationCodec.decode(buffer, context)
            28 -> ServerReferenceCodec.decode(buffer, context)
            31 -> ReasonStringCodec.decode(buffer, context)
            33 -> ReceiveMaximumCodec.decode(buffer, context)
            34 -> TopicAliasMaximumCodec.decode(buffer, context)
            35 -> TopicAliasCodec.decode(buffer, context)
            36 -> MaximumQosCodec.decode(buffer, context)
            37 -> RetainAvailableCodec.decode(buffer, context)
            38 -> UserPropertyCodec.decode(buffer, context)
            39 -> MaximumPacketSizeCodec.decode(buffer, context)
            40 -> WildcardSubscriptionAvailableCodec.decode(buffer, context)
            41 -> SubscriptionIdentifierAvailableCodec.decode(buffer, context)
            42 -> SharedSubscriptionAvailableCodec.decode(buffer, context)
            else ->
                throw DecodeException(
                    "MqttProperty.discriminator",
                    discriminatorPosition,
                    "one of {1, 2, 3, 8, 9, 11, 17, 18, 19, 21, 22, 23, 24, 25, 26, 28, 31, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42}",
                    dispatchValue.toString(),
                )
        }
    }

    /**
     * Adds no bytes of its own before or after the chosen codec, so the output is exactly what
     * that codec writes; decode relies on the same codec reading from the identifier onward, so
     * the two directions stay symmetric only while each codec owns its identifier.
     */
    override fun encode(
        buffer: WriteBuffer,
        value: MqttProperty,
        context: EncodeContext,
    ) {
        // Branches on the value's class rather than on an id; the cases are distinct types, so
        // their order, which differs from the id order in decode, does not change which codec
        // runs.
        when (value) {
            is PayloadFormatIndicator -> PayloadFormatIndicatorCodec.encode(buffer, value, context)
            is MessageExpiryInterval -> MessageExpiryIntervalCodec.encode(buffer, value, context)
            is ContentType -> ContentTypeCodec.encode(buffer, value, context)
            is ResponseTopic -> ResponseTopicCodec.encode(buffer, value, context)
            is CorrelationData -> CorrelationDataCodec.encode(buffer, value, context)
            is SubscriptionIdentifier -> SubscriptionIdentifierCodec.encode(buffer, value, context)
            is SessionExpiryInterval -> SessionExpiryIntervalCodec.encode(buffer, value, context)
            is AssignedClientIdentifier -> AssignedClientIdentifierCodec.encode(buffer, value, context)
            is ServerKeepAlive -> ServerKeepAliveCodec.encode(buffer, value, context)
            is AuthenticationMethod -> AuthenticationMethodCodec.encode(buffer, value, context)
            is AuthenticationData -> AuthenticationDataCodec.encode(buffer, value, context)
            is RequestProblemInformation -> RequestProblemInformationCodec.encode(buffer, value, context)
            is WillDelayInterval -> WillDelayIntervalCodec.encode(buffer, value, context)
            is RequestResponseInformation -> RequestResponseInformationCodec.encode(buffer, value, context)
            is ResponseInformation -> ResponseInformationCodec.encode(buffer, value, context)
            is ServerReference -> ServerReferenceCodec.encode(buffer, value, context)
            is ReasonString -> ReasonStringCodec.encode(buffer, value, context)
            is ReceiveMaximum -> ReceiveMaximumCodec.encode(buffer, value, context)
            is TopicAlias -> TopicAliasCodec.encode(buffer, value, context)
            is TopicAliasMaximum -> TopicAliasMaximumCodec.encode(buffer, value, context)
            is MaximumQos -> MaximumQosCodec.encode(buffer, value, context)
            is RetainAvailable -> RetainAvailableCodec.encode(buffer, value, context)
            is UserProperty -> UserPropertyCodec.encode(buffer, value, context)
            is MaximumPacketSize -> MaximumPacketSizeCodec.encode(buffer, value, context)
            is WildcardSubscriptionAvailable -> WildcardSubscriptionAvailableCodec.encode(buffer, value, context)
            is SubscriptionIdentifierAvailable -> SubscriptionIdentifierAvailableCodec.encode(buffer, value, context)
            is SharedSubscriptionAvailable -> SharedSubscriptionAvailableCodec.encode(buffer, value, context)
        }
    }

    /**
     * Returns the chosen codec's size unchanged, with nothing added for dispatch, which keeps it
     * equal to what encode writes for the same value. Because this when is an expression with no
     * else branch, it compiles only if its cases cover every kind of MqttProperty, so adding a
     * property type forces an entry here.
     */
    override fun wireSize(
        value: MqttProperty,
        context: EncodeContext,
    ): WireSize =
        when (value) {
            is PayloadFormatIndicator -> PayloadFormatIndicatorCodec.wireSize(value, context)
            is MessageExpiryInterval -> MessageExpiryIntervalCodec.wireSize(value, context)
            is ContentType -> ContentTypeCodec.wireSize(value, context)
            is ResponseTopic -> ResponseTopicCodec.wireSize(value, context)
            is CorrelationData -> CorrelationDataCodec.wireSize(value, context)
            is SubscriptionIdentifier -> SubscriptionIdentifierCodec.wireSize(value, context)
            is SessionExpiryInterval -> SessionExpiryIntervalCodec.wireSize(value, context)
            is AssignedClientIdentifier -> AssignedClientIdentifierCodec.wireSize(value, context)
            is ServerKeepAlive -> ServerKeepAliveCodec.wireSize(value, context)
            is AuthenticationMethod -> AuthenticationMethodCodec.wireSize(value, context)
            is AuthenticationData -> AuthenticationDataCodec.wireSize(value, context)
            is RequestProblemInformation -> RequestProblemInformationCodec.wireSize(value, context)
            is WillDelayInterval -> WillDelayIntervalCodec.wireSize(value, context)
            is RequestResponseInformation -> RequestResponseInformationCodec.wireSize(value, context)
            is ResponseInformation -> ResponseInformationCodec.wireSize(value, context)
            is ServerReference -> ServerReferenceCodec.wireSize(value, context)
            is ReasonString -> ReasonStringCodec.wireSize(value, context)
            is ReceiveMaximum -> ReceiveMaximumCodec.wireSize(value, context)
            is TopicAlias -> TopicAliasCodec.wireSize(value, context)
            is TopicAliasMaximum -> TopicAliasMaximumCodec.wireSize(value, context)
            is MaximumQos -> MaximumQosCodec.wireSize(value, context)
            is RetainAvailable -> RetainAvailableCodec.wireSize(value, context)
            is UserProperty -> UserPropertyCodec.wireSize(value, context)
            is MaximumPacketSize -> MaximumPacketSizeCodec.wireSize(value, context)
            is WildcardSubscriptionAvailable -> WildcardSubscriptionAvailableCodec.wireSize(value, context)
            is SubscriptionIdentifierAvailable -> SubscriptionIdentifierAvailableCodec.wireSize(value, context)
            is SharedSubscriptionAvailable -> SharedSubscriptionAvailableCodec.wireSize(value, context)
        }

    /**
     * Looks ahead without consuming anything to learn how long the property at baseOffset is, or
     * whether more bytes must arrive first. The check below treats baseOffset as an offset into
     * the bytes counted by available().
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult {
        // At least the identifier byte must be present to choose a codec; with 4 bytes available
        // and baseOffset 4 the difference is 0, so NeedsMoreData is returned instead of reading
        // past the buffered data.
        if (stream.available() - baseOffset < 1) return PeekResult.NeedsMoreData
        // Only this one byte is examined, unlike decode, which goes through PropertyIdCodec.
        // Converting to UByte keeps high values non-negative, so a signed byte of -1 becomes 255
        // and lands in else rather than being treated as a negative id.
        val discriminator = stream.peekByte(baseOffset + 0).toUByte()
        return when (val dispatchValue = PropertyId(discriminator).id) {
            // The same baseOffset is passed on, not baseOffset + 1, so each codec measures its
            // property from the identifier byte, matching the rewind in decode.
            1 -> PayloadFormatIndicatorCodec.peekFrameSize(stream, baseOffset)
            2 -> MessageExpiryIntervalCodec.peekFrameSize(stream, baseOffset)
            3 -> ContentTypeCodec.peekFrameSize(stream, baseOffset)
            8 -> ResponseTopicCodec.peekFrameSize(stream, baseOffset)
            9 -> CorrelationDataCodec.peekFrameSize(stream, baseOffset)
            11 -> SubscriptionIdentifierCodec.peekFrameSize(stream, baseOffset)
            17 -> SessionExpiryIntervalCodec.peekFrameSize(stream, baseOffset)
            18 -> AssignedClientIdentifierCodec.peekFrameSize(stream, baseOffset)
            19 -> ServerKeepAliveCodec.peekFrameSize(stream, baseOffset)
            21 -> AuthenticationMethodCodec.peekFrameSize(stream, baseOffset)
            22 -> AuthenticationDataCodec.peekFrameSize(stream, baseOffset)
            23 -> RequestProblemInformationCodec.peekFrameSize(stream, baseOffset)
            24 -> WillDelayIntervalCodec.peekFrameSize(stream, baseOffset)
            25 -> RequestResponseInformationCodec.peekFrameSize(stream, baseOffset)
            26 -> ResponseInformationCodec.peekFrameSize(stream, baseOffset)
            28 -> ServerReferenceCodec.peekFrameSize(stream, baseOffset)
            31 -> ReasonStringCodec.peekFrameSize(stream, baseOffset)
            33 -> ReceiveMaximumCodec.peekFrameSize(stream, baseOffset)
            34 -> TopicAliasMaximumCodec.peekFrameSize(stream, baseOffset)
            35 -> TopicAliasCodec.peekFrameSize(stream, baseOffset)
            36 -> MaximumQosCodec.peekFrameSize(stream, baseOffset)
            37 -> RetainAvailableCodec.peekFrameSize(stream, baseOffset)
            38 -> UserPropertyCodec.peekFrameSize(stream, baseOffset)
            39 -> MaximumPacketSizeCodec.peekFrameSize(stream, baseOffset)
            40 -> WildcardSubscriptionAvailableCodec.peekFrameSize(stream, baseOffset)
            41 -> SubscriptionIdentifierAvailableCodec.peekFrameSize(stream, baseOffset)
            // An unknown id throws rather than returning a PeekResult, and reports baseOffset as
            // the position; the accepted set listed in the message must match the one in decode.
            42 -> SharedSubscriptionAvailableCodec.peekFrameSize(stream, baseOffset)
            else ->
                throw DecodeException(
                    "MqttProperty.discriminator",
                    baseOffset,
                    "one of {1, 2, 3, 8, 9, 11, 17, 18, 19, 21, 22, 23, 24, 25, 26, 28, 31, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42}",
                    dispatchValue.toString(),
                )
        }
    }
}

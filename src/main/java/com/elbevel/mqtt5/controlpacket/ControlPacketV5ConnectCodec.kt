/*
 * Decodes and encodes the MQTT 5 CONNECT packet between a buffer and ControlPacketV5.Connect, and
 * measures a whole frame in a stream before it is decoded. decode reads the one-byte fixed header,
 * then the remaining length, then the body fields in wire order. While it does so it narrows the
 * buffer limit for the body, for each property list and for each opaque value, and it restores the
 * saved limit in finally blocks. encode writes the same fields in the same order inside a
 * FramedEncoder body lambda, reserving two bytes before each short-prefixed field and patching in
 * its measured length afterwards. In both directions the connect flags decide which tail fields
 * exist, so the flags and the nullable fields must agree. peekFrameSize lets a stream reader wait
 * until a full frame is buffered before calling decode.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ByteOrder
import com.elbevel.buffer.Charset
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.LengthPrefixedListEncoder
import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.OwnedBytesHandleCodec
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload
import com.elbevel.mqtt.controlpacket.OpaquePublishPayloadCodec
import com.elbevel.mqtt5.controlpacket.properties.MqttProperty
import com.elbevel.mqtt5.controlpacket.properties.MqttPropertyCodec

/**
 * Hand-written codec for [ControlPacketV5.Connect].
 *
 * The body is framed by the MQTT remaining length ([MqttRemainingLengthCodec]). The
 * properties are a variable-byte-integer length-prefixed list of [MqttPropertyCodec]
 * entries. The Will properties, Will topic, Will payload, username and password are only
 * on the wire when the matching [ConnectFlagsV5] bit is set; each length-prefixed field
 * carries a 2-byte unsigned big-endian prefix.
 */
object ControlPacketV5ConnectCodec {

    /**
     * Expects the buffer positioned at the fixed header byte with the whole frame already
     * readable, which peekFrameSize can confirm. On return the position sits exactly at the end of
     * the body and the caller's limit is restored, even when decoding throws.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun decode(buffer: ReadBuffer, context: DecodeContext): ControlPacketV5.Connect {
        // The fixed header byte is kept raw in MqttFixedHeader and is not checked against the
        // CONNECT packet type here.
        val header = MqttFixedHeader(buffer.readUByte())

        // @FramedBy remaining-length framing: bound the body, decode the fields, pin the
        // position walk to the declared body end.
        val framingOuterLimit = buffer.limit()
        // Reads the variable-byte-integer remaining length, which is the byte count of everything
        // after the length field itself.
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // Rejects a frame that is not fully buffered before any body field is read. For example, a
        // declared length of 40 with only 25 bytes remaining fails here with a clear framing
        // error, rather than deeper inside a field read.
        if (framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                fieldPath = "Connect.@FramedBy",
                byteOffset = buffer.position(),
                expected = "a fully-buffered ${framingLength}-byte framed body",
                actual = "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingStart = buffer.position()
        // The absolute position where the body must end. The check just before the return compares
        // the final position against it.
        val framingBound = framingStart + framingLength.toInt()
        try {
            // The two prefix bytes are combined by hand, high byte first, so the prefix is always
            // read as big-endian whatever the buffer's byte order. For example, bytes 0x00 0x04
            // give a length of 4.
            val protocolNamePrefixB0 = buffer.readUByte().toUInt()
            val protocolNamePrefixB1 = buffer.readUByte().toUInt()
            val protocolNamePrefix = (protocolNamePrefixB0 shl 8) or protocolNamePrefixB1
            if (protocolNamePrefix > Int.MAX_VALUE.toUInt()) {
                throw DecodeException(
                    fieldPath = "Connect.protocolName",
                    byteOffset = -1,
                    expected = "length prefix <= \${Int.MAX_VALUE}",
                    actual = protocolNamePrefix.toString(),
                )
            }
            val protocolNameLength = protocolNamePrefix.toInt()
            // Reads exactly the prefixed number of bytes and decodes them as UTF-8.
            val protocolName = buffer.readString(protocolNameLength, Charset.UTF8)

            // Protocol level (1 byte), connect flags (1 byte) and keep alive (2 bytes) are fetched
            // with a single 4-byte read and then split according to the buffer's byte order.
            val levelFlagsKeepAlive = buffer.readInt()
            val protocolLevel: UByte
            val connectFlags: ConnectFlagsV5
            val keepAlive: UShort
            // Big-endian case: the wire bytes 05 C2 00 3C read as 0x05C2003C. That gives level 5
            // from the top byte, flags 0xC2 from the next byte, and keep alive 0x003C = 60 from
            // the low 16 bits.
            if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) {
                protocolLevel = (levelFlagsKeepAlive ushr 24 and 0xFF).toUByte()
                connectFlags = ConnectFlagsV5((levelFlagsKeepAlive ushr 16 and 0xFF).toUByte())
                keepAlive = (levelFlagsKeepAlive and 0xFFFF).toUShort()
            } else {
                // In little-endian order the first wire byte lands in the lowest byte of the int,
                // so the level is taken from bits 0–7 and the flags from bits 8–15.
                protocolLevel = (levelFlagsKeepAlive and 0xFF).toUByte()
                connectFlags = ConnectFlagsV5((levelFlagsKeepAlive ushr 8 and 0xFF).toUByte())
                keepAlive = (levelFlagsKeepAlive ushr 16 and 0xFFFF).toUShort()
            }

            // Properties: the variable-byte-integer prefix bounds the buffer, and entries are
            // decoded until that bound is reached.
            val propertiesOuterLimit = buffer.limit()
            // The properties length counts bytes, not entries. A length of 0 applies an empty
            // bound, so the loop below adds nothing and properties stays an empty list.
            val propertiesLength = MqttRemainingLengthCodec.decode(buffer, context)
            MqttRemainingLengthCodec.applyBound(buffer, propertiesLength)
            val properties = ArrayList<MqttProperty>()
            try {
                // Each MqttPropertyCodec.decode call consumes one property and moves the position
                // forward. The loop stops once the position reaches the properties bound.
                while (buffer.position() < buffer.limit()) {
                    properties.add(MqttPropertyCodec.decode(buffer, context))
                }
            } finally {
                // Restores the body-level limit so the client identifier and later fields can be
                // read past the end of the properties.
                buffer.setLimit(propertiesOuterLimit)
            }

            // Unlike the Will and login fields, the client identifier is always present, with no
            // flag guarding it.
            val clientIdPrefixB0 = buffer.readUByte().toUInt()
            val clientIdPrefixB1 = buffer.readUByte().toUInt()
            val clientIdPrefix = (clientIdPrefixB0 shl 8) or clientIdPrefixB1
            if (clientIdPrefix > Int.MAX_VALUE.toUInt()) {
                throw DecodeException(
                    fieldPath = "Connect.clientId",
                    byteOffset = -1,
                    expected = "length prefix <= \${Int.MAX_VALUE}",
                    actual = clientIdPrefix.toString(),
                )
            }
            val clientIdLength = clientIdPrefix.toInt()
            val clientId = buffer.readString(clientIdLength, Charset.UTF8)

            // Will properties, Will topic and Will payload all depend on the same willFlag bit, so
            // the three are either all read or all null.
            val willProperties: List<MqttProperty>?
            if (connectFlags.willFlag) {
                // Same bounded-list pattern as the top-level properties: save the limit, bound it
                // to the declared length, decode entries until the bound, then restore.
                val willPropertiesOuterLimit = buffer.limit()
                val willPropertiesLength = MqttRemainingLengthCodec.decode(buffer, context)
                MqttRemainingLengthCodec.applyBound(buffer, willPropertiesLength)
                val willPropertiesValue = ArrayList<MqttProperty>()
                try {
                    while (buffer.position() < buffer.limit()) {
                        willPropertiesValue.add(MqttPropertyCodec.decode(buffer, context))
                    }
                } finally {
                    buffer.setLimit(willPropertiesOuterLimit)
                }
                willProperties = willPropertiesValue
            } else {
                willProperties = null
            }

            // The remaining fields are absent from the wire when their flag is off, so they
            // decode to null.
            val willTopicString: String?
            if (connectFlags.willFlag) {
                // The Will topic uses the same 2-byte big-endian prefix and UTF-8 read as the
                // protocol name.
                val willTopicStringPrefixB0 = buffer.readUByte().toUInt()
                val willTopicStringPrefixB1 = buffer.readUByte().toUInt()
                val willTopicStringPrefix = (willTopicStringPrefixB0 shl 8) or willTopicStringPrefixB1
                if (willTopicStringPrefix > Int.MAX_VALUE.toUInt()) {
                    throw DecodeException(
                        fieldPath = "Connect.willTopicString",
                        byteOffset = -1,
                        expected = "length prefix <= \${Int.MAX_VALUE}",
                        actual = willTopicStringPrefix.toString(),
                    )
                }
                val willTopicStringLength = willTopicStringPrefix.toInt()
                willTopicString = buffer.readString(willTopicStringLength, Charset.UTF8)
            } else {
                willTopicString = null
            }

            val willPayloadValue: OpaquePublishPayload?
            if (connectFlags.willFlag) {
                val willPayloadValuePrefixB0 = buffer.readUByte().toUInt()
                val willPayloadValuePrefixB1 = buffer.readUByte().toUInt()
                val willPayloadValuePrefix = (willPayloadValuePrefixB0 shl 8) or willPayloadValuePrefixB1
                if (willPayloadValuePrefix > Int.MAX_VALUE.toUInt()) {
                    throw DecodeException(
                        fieldPath = "Connect.willPayloadValue",
                        byteOffset = -1,
                        expected = "length prefix <= \${Int.MAX_VALUE}",
                        actual = willPayloadValuePrefix.toString(),
                    )
                }
                // The payload codec does not receive a length, so the limit is temporarily set to
                // the prefixed size. This gives OpaquePublishPayloadCodec a view that ends exactly
                // after the payload bytes.
                val willPayloadValueLength = willPayloadValuePrefix.toInt()
                val willPayloadValueOuterLimit = buffer.limit()
                // For example, position 30 and a prefix of 12 set the limit to 42 for the duration
                // of the payload decode.
                buffer.setLimit(buffer.position() + willPayloadValueLength)
                willPayloadValue = try {
                    OpaquePublishPayloadCodec.decode(buffer, context)
                } finally {
                    // Restores the body limit whether or not the payload decode succeeded, so the
                    // username and password can still be reached.
                    buffer.setLimit(willPayloadValueOuterLimit)
                }
            } else {
                willPayloadValue = null
            }

            // Username and password each depend on their own flag bit, independent of willFlag and
            // of each other.
            val username: String?
            if (connectFlags.usernameFlag) {
                val usernamePrefixB0 = buffer.readUByte().toUInt()
                val usernamePrefixB1 = buffer.readUByte().toUInt()
                val usernamePrefix = (usernamePrefixB0 shl 8) or usernamePrefixB1
                if (usernamePrefix > Int.MAX_VALUE.toUInt()) {
                    throw DecodeException(
                        fieldPath = "Connect.username",
                        byteOffset = -1,
                        expected = "length prefix <= \${Int.MAX_VALUE}",
                        actual = usernamePrefix.toString(),
                    )
                }
                val usernameLength = usernamePrefix.toInt()
                username = buffer.readString(usernameLength, Charset.UTF8)
            } else {
                username = null
            }

            // The password is decoded as raw bytes into an OwnedBytesHandle rather than as a
            // string.
            val passwordValue: OwnedBytesHandle?
            if (connectFlags.passwordFlag) {
                val passwordValuePrefixB0 = buffer.readUByte().toUInt()
                val passwordValuePrefixB1 = buffer.readUByte().toUInt()
                val passwordValuePrefix = (passwordValuePrefixB0 shl 8) or passwordValuePrefixB1
                if (passwordValuePrefix > Int.MAX_VALUE.toUInt()) {
                    throw DecodeException(
                        fieldPath = "Connect.passwordValue",
                        byteOffset = -1,
                        expected = "length prefix <= \${Int.MAX_VALUE}",
                        actual = passwordValuePrefix.toString(),
                    )
                }
                val passwordValueLength = passwordValuePrefix.toInt()
                val passwordValueOuterLimit = buffer.limit()
                // Bounds the handle codec to the prefixed byte count in the same way as the Will
                // payload.
                buffer.setLimit(buffer.position() + passwordValueLength)
                passwordValue = try {
                    OwnedBytesHandleCodec.decode(buffer, context)
                } finally {
                    buffer.setLimit(passwordValueOuterLimit)
                }
            } else {
                passwordValue = null
            }

            // Every field together must consume exactly the declared remaining length. For
            // example, a body declared as 40 bytes whose fields end after 38 bytes fails here,
            // reporting 38 bytes consumed.
            if (buffer.position() != framingBound) {
                throw DecodeException(
                    fieldPath = "Connect.@FramedBy",
                    byteOffset = buffer.position(),
                    expected = "body to consume $framingLength bytes",
                    actual = "${buffer.position() - framingStart} bytes",
                )
            }
            // The fields whose flags are off are passed as null, matching what encode expects when
            // those flags are clear.
            return ControlPacketV5.Connect(
                header = header,
                protocolName = protocolName,
                protocolLevel = protocolLevel,
                connectFlags = connectFlags,
                keepAlive = keepAlive,
                properties = properties,
                clientId = clientId,
                willProperties = willProperties,
                willTopicString = willTopicString,
                willPayloadValue = willPayloadValue,
                username = username,
                passwordValue = passwordValue,
            )
        } finally {
            // Restores the caller's original limit on every exit path, including the
            // DecodeException throws above.
            buffer.setLimit(framingOuterLimit)
        }
    }

    /**
     * Writes the body fields in the same order decode reads them. The one-byte header writer and
     * the remaining-length codec are handed to FramedEncoder, which takes care of the header and
     * the length framing around this body.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun encode(value: ControlPacketV5.Connect, context: EncodeContext, factory: BufferFactory): ReadBuffer =
        FramedEncoder.encode(
            factory = factory,
            lengthCodec = MqttRemainingLengthCodec,
            context = context,
            headerSize = 1,
            writeHeader = { it.writeUByte(value.header.raw) },
        ) { body ->
            // Each 2-byte length prefix is patched in after the value is written: two bytes
            // are skipped, the value is encoded, then the measured byte count is written back.
            val protocolNameSizePosition = body.position()
            body.position(protocolNameSizePosition + 2)
            val protocolNameBodyStart = body.position()
            // The byte count is measured from positions, not from the string's character count, so
            // multi-byte UTF-8 characters are counted correctly.
            body.writeString(value.protocolName, Charset.UTF8)
            val protocolNameEndPosition = body.position()
            val protocolNameByteCount = protocolNameEndPosition - protocolNameBodyStart
            // A 2-byte prefix can hold at most 65535. Anything longer is rejected rather than
            // being written with a truncated prefix.
            if (protocolNameByteCount > 0xFFFF) {
                throw EncodeException(
                    fieldPath = "Connect.protocolName",
                    message = "UTF-8 byte length $protocolNameByteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
                )
            }
            // Seeks back to the reserved gap and writes the length big-endian by hand, high byte
            // first. For example, 300 bytes (0x012C) is written as 0x01 then 0x2C.
            body.position(protocolNameSizePosition)
            val protocolNamePrefix = protocolNameByteCount.toUInt()
            body.writeUByte(((protocolNamePrefix shr 8) and 0xFFu).toUByte())
            body.writeUByte((protocolNamePrefix and 0xFFu).toUByte())
            // Returns to the end of the string so the next field is written after it and does not
            // overwrite it.
            body.position(protocolNameEndPosition)

            // The packing mirrors the split in decode, so the single writeInt puts level, flags
            // and keep alive on the wire in the order decode expects. For example, with big-endian
            // order, level 5, flags 0xC2 and keep alive 60 pack to 0x05C2003C.
            val levelFlagsKeepAlive = if (body.byteOrder == ByteOrder.BIG_ENDIAN) {
                (value.protocolLevel.toInt() and 0xFF shl 24) or
                    (value.connectFlags.raw.toInt() and 0xFF shl 16) or
                    (value.keepAlive.toInt() and 0xFFFF)
            } else {
                (value.protocolLevel.toInt() and 0xFF) or
                    (value.connectFlags.raw.toInt() and 0xFF shl 8) or
                    (value.keepAlive.toInt() and 0xFFFF shl 16)
            }
            body.writeInt(levelFlagsKeepAlive)
            // Writes the properties as a variable-byte-integer byte-length prefix followed by each
            // MqttPropertyCodec entry. This is the layout decode reads back. An empty list
            // produces a zero length.
            LengthPrefixedListEncoder.encode(body, BufferFactory.Default, MqttRemainingLengthCodec, value.properties, MqttPropertyCodec, context)

            // The client identifier is always written, with the same reserve-and-patch prefix as
            // the protocol name.
            val clientIdSizePosition = body.position()
            body.position(clientIdSizePosition + 2)
            val clientIdBodyStart = body.position()
            body.writeString(value.clientId, Charset.UTF8)
            val clientIdEndPosition = body.position()
            val clientIdByteCount = clientIdEndPosition - clientIdBodyStart
            if (clientIdByteCount > 0xFFFF) {
                throw EncodeException(
                    fieldPath = "Connect.clientId",
                    message = "UTF-8 byte length $clientIdByteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
                )
            }
            body.position(clientIdSizePosition)
            val clientIdPrefix = clientIdByteCount.toUInt()
            body.writeUByte(((clientIdPrefix shr 8) and 0xFFu).toUByte())
            body.writeUByte((clientIdPrefix and 0xFFu).toUByte())
            body.position(clientIdEndPosition)

            // The Will / username / password tail: each field is written only when its flag
            // is set, and a set flag with a null field is an error.
            if (value.connectFlags.willFlag) {
                // The three Will blocks each re-test willFlag and each demand their own field, so
                // a packet with willFlag set needs all three fields non-null.
                val willProperties = value.willProperties
                    ?: throw EncodeException(
                        fieldPath = "Connect.willProperties",
                        message = "@When(\"connectFlags.willFlag\") predicate is true but field is null",
                    )
                LengthPrefixedListEncoder.encode(body, BufferFactory.Default, MqttRemainingLengthCodec, willProperties, MqttPropertyCodec, context)
            }
            if (value.connectFlags.willFlag) {
                val willTopicString = value.willTopicString
                    ?: throw EncodeException(
                        fieldPath = "Connect.willTopicString",
                        message = "@When(\"connectFlags.willFlag\") predicate is true but field is null",
                    )
                // Same reserve, measure, check and patch sequence as for the protocol name.
                val willTopicStringSizePosition = body.position()
                body.position(willTopicStringSizePosition + 2)
                val willTopicStringBodyStart = body.position()
                body.writeString(willTopicString, Charset.UTF8)
                val willTopicStringEndPosition = body.position()
                val willTopicStringByteCount = willTopicStringEndPosition - willTopicStringBodyStart
                if (willTopicStringByteCount > 0xFFFF) {
                    throw EncodeException(
                        fieldPath = "Connect.willTopicString",
                        message = "UTF-8 byte length $willTopicStringByteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
                    )
                }
                body.position(willTopicStringSizePosition)
                val willTopicStringPrefix = willTopicStringByteCount.toUInt()
                body.writeUByte(((willTopicStringPrefix shr 8) and 0xFFu).toUByte())
                body.writeUByte((willTopicStringPrefix and 0xFFu).toUByte())
                body.position(willTopicStringEndPosition)
            }
            if (value.connectFlags.willFlag) {
                val willPayloadValue = value.willPayloadValue
                    ?: throw EncodeException(
                        fieldPath = "Connect.willPayloadValue",
                        message = "@When(\"connectFlags.willFlag\") predicate is true but field is null",
                    )
                // The payload length is measured from what OpaquePublishPayloadCodec actually
                // wrote. This matches decode, which bounds the payload by the same prefix.
                val sizePosition = body.position()
                body.position(sizePosition + 2)
                val bodyStart = body.position()
                OpaquePublishPayloadCodec.encode(body, willPayloadValue, context)
                val bodyEnd = body.position()
                val byteCount = bodyEnd - bodyStart
                // Because the limit is checked only after encoding, an oversized payload has
                // already been written into the body when this exception is thrown.
                if (byteCount > 0xFFFF) {
                    throw EncodeException(
                        fieldPath = "Connect.willPayloadValue",
                        message = "encoded payload byte length $byteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
                    )
                }
                body.position(sizePosition)
                val sizeUInt = byteCount.toUInt()
                body.writeUByte(((sizeUInt shr 8) and 0xFFu).toUByte())
                body.writeUByte((sizeUInt and 0xFFu).toUByte())
                body.position(bodyEnd)
            }
            // The username is written only when usernameFlag is set, and a null username with the
            // flag set is an error.
            if (value.connectFlags.usernameFlag) {
                val username = value.username
                    ?: throw EncodeException(
                        fieldPath = "Connect.username",
                        message = "@When(\"connectFlags.usernameFlag\") predicate is true but field is null",
                    )
                val usernameSizePosition = body.position()
                body.position(usernameSizePosition + 2)
                val usernameBodyStart = body.position()
                body.writeString(username, Charset.UTF8)
                val usernameEndPosition = body.position()
                val usernameByteCount = usernameEndPosition - usernameBodyStart
                if (usernameByteCount > 0xFFFF) {
                    throw EncodeException(
                        fieldPath = "Connect.username",
                        message = "UTF-8 byte length $usernameByteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
                    )
                }
                body.position(usernameSizePosition)
                val usernamePrefix = usernameByteCount.toUInt()
                body.writeUByte(((usernamePrefix shr 8) and 0xFFu).toUByte())
                body.writeUByte((usernamePrefix and 0xFFu).toUByte())
                body.position(usernameEndPosition)
            }
            // The password uses the same measured 2-byte prefix as the Will payload, with
            // OwnedBytesHandleCodec writing its raw bytes.
            if (value.connectFlags.passwordFlag) {
                val passwordValue = value.passwordValue
                    ?: throw EncodeException(
                        fieldPath = "Connect.passwordValue",
                        message = "@When(\"connectFlags.passwordFlag\") predicate is true but field is null",
                    )
                val sizePosition = body.position()
                body.position(sizePosition + 2)
                val bodyStart = body.position()
                // The prefix patched in below is the number of bytes this call advanced the
                // position by.
                OwnedBytesHandleCodec.encode(body, passwordValue, context)
                val bodyEnd = body.position()
                val byteCount = bodyEnd - bodyStart
                if (byteCount > 0xFFFF) {
                    throw EncodeException(
                        fieldPath = "Connect.passwordValue",
                        message = "encoded payload byte length $byteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
                    )
                }
                body.position(sizePosition)
                val sizeUInt = byteCount.toUInt()
                body.writeUByte(((sizeUInt shr 8) and 0xFFu).toUByte())
                body.writeUByte((sizeUInt and 0xFFu).toUByte())
                body.position(bodyEnd)
            }
        }

    /**
     * Peeks the remaining length of a [ControlPacketV5.Connect] frame in [stream] at
     * [baseOffset] and reports the total frame size (`1 + prefixBytes + declaredLength`)
     * once the whole frame is available, or NeedsMoreData otherwise. The peeked buffer is
     * freed afterwards.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        // At least two bytes are needed before anything can be measured: the fixed header byte and
        // the first remaining-length byte.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // Peeks up to five bytes starting just after the header byte, which is enough room for the
        // remaining-length field. A null peek is treated as not enough data yet.
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5)
            ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength = try {
                // Uses an empty context because only the length value is needed here, not a
                // packet.
                MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.empty)
            } catch (e: Throwable) {
                // Exceptions are matched by their class simple name. The listed out-of-bounds
                // kinds mean the length field ran past the peeked bytes and so count as
                // not-yet-complete, while any other exception is rethrown.
                when (e::class.simpleName) {
                    "BufferUnderflowException", "ArrayIndexOutOfBoundsException", "IndexOutOfBoundsException" ->
                        return PeekResult.NeedsMoreData
                    else -> throw e
                }
            }
            // The number of bytes the length field took, found from how far the decode moved the
            // peek buffer.
            val prefixBytes = framingPeek.position() - framingPeekStart
            // For example, a header byte plus a 2-byte length field declaring 200 gives a total of
            // 1 + 2 + 200 = 203.
            val total = 1 + prefixBytes + framingLength.toInt()
            // Complete is reported only when every byte of the frame is available from baseOffset
            // onward, so a following decode finds the whole body buffered.
            return if (stream.available() - baseOffset >= total) {
                PeekResult.Complete(total)
            } else {
                PeekResult.NeedsMoreData
            }
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }
}

package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.OwnedBytesHandleCodec
import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.buffer.codec.annotations.UseCodec

/**
 * Authentication Data wrapper for the wire codec.
 *
 * Authentication Data is binary data (2-byte length prefix + payload).
 * This @ProtocolMessage wrapper preserves the PropertyId and delegates
 * the binary value to [OwnedBytesHandleCodec].
 */
@PacketType(22)
@ProtocolMessage
data class AuthenticationData(
    val id: PropertyId = PropertyId(22u),
    @UseCodec(OwnedBytesHandleCodec::class)
    @LengthPrefixed
    val value: OwnedBytesHandle,
) : MqttProperty

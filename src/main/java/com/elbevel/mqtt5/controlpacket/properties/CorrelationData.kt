package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.OwnedBytesHandleCodec
import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.buffer.codec.annotations.UseCodec

/** Correlation Data is binary data (2-byte length prefix + payload), laid out as [AuthenticationData]. */
@PacketType(9)
@ProtocolMessage
data class CorrelationData(
    val id: PropertyId = PropertyId(9u),
    @UseCodec(OwnedBytesHandleCodec::class)
    @LengthPrefixed
    val value: OwnedBytesHandle,
) : MqttProperty

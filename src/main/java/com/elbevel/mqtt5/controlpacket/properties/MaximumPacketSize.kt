package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/** Maximum Packet Size: the largest packet, in bytes, the sender accepts. */
@PacketType(39)
@ProtocolMessage
data class MaximumPacketSize(
    val id: PropertyId = PropertyId(39u),
    val max: UInt,
) : MqttProperty

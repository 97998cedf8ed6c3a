package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/** Maximum QoS: one byte, 0 or 1; true when QoS 1 is the highest QoS the server supports. */
@PacketType(36)
@ProtocolMessage
data class MaximumQos(
    val id: PropertyId = PropertyId(36u),
    val qos1Allowed: Boolean,
) : MqttProperty

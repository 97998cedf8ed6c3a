package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/** Retain Available: whether the server supports retained messages. */
@PacketType(37)
@ProtocolMessage
data class RetainAvailable(
    val id: PropertyId = PropertyId(37u),
    val supported: Boolean,
) : MqttProperty

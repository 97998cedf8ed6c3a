package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/** Subscription Identifier Available: whether the server supports them. */
@PacketType(41)
@ProtocolMessage
data class SubscriptionIdentifierAvailable(
    val id: PropertyId = PropertyId(41u),
    val supported: Boolean,
) : MqttProperty

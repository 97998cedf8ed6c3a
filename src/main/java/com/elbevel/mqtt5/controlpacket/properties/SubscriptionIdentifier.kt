package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/** Subscription Identifier: a variable byte integer from 1 to 268,435,455. */
@PacketType(11)
@ProtocolMessage
data class SubscriptionIdentifier(
    val id: PropertyId = PropertyId(11u),
    val value: UInt,
) : MqttProperty

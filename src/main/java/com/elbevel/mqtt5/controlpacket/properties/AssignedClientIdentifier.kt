/*
 * Holds the Assigned Client Identifier property: a PropertyId, 18 by default, and a
 * length-prefixed string.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/**
 * 18 here matches the default id.
 */
@PacketType(18)
@ProtocolMessage
data class AssignedClientIdentifier(
    val id: PropertyId = PropertyId(18u),
    @LengthPrefixed
    val value: String,
) : MqttProperty

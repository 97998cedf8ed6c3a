/*
 * Authentication Method property: a length-prefixed string whose id defaults to 21, matching its
 * packet type.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@PacketType(21)
@ProtocolMessage
data class AuthenticationMethod(
    val id: PropertyId = PropertyId(21u),
    @LengthPrefixed
    val value: String,
) : MqttProperty

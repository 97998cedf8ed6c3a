/*
 * Pairs a property identifier, defaulting to 28 like @PacketType, with a string that the codec
 * writes behind a two-byte length prefix.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@ProtocolMessage
@PacketType(28)
data class ServerReference(
    val id: PropertyId = PropertyId(28u),
    @LengthPrefixed val value: String,
) : MqttProperty {
    constructor(value: String) : this(PropertyId(28u), value)
}

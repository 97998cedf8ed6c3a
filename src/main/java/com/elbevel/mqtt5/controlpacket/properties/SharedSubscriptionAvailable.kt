/*
 * Carries a property identifier, defaulting to 42 like @PacketType, with a Boolean flag; the
 * secondary constructor takes only the flag.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@ProtocolMessage
@PacketType(42)
data class SharedSubscriptionAvailable(
    val id: PropertyId = PropertyId(42u),
    val supported: Boolean,
) : MqttProperty {
    constructor(supported: Boolean) : this(PropertyId(42u), supported)
}

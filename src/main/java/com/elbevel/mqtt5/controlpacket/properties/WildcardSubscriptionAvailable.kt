/*
 * Carries whether wildcard subscriptions are supported, tagged with id 0x28, which the
 * one-argument constructor supplies.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@ProtocolMessage
@PacketType(0x28)
public data class WildcardSubscriptionAvailable(
    val id: PropertyId = PropertyId(0x28u),
    val supported: Boolean,
) : MqttProperty {
    public constructor(supported: Boolean) : this(PropertyId(0x28u), supported)
}

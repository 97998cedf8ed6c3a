/*
 * Carries the will delay interval as unsigned 32-bit seconds, tagged with id 0x18, which the
 * one-argument constructor fills in.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@ProtocolMessage
@PacketType(0x18)
public data class WillDelayInterval(
    val id: PropertyId = PropertyId(0x18u),
    val seconds: UInt,
) : MqttProperty {
    public constructor(seconds: UInt) : this(PropertyId(0x18u), seconds)
}

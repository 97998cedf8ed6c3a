/*
 * Holds one user property, a key and value string pair tagged with id 0x26; the two-argument
 * constructor fills in that id.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@ProtocolMessage
@PacketType(0x26)
public data class UserProperty(
    val id: PropertyId = PropertyId(0x26u),
    @LengthPrefixed val key: String,
    @LengthPrefixed val value: String,
) : MqttProperty {
    public constructor(key: String, value: String) : this(PropertyId(0x26u), key, value)
}

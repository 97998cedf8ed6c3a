package com.elbevel.mqtt.controlpacket

import kotlin.jvm.JvmInline

/**
 * The first byte of every MQTT control packet: the packet type in the high nibble, its flags in
 * the low nibble.
 */
@JvmInline
value class MqttFixedHeader(
    val raw: UByte,
) {
    val packetType: Int get() = raw.toInt() shr 4

    /** A PUBLISH with QoS 1 or 2 (flag bits 1 and 2) carries a packet identifier. */
    val publishHasPacketIdentifier: Boolean get() = packetType == 3 && (raw.toInt() shr 1 and 0x03) != 0
}

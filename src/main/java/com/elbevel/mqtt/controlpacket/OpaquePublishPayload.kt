package com.elbevel.mqtt.controlpacket

import com.elbevel.buffer.codec.Payload

/** A payload kept as the bytes that came on the wire, compared by content. */
class OpaquePublishPayload(
    val bytes: ByteArray,
) : Payload {
    override fun equals(other: Any?) = other is OpaquePublishPayload && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()

    override fun toString() = "OpaquePublishPayload(${bytes.size} bytes)"
}

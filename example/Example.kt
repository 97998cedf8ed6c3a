// Encodes a CONNECT and a PUBLISH, streams them back to back, then peeks and decodes each frame.
import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload
import com.elbevel.mqtt.controlpacket.OpaquePublishPayloadCodec
import com.elbevel.mqtt5.controlpacket.ConnectFlagsV5
import com.elbevel.mqtt5.controlpacket.ControlPacketV5
import com.elbevel.mqtt5.controlpacket.ControlPacketV5Codec
import com.elbevel.mqtt5.controlpacket.properties.SessionExpiryInterval

fun main() {
    // OpaquePublishPayloadCodec is the payload codec handed in, so PUBLISH payloads come back as
    // OpaquePublishPayload.
    val codec = ControlPacketV5Codec(OpaquePublishPayloadCodec)
    val connect = ControlPacketV5.Connect(
        MqttFixedHeader(0x10u), "MQTT", 5u, ConnectFlagsV5(0x82u), 60u, listOf(SessionExpiryInterval(300u)),
        "example-client", null, null, null, "user", null,
    )
    val publish = ControlPacketV5.Publish(
        MqttFixedHeader(0x32u), "sensors/temperature", 1u, emptyList(), OpaquePublishPayload("21.5".toByteArray()),
    )
    val sent = listOf(connect, publish)

    val stream = StreamProcessor()
    // Each packet is encoded into its own buffer, and appending them places the frames back to
    // back.
    for (packet in sent) stream.append(codec.encode(packet, EncodeContext(), BufferFactory.Default))

    // Peeking leaves the stream unconsumed, so offset marks where the next frame starts.
    var offset = 0
    for (packet in sent) {
        // The cast assumes the frame is already fully present; a NeedsMoreData result would fail
        // the cast.
        val size = (codec.peekFrameSize(stream, offset) as PeekResult.Complete).size
        // The peeked buffer spans exactly one frame, so decoding cannot run into the next one.
        val decoded = codec.decode(stream.peekBuffer(offset, size)!!, DecodeContext.empty)
        println("$size bytes: $decoded (equal to the one sent: ${decoded == packet})")
        offset += size
    }
}

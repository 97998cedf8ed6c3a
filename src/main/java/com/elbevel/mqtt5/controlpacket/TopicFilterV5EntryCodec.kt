/*
 * Reads and writes one topic filter through ShortLengthPrefix, so the byte count comes before the
 * UTF-8 text.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.Charset
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.mqtt5.controlpacket.properties.ShortLengthPrefix

/** The topic filter as UTF-8 behind a two-byte big-endian byte count. */
object TopicFilterV5EntryCodec {
    /**
     * The prefix is read first, and its value is the byte count handed to readString.
     */
    fun decode(buffer: ReadBuffer, context: DecodeContext): TopicFilterV5Entry =
        TopicFilterV5Entry(buffer.readString(ShortLengthPrefix.read(buffer), Charset.UTF8))

    /**
     * The string is written inside the block passed to ShortLengthPrefix.write, which puts the
     * count in front of it.
     */
    fun encode(buffer: WriteBuffer, value: TopicFilterV5Entry, context: EncodeContext) =
        ShortLengthPrefix.write(buffer, "TopicFilterV5Entry.topicFilter") { buffer.writeString(value.topicFilter, Charset.UTF8) }
}

/*
 * Reads and writes a SUBSCRIBE entry by reusing TopicFilterV5EntryCodec for the string, then the
 * options byte.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext

/** The topic filter, laid out as in [TopicFilterV5EntryCodec], then the options byte. */
object SubscriptionV5EntryCodec {
    fun decode(buffer: ReadBuffer, context: DecodeContext): SubscriptionV5Entry {
        val topicFilter = TopicFilterV5EntryCodec.decode(buffer, context).topicFilter
        // The options byte is read only after the whole prefixed string, which matches the write
        // order in encode.
        return SubscriptionV5Entry(topicFilter, buffer.readUByte())
    }

    fun encode(buffer: WriteBuffer, value: SubscriptionV5Entry, context: EncodeContext) {
        // The filter is wrapped in a TopicFilterV5Entry only so the shared codec can write it.
        TopicFilterV5EntryCodec.encode(buffer, TopicFilterV5Entry(value.topicFilter), context)
        buffer.writeUByte(value.options)
    }
}

/*
 * Builds its codec from StringPropertyCodec, passing the constructor, id getter and value getter.
 */
package com.elbevel.mqtt5.controlpacket.properties

object ResponseTopicCodec : StringPropertyCodec<ResponseTopic>("ResponseTopic.value", ::ResponseTopic, { it.id }, { it.value })

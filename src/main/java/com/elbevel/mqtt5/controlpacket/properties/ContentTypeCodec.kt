/*
 * Builds its codec from StringPropertyCodec, passing the constructor, id getter and value getter.
 */
package com.elbevel.mqtt5.controlpacket.properties

object ContentTypeCodec : StringPropertyCodec<ContentType>("ContentType.value", ::ContentType, { it.id }, { it.value })

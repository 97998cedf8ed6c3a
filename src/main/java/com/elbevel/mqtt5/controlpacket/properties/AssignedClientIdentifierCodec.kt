/*
 * Builds its codec from StringPropertyCodec, passing the constructor, id getter and value getter.
 */
package com.elbevel.mqtt5.controlpacket.properties

object AssignedClientIdentifierCodec : StringPropertyCodec<AssignedClientIdentifier>("AssignedClientIdentifier.value", ::AssignedClientIdentifier, { it.id }, { it.value })

// Stand-in for the maker's library de.braretix.permission.client (PermissionOffsetChecker):
// remembers the offsets of the records the permission producers wrote.
package de.braretix.permission.client

import java.util.concurrent.ConcurrentHashMap

class PermissionOffsetChecker {
    private val offsets = ConcurrentHashMap<String, Long>()

    fun recordSent(topic: String, partition: Int, offset: Long) {
        offsets.merge("$topic-$partition", offset, ::maxOf)
    }

    fun lastSentOffsets(): Map<String, Long> = offsets.toMap()
}

/*
 * Offset and page size; an Int offset is widened to Long.
 */
package de.braretix.chat.model

data class LimitOffset(val offset: Long, val limit: Int) : Offset {
    constructor(offset: Int, limit: Int) : this(offset.toLong(), limit)
}

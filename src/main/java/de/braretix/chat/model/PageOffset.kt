/*
 * An Offset given as page number and page size, compared by value.
 */
package de.braretix.chat.model

data class PageOffset(val page: Int, val size: Int) : Offset

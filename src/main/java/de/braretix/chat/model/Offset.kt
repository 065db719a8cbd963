/*
 * Models paging either as page and size or as offset and limit, and converts either form into a
 * Spring Pageable with an optional sort.
 */
package de.braretix.chat.model

import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

/**
 * Used to define offsets when fetching data from a datasource.
 */
sealed interface Offset {
  companion object {
    fun Offset.toPageable(sort: Sort = Sort.unsorted()): Pageable =
      when (this) {
        is PageOffset -> PageRequest.of(page, size, sort)
        is LimitOffset -> OffsetBasedPageRequest(offset, limit, sort)
      }

    /**
     * The row offset is page * size, so page 3 of size 20 gives LimitOffset(60, 20).
     */
    fun Offset.asLimitOffset(): LimitOffset =
      when (this) {
        is LimitOffset -> this
        is PageOffset -> LimitOffset(page * size, size)
      }
  }
}

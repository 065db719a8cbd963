/*
 * Implements Spring Data's Pageable with a raw row offset instead of a page index, so a page may
 * start at any row; navigation returns shifted copies.
 */
package de.braretix.chat.model

import java.io.Serializable

import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

data class OffsetBasedPageRequest(
  private val offset: Long = 0,
  private val limit: Int = 100,
  private val sort: Sort = Sort.unsorted(),
) : Pageable, Serializable {

  init {
    require(offset >= 0)
    require(limit >= 0)
  }

  /**
   * Integer division: offset 250 with limit 100 reports page 2.
   */
  override fun getPageNumber(): Int = Math.toIntExact(offset / limit)

  override fun getPageSize(): Int = limit

  override fun getOffset(): Long = offset

  override fun getSort(): Sort = sort

  override fun next(): Pageable = copy(offset = offset + limit)

  /**
   * Offset 50, limit 100: stepping back would go negative, so offset 0 is returned.
   */
  override fun previousOrFirst(): Pageable =
    if (hasPrevious()) copy(offset = offset - limit) else first()

  override fun first(): Pageable = OffsetBasedPageRequest(limit = limit, sort = sort)

  override fun hasPrevious(): Boolean = offset >= limit

  override fun withPage(pageNumber: Int): Pageable =
    copy(offset = pageNumber.toLong() * limit)
}

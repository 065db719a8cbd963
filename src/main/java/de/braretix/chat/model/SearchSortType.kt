/*
 * Sort orders of search results: by relevance or by activity.
 */
package de.braretix.chat.model

enum class SearchSortType {
    RELEVANCE,
    ACTIVITY,
}

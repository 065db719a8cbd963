/*
 * Sort orders of chat core search: by relevance or by activity.
 */
package de.braretix.chat.model

enum class ChatCoreSearchSortType {
    RELEVANCE,
    ACTIVITY,
}

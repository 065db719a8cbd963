/*
 * Tells a profile entry from a user group entry; there are only these two kinds.
 */
package de.braretix.chat.model

enum class PeopleItemType {
    PROFILE,
    USER_GROUP,
}

/*
 * Orders UserGroupIds by comparing the values their toCanonicalId returns.
 */
package de.braretix.chat.business

import de.braretix.chat.model.UserGroupId

/**
 * Comparator ordering [UserGroupId]s by [UserGroupId.toCanonicalId].
 */
class UserGroupIdComparator : Comparator<UserGroupId> {
    override fun compare(a: UserGroupId, b: UserGroupId): Int =
        compareValues(a.toCanonicalId(), b.toCanonicalId())
}

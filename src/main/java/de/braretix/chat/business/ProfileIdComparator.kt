/*
 * Orders ProfileIds by comparing the values their toCanonicalId returns.
 */
package de.braretix.chat.business

import de.braretix.chat.model.ProfileId

/**
 * Comparator ordering [ProfileId]s by [ProfileId.toCanonicalId].
 */
class ProfileIdComparator : Comparator<ProfileId> {
    override fun compare(a: ProfileId, b: ProfileId): Int =
        compareValues(a.toCanonicalId(), b.toCanonicalId())
}

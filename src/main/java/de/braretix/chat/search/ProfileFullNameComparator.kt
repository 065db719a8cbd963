package de.braretix.chat.search

import de.braretix.chat.business.model.Profile

/** Comparator to order profiles by full name */
class ProfileFullNameComparator : Comparator<Profile> {
    override fun compare(
        a: Profile,
        b: Profile,
    ) = compareValues(a.fullName, b.fullName)
}

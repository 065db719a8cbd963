package de.braretix.chat.search

import de.braretix.chat.business.model.Profile

/** Comparator to order profiles by full name */
class SolrIndexServiceCompanionGetTitleInlinedSortedByClosure<T> : Comparator<Profile> {
    override fun compare(p0: Profile, p1: Profile): Int {
        return compareValues(p0.fullName, p1.fullName)
    }
}

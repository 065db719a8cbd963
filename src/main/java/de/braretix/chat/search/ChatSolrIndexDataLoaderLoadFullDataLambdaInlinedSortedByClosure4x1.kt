package de.braretix.chat.search

import de.braretix.chat.business.model.Profile

/** Comparator to order by full name */
class ChatSolrIndexDataLoaderLoadFullDataLambdaInlinedSortedByClosure4x1<T> : Comparator<Profile> {
    override fun compare(
        p0: Profile,
        p1: Profile,
    ) = compareValues(p0.fullName, p1.fullName)
}

/*
 * Describes which changes to fetch: everything, or only changes since an instant, narrowed by
 * requirement flags.
 */
package de.braretix.chat.business.model

import java.time.Instant

sealed interface ChangeQuery {

    data object All : ChangeQuery

    data class Changed(
        val since: Instant,
        val requirements: Set<ChangeRequirement> = emptySet(),
    ) : ChangeQuery

    companion object {
        /**
         * True for All; for Changed only when the requirements contain INCLUDE_UNCERTAIN, so the
         * empty default excludes uncertain items.
         */
        val ChangeQuery.includeUncertain: Boolean
            get() = when (this) {
                is All -> true
                is Changed -> ChangeRequirement.INCLUDE_UNCERTAIN in requirements
            }
    }
}

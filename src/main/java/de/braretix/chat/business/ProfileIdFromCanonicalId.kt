package de.braretix.chat.business

import de.braretix.chat.model.ProfileId

/**
 * Function creating a [ProfileId] from a canonical ID string via the given [ProfileId.Companion] receiver.
 */
internal class ProfileIdFromCanonicalId(
    private val receiver: ProfileId.Companion,
) : (String) -> ProfileId {
    /**
     * Parsing, and any failure on bad input, is left to fromCanonicalId.
     */
    override fun invoke(canonicalId: String): ProfileId =
        receiver.fromCanonicalId(canonicalId)
}

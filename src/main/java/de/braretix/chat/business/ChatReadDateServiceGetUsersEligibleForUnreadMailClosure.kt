package de.braretix.chat.business

import de.braretix.chat.model.ProfileId

/**
 * Function creating a [ProfileId] from a canonical ID string via the given [ProfileId.Companion] receiver.
 */
internal class ChatReadDateServiceGetUsersEligibleForUnreadMailClosure(
    private val receiver: Any,
) : (String) -> ProfileId {
    override fun invoke(canonicalId: String): ProfileId =
        (receiver as ProfileId.Companion).fromCanonicalId(canonicalId)
}

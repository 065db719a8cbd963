/*
 * Keeps scheduled push notifications in memory, keyed by id, alongside a per-token state that
 * decides how each newly saved push combines with what is already pending for the same token.
 * Saving looks up the token's state and dispatches on the pair of state and push subtype. Each
 * resulting transition writes both maps together through the private replace, save or delete.
 * Deleting finds the push by id, then its token's state, and removes it through the same
 * transitions. All public operations run under one reentrant read-write lock, so the batch methods
 * can call the single-item ones while already holding the write lock.
 */
package de.braretix.chat.mobile.persistence

import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.mobile.model.MobileScheduledPushNotification
import java.time.Instant
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class MobileScheduledPushNotificationRepository {
    /**
     * Every pending push by id; this map and pushesForTokens are changed only through the private
     * replace, save and delete, so the two stay consistent.
     */
    private val scheduledPushes = mutableMapOf<MobilePushNotification.Id, MobileScheduledPushNotification>()
    /**
     * A token absent here is in the NoPushes state; NoPushes is never stored, because delete drops
     * the entry instead.
     */
    private val pushesForTokens = mutableMapOf<MobilePushNotification.Token, PushesForToken>()
    private val lock = ReentrantReadWriteLock()

    fun isEmpty(): Boolean =
        lock.read {
            scheduledPushes.isEmpty()
        }

    fun findDue(now: Instant): Sequence<MobileScheduledPushNotification> =
        lock.read {
            // findAll takes the read lock again, which the reentrant lock allows; the filter runs
            // lazily over the copied list after the lock is released. A push due exactly at now is
            // included.
            findAll().filter { scheduledPush -> scheduledPush.scheduledTime <= now }
        }

    fun findAll(): Sequence<MobileScheduledPushNotification> =
        lock.read {
            // Copies the values to a list so the returned sequence does not iterate the live map.
            scheduledPushes.values.toList().asSequence()
        }

    fun save(scheduledPush: MobileScheduledPushNotification) {
        lock.write {
            // Depending on the token's current state, the push may be stored, replace an earlier
            // one, delete one, or be ignored; see the add overloads below.
            getPushesForToken(scheduledPush.token).add(scheduledPush)
        }
    }

    fun delete(id: MobilePushNotification.Id) {
        lock.write {
            // Unknown ids are ignored; the token's state, not just the id, decides whether
            // anything is removed.
            findScheduledPushAndPushesForToken(id)?.let { (scheduledPush, pushesForToken) ->
                pushesForToken.remove(scheduledPush)
            }
        }
    }

    fun saveAll(scheduledPushes: List<MobileScheduledPushNotification>) {
        if (scheduledPushes.isEmpty()) {
            return
        }
        lock.write {
            // Each save takes the write lock again reentrantly, so readers never see a partly
            // applied batch.
            scheduledPushes.forEach(::save)
        }
    }

    fun deleteAll(ids: List<MobilePushNotification.Id>) {
        if (ids.isEmpty()) {
            return
        }
        lock.write {
            ids.forEach(::delete)
        }
    }

    /**
     * Unknown tokens get a fresh NoPushes; it is not stored until a transition writes a different
     * state.
     */
    private fun getPushesForToken(token: MobilePushNotification.Token): PushesForToken =
        pushesForTokens[token] ?: NoPushes(token)

    private fun findScheduledPushAndPushesForToken(
        id: MobilePushNotification.Id,
    ): Pair<MobileScheduledPushNotification, PushesForToken>? =
        scheduledPushes[id]?.let { scheduledPush ->
            scheduledPush to getPushesForToken(scheduledPush.token)
        }

    /**
     * The old id leaves the map before the new push and the token's updated state are written.
     */
    private fun replace(
        oldScheduledPushId: MobilePushNotification.Id,
        newScheduledPush: MobileScheduledPushNotification,
        updatedPushesForToken: PushesForToken,
    ) {
        scheduledPushes.remove(oldScheduledPushId)
        scheduledPushes[newScheduledPush.id] = newScheduledPush
        pushesForTokens[updatedPushesForToken.token] = updatedPushesForToken
    }

    private fun save(scheduledPush: MobileScheduledPushNotification, updatedPushesForToken: PushesForToken) {
        scheduledPushes[scheduledPush.id] = scheduledPush
        pushesForTokens[updatedPushesForToken.token] = updatedPushesForToken
    }

    private fun delete(scheduledPushId: MobilePushNotification.Id, updatedPushesForToken: PushesForToken) {
        scheduledPushes.remove(scheduledPushId)
        // An empty state removes the token entry, so absence keeps meaning no pushes.
        if (updatedPushesForToken is NoPushes) {
            pushesForTokens.remove(updatedPushesForToken.token)
        } else {
            pushesForTokens[updatedPushesForToken.token] = updatedPushesForToken
        }
    }

    private sealed interface PushesForToken {
        val token: MobilePushNotification.Token
    }

    private data class NoPushes(
        override val token: MobilePushNotification.Token,
    ) : PushesForToken

    // A single pending chat update push for the token
    private data class FirstChatUpdatePush(
        override val token: MobilePushNotification.Token,
        val id: MobilePushNotification.Id,
    ) : PushesForToken

    private data class AllNewChatMessagePushes(
        override val token: MobilePushNotification.Token,
        val ids: Set<MobilePushNotification.Id>,
    ) : PushesForToken {
        /**
         * True only for a one-element set holding exactly this id; an empty set gives false.
         */
        fun containsOnly(id: MobilePushNotification.Id): Boolean = ids == setOf(id)
    }

    /**
     * Both the state and the push are smart-cast, so the member overload for that exact pair is
     * called.
     */
    private fun PushesForToken.add(scheduledPush: MobileScheduledPushNotification) {
        when (this) {
            is FirstChatUpdatePush -> when (scheduledPush) {
                is MobileScheduledPushNotification.ChatUpdate -> add(scheduledPush)
                is MobileScheduledPushNotification.NewChatMessage -> add(scheduledPush)
            }

            is AllNewChatMessagePushes -> when (scheduledPush) {
                is MobileScheduledPushNotification.ChatUpdate -> add(scheduledPush)
                is MobileScheduledPushNotification.NewChatMessage -> add(scheduledPush)
            }

            is NoPushes -> when (scheduledPush) {
                is MobileScheduledPushNotification.ChatUpdate -> add(scheduledPush)
                is MobileScheduledPushNotification.NewChatMessage -> add(scheduledPush)
            }
        }
    }

    private fun PushesForToken.remove(scheduledPush: MobileScheduledPushNotification) {
        when (this) {
            is FirstChatUpdatePush -> remove(scheduledPush)
            is AllNewChatMessagePushes -> remove(scheduledPush)
            is NoPushes -> Unit
        }
    }

    private fun FirstChatUpdatePush.add(scheduledPush: MobileScheduledPushNotification.ChatUpdate) {
        // A chat update with a different id is dropped while the first one is pending.
        if (scheduledPush.id == id) {
            save(scheduledPush, this)
        }
    }

    private fun FirstChatUpdatePush.add(scheduledPush: MobileScheduledPushNotification.NewChatMessage) {
        // A new message supersedes the pending chat update. The update is removed from
        // scheduledPushes, and the state becomes a message set holding only the new id.
        replace(id, scheduledPush, AllNewChatMessagePushes(token, setOf(scheduledPush.id)))
    }

    private fun AllNewChatMessagePushes.add(scheduledPush: MobileScheduledPushNotification.ChatUpdate) {
        // Example: with state {M1}, a chat update with id M1 overwrites M1 and switches to
        // FirstChatUpdatePush(M1). With state {M1, M2}, the same update deletes M1 and leaves
        // {M2}. An id outside the set is ignored.
        if (containsOnly(scheduledPush.id)) {
            save(scheduledPush, FirstChatUpdatePush(token, scheduledPush.id))
        } else if (ids.contains(scheduledPush.id)) {
            // The set held at least two ids here, so the shrunk set is never empty and is stored
            // rather than dropped.
            delete(scheduledPush.id, copy(ids = ids - scheduledPush.id))
        }
    }

    private fun AllNewChatMessagePushes.add(scheduledPush: MobileScheduledPushNotification.NewChatMessage) {
        // Saving an id already in the set overwrites that push and leaves the set unchanged.
        save(scheduledPush, copy(ids = ids + scheduledPush.id))
    }

    private fun NoPushes.add(scheduledPush: MobileScheduledPushNotification.ChatUpdate) {
        save(scheduledPush, FirstChatUpdatePush(token, scheduledPush.id))
    }

    private fun NoPushes.add(scheduledPush: MobileScheduledPushNotification.NewChatMessage) {
        save(scheduledPush, AllNewChatMessagePushes(token, setOf(scheduledPush.id)))
    }

    private fun FirstChatUpdatePush.remove(scheduledPush: MobileScheduledPushNotification) {
        if (id == scheduledPush.id) {
            // Removing the only pending push drops the token entry through delete.
            delete(scheduledPush.id, NoPushes(token))
        }
    }

    private fun AllNewChatMessagePushes.remove(scheduledPush: MobileScheduledPushNotification) {
        if (containsOnly(scheduledPush.id)) {
            delete(scheduledPush.id, NoPushes(token))
        } else if (ids.contains(scheduledPush.id)) {
            // At least two ids were held, so the remaining set stays stored for the token.
            delete(scheduledPush.id, copy(ids = ids - scheduledPush.id))
        }
    }
}

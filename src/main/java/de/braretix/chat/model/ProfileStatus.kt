/*
 * Lifecycle state of a profile, with one getter per state and profileStatusOf to combine the three
 * flags of a record.
 */
package de.braretix.chat.model

enum class ProfileStatus {
    ACTIVE,
    DEACTIVATED,
    BLOCKED,
    DELETED;

    companion object {
        val ProfileStatus.active: Boolean
            get() = this == ACTIVE

        val ProfileStatus.deactivated: Boolean
            get() = this == DEACTIVATED

        val ProfileStatus.blocked: Boolean
            get() = this == BLOCKED

        val ProfileStatus.deleted: Boolean
            get() = this == DELETED

        /**
         * Deleted wins over blocked, and blocked over inactive. Example: active false, blocked
         * false, deleted false gives DEACTIVATED.
         */
        fun profileStatusOf(active: Boolean, blocked: Boolean, deleted: Boolean): ProfileStatus =
            when {
                deleted -> DELETED
                blocked -> BLOCKED
                !active -> DEACTIVATED
                else -> ACTIVE
            }
    }
}

package de.braretix.chat.business

/**
 * Which messages to load around an offset: [OLDER] ones, [NEWER] ones, or [BOTH] (half the limit on each side).
 */
enum class LoadDirection {
    OLDER,
    NEWER,
    BOTH,
}

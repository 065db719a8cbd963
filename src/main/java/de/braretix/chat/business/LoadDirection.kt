package de.braretix.chat.business

/**
 * Which messages to load around an offset: [OLDER] ones or [NEWER] ones.
 */
enum class LoadDirection {
    OLDER,
    NEWER,
}

/*
 * Holds one named setting as a string value with its last change time, which Jackson writes as a
 * number rather than a string.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import java.time.Instant

data class MobileSetting(
    val id: SettingId,
    val value: String,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val modifyDate: Instant,
) {
    enum class SettingId {
        JUCO_VERSION,
        CREATE_ONE_ON_ONE_CHAT,
        CREATE_MULTI_USER_CHAT,
        EDIT_CHAT_MESSAGE_MAX_SECONDS,
        REACT,
        MULTI_USER_CHAT_ICONS,
        MULTI_USER_CHAT_ICON_PREVIEW,
    }
}

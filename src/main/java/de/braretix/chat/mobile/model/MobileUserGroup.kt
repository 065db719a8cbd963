package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonFormat.Shape.NUMBER
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.UserGroupId
import java.time.Instant

data class MobileUserGroup(
    val id: UserGroupId,
    val name: String,
    @get:JsonFormat(shape = NUMBER)
    val modifyDate: Instant,
) {
    companion object {
        fun UserGroup.toMobileUserGroup() = MobileUserGroup(
            id = id,
            name = name,
            modifyDate = updatedAt,
        )
    }
}

package de.braretix.chat.application.model

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId

/** One hit of the suggest search: a chat of the caller, or a profile or user group found by the People service. */
sealed class SearchResultDto<A, B>(val type: Type) {
    abstract val id: A
    abstract val item: B

    enum class Type {
        CHAT,
        PROFILE,
        USER_GROUP,
    }

    data class ChatResult(override val id: ChatId, override val item: ChatDto) :
        SearchResultDto<ChatId, ChatDto>(Type.CHAT)

    data class ProfileResult(override val id: ProfileId, override val item: ProfileDto) :
        SearchResultDto<ProfileId, ProfileDto>(Type.PROFILE)

    data class UserGroupResult(override val id: UserGroupId, override val item: UserGroupDto) :
        SearchResultDto<UserGroupId, UserGroupDto>(Type.USER_GROUP)

    data class UserGroupDto(val id: UserGroupId, val name: String)

    companion object {
        fun UserGroup.toUserGroupDto() = UserGroupDto(id, name)
    }
}

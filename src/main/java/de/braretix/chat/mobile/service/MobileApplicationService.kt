package de.braretix.chat.mobile.service

import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.model.ProfileId
import org.springframework.stereotype.Service

@Service
class MobileApplicationService(private val chatReadDateService: ChatReadDateService) {

    /** The iOS badge of each profile: its unread messages over all its chats. */
    fun getIosUnreadMessageCounts(profileIds: Set<ProfileId>): Map<ProfileId, Long> =
        chatReadDateService.getUnreadMessageCounts(profileIds)
}

package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbPersonMention
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface PersonMentionRepository : JpaRepository<DbPersonMention, UUID> {
    fun deleteByChatMessageId(chatMessageId: UUID)
}

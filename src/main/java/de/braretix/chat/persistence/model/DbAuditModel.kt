/*
 * Base for JPA entities that carry creation and modification timestamps, which the registered
 * auditing listener fills in rather than subclasses.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.EntityListeners
import jakarta.persistence.MappedSuperclass
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener
import java.io.Serializable
import java.time.Instant

/**
 * @constructor default constructor for JPA
 */
@Suppress("MappedSuperclassWithoutEntityListener")
@MappedSuperclass
@EntityListeners(AuditingEntityListener::class)
abstract class DbAuditModel : Serializable {

    /**
     * Set when the entity is first saved; updatable = false keeps later updates from changing it.
     */
    @CreatedDate
    @Column(nullable = false, updatable = false)
    var createdAt: Instant? = null

    /**
     * Null in Kotlin until the listener sets it, though the column rejects null.
     */
    @LastModifiedDate
    @Column(nullable = false)
    var updatedAt: Instant? = null
}

/*
 * Converts between the business Profile and the JPA entity stored in the "Profile" table, using
 * two extension functions in the companion. toDbProfile turns the profile id into its canonical
 * string and splits the status into three boolean columns; toProfile reverses both steps. Audit
 * timestamps live on DbAuditModel, not in the constructor, so each direction copies them
 * separately.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.ProfileStatus.Companion.active
import de.braretix.chat.model.ProfileStatus.Companion.blocked
import de.braretix.chat.model.ProfileStatus.Companion.deleted
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant

@Entity
@Table(name = "Profile")
data class DbProfile(
    @Id var id: String,
    var email: String?,
    var fullName: String,
    var firstName: String,
    var lastName: String,
    var profileUrl: String?,
    var imageUrl: String,
    var active: Boolean,
    var blocked: Boolean,
    var deleted: Boolean,
) : DbAuditModel() {
    companion object {
        fun Profile.toDbProfile(): DbProfile {
            return DbProfile(
                id = this.id.toCanonicalId(),
                email = this.email,
                fullName = this.fullName,
                firstName = this.firstName,
                lastName = this.lastName,
                profileUrl = this.profileUrl,
                imageUrl = this.imageUrl,
                active = status.active,
                blocked = status.blocked,
                deleted = status.deleted,
            ).also {
                // The timestamps are set inside also because they are DbAuditModel properties, not
                // constructor parameters of DbProfile.
                it.createdAt = this.createdAt
                it.updatedAt = this.updatedAt
            }
        }

        fun DbProfile.toProfile(): Profile {
            // The status is rebuilt from the three flags through profileStatusOf. checkNotNull
            // throws IllegalStateException if either audit timestamp on the entity is still null.
            return Profile(
                id = ProfileId.fromCanonicalId(this.id),
                email = this.email,
                fullName = this.fullName,
                firstName = this.firstName,
                lastName = this.lastName,
                profileUrl = this.profileUrl,
                imageUrl = this.imageUrl,
                status = ProfileStatus.profileStatusOf(this.active, this.blocked, this.deleted),
                createdAt = checkNotNull(this.createdAt),
                updatedAt = checkNotNull(this.updatedAt),
            )
        }
    }
}

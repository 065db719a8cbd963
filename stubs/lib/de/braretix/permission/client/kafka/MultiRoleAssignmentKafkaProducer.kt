// Stand-in for the maker's library de.braretix.permission.client (kafka.MultiRoleAssignmentKafkaProducer):
// writes all role assignments of one item (key item id) to topic just.permission.roleAssignments.
package de.braretix.permission.client.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.PermissionOffsetChecker
import de.braretix.permission.client.model.Role
import java.time.Clock
import org.apache.kafka.clients.producer.ProducerRecord

class MultiRoleAssignmentKafkaProducer(
    private val producer: KafkaCleaningProducer<String, String>,
    private val offsetChecker: PermissionOffsetChecker,
    private val clock: Clock
) {
    /** [assignments]: role -> canonical ids of the subjects holding it; replaces all assignments of the item. */
    fun sendAssignments(itemId: String, assignments: Map<Role, Set<String>>) {
        val value = mapOf(
            "itemId" to itemId,
            "assignments" to assignments.map { (role, subjects) ->
                mapOf("name" to role.name, "itemId" to role.itemId, "subjects" to subjects.sorted())
            },
            "updatedAt" to clock.instant().toString()
        )
        producer.send(ProducerRecord(TOPIC, itemId, MAPPER.writeValueAsString(value)))
    }

    companion object {
        const val TOPIC = "just.permission.roleAssignments"
        private val MAPPER = ObjectMapper()
    }
}

/*
 * Maps ids to permission roles; action roles pair an action name with the item id.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role

sealed interface PermissionRole {
  fun toPermissionItemId(): String

  fun toRole(): Role

  fun toActionRole(action: PermissionAction): Role {
    return Role.itemRole(action.actionName, toPermissionItemId())
  }
}

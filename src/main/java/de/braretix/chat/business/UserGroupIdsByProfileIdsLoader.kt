/*
 * Exposes the repository's profile-to-user-group lookup as a plain function by delegating invoke
 * to it.
 */
package de.braretix.chat.business

import de.braretix.chat.persistence.UserGroupMemberRepository

internal class UserGroupIdsByProfileIdsLoader(userGroupMemberRepository: UserGroupMemberRepository) : (Set<String>) -> Map<String, Set<String>> by userGroupMemberRepository::findUserGroupIdByProfileIds

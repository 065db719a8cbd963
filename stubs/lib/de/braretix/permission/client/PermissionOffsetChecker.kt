// Stand-in for the maker's library de.braretix.permission.client (PermissionOffsetChecker):
// handed to the permission producers; nothing here reads it.
package de.braretix.permission.client

class PermissionOffsetChecker

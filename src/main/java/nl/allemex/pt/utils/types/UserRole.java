/*
 * Enumerates user roles: admin, monitor and support.
 */
package nl.allemex.pt.utils.types;

public enum UserRole {
    ADMIN, MONITOR, SUPPORT

}

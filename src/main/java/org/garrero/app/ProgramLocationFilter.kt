/*
 * Enumerates three location filter choices: ALL, IN_PERSON and ONLINE.
 */
package org.garrero.app

enum class ProgramLocationFilter {
    ALL,
    IN_PERSON,
    ONLINE
}

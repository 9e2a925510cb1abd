/*
 * Describes one program row for list display, with schedule, location, status and registration
 * fields, plus area fields that default to null; its derived checks pass these fields to top-level
 * helper functions.
 */
package org.garrero.app

data class ProgramListItem(
    val id: String,
    val title: String,
    val startAt: String,
    val endAt: String?,
    val startAtEpochMs: Long,
    val endAtEpochMs: Long?,
    val locationKind: String,
    val locationName: String?,
    val status: String,
    val registrationRequirement: String,
    val registrationAvailability: String,
    val sourceUrl: String,
    val registrationUrl: String?,
    val verifiedAt: String,
    val areaId: String? = null,
    val areaName: String? = null
) {
    /**
     * Recomputed on every read from the source URL, registration URL and requirement, so a copy
     * made with changed fields never carries a stale value.
     */
    val hasDistinctRegisterUrl: Boolean
        get() = hasDistinctRegistrationUrl(
            sourceUrl = sourceUrl,
            registrationUrl = registrationUrl,
            requirement = registrationRequirement
        )

    /**
     * The caller supplies the clock value, so the result depends only on the item's timing fields,
     * its status and nowEpochMs.
     */
    fun isActiveAt(nowEpochMs: Long): Boolean =
        isProgramActiveAt(startAtEpochMs, endAtEpochMs, status, nowEpochMs)

    /**
     * Takes the same inputs as isActiveAt but asks a separate helper, so the two checks can give
     * different answers for the same instant.
     */
    fun isInProgressAt(nowEpochMs: Long): Boolean =
        isProgramInProgressAt(startAtEpochMs, endAtEpochMs, status, nowEpochMs)
}

/*
 * Captures a feed client, timestamp and manual flag at construction and passes them unchanged to
 * the repository's public feed check.
 */
package org.garrero.app

internal class ProgramsSyncChecker(
    private val programsRepository: ProgramsRepository,
    private val programsFeed: ProgramsFeedClient,
    private val nowMs: Long,
    private val manual: Boolean
) {
    suspend operator fun invoke(): ProgramsSyncResult? {
        return programsRepository.checkPublicFeed(
            programsFeed,
            nowMs,
            manual
        )
    }
}

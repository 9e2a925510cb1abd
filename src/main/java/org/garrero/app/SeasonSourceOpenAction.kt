/*
 * Click action for one season record's source link: invoking it passes that record's source URL,
 * the URI handler and linkError to activitySeasonScreenOpenMdc.
 */
package org.garrero.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

internal class SeasonSourceOpenAction(
    val season: SeasonRecord,
    val uriHandler: UriHandler,
    val linkError: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        activitySeasonScreenOpenMdc(uriHandler, linkError, season.source.url)
    }
}

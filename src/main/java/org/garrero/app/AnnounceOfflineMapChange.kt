/*
 * Speaks the controller's announcement through accessibility.
 */
package org.garrero.app

import android.view.View

internal fun announceOfflineMapChange(controller: OfflineMapController, view: View) {
    // Needs a positive sequence and non-empty text.
    if (controller.announcementSeq > 0 && controller.announcement.isNotEmpty()) {
        view.announceForAccessibility(controller.announcement)
    }
}

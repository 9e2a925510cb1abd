/*
 * Selects which offline basemap badge, if any, to show.
 */
package org.garrero.app

enum class OfflineBasemapBadgeMode {
    NONE,
    SAVED_MAP,
    NO_BASEMAP
}

/*
 * Categorizes offline map failures: offline, storage, tile limit, or generic.
 */
package org.garrero.app

enum class OfflineMapErrorReason {
    OFFLINE,
    STORAGE,
    TILE_LIMIT,
    GENERIC
}

/*
 * Only two catalog display modes exist: a list or a map.
 */
package org.garrero.app

enum class CatalogViewMode {
    LIST,
    MAP,
}

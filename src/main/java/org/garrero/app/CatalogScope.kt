/*
 * Names the three catalog scopes that catalogScopeOf chooses between.
 */
package org.garrero.app

enum class CatalogScope { STATEWIDE, PACIFIC_PILOT, OFFLINE_GENERIC }

package org.garrero.app

/**
 * Kind of heading for the active notices: closures only, notices only, or a mix of both.
 */
enum class ActiveNoticesHeadingKind { CLOSURES_ONLY, NOTICES_ONLY, MIXED }

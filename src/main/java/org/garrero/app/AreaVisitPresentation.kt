/*
 * Helpers that put closure notices first, choose the notice heading kind and tidy visit item text.
 */
package org.garrero.app

import java.util.Locale

fun sortClosureNotices(closures: List<AreaClosureNotice>?): List<AreaClosureNotice> {
  if (closures.isNullOrEmpty()) return emptyList()
  // filter keeps the original order, so closures keep their relative order ahead of the other
  // notices.
  val closure = closures.filter { it.kind == "closure" }
  val other = closures.filter { it.kind != "closure" }
  return closure + other
}

fun activeNoticesHeadingKind(closures: List<AreaClosureNotice>): ActiveNoticesHeadingKind {
  val hasClosure = closures.any { it.kind == "closure" }
  val hasNonClosure = closures.any { it.kind != "closure" }
  return when {
    hasClosure && hasNonClosure -> ActiveNoticesHeadingKind.MIXED
    // An empty list has neither kind and falls to NOTICES_ONLY.
    hasClosure -> ActiveNoticesHeadingKind.CLOSURES_ONLY
    else -> ActiveNoticesHeadingKind.NOTICES_ONLY
  }
}

/**
 * Example: "  ranger hike " becomes "Ranger hike". Only the first character changes.
 */
fun formatVisitListItem(raw: String): String =
  raw
    .trim()
    .replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase(Locale.US) else ch.toString() }

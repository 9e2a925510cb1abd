/*
 * Checks the pure helpers behind an area's notices: closure sorting, the heading kind for a list,
 * and tidying a visit list item.
 */
package org.garrero.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules under an area's notices: closures first, a heading naming the kinds, tidy list items. */
class AreaDetailRulesTest {
    @Test fun closuresComeFirstAndNameTheHeading() {
        val notices = listOf("notice", "closure", "notice", "closure").mapIndexed { i, kind -> AreaClosureNotice(kind, "$i", "") }
        val sorted = sortClosureNotices(notices)
        // Indices become titles, so closures 1 and 3 lead and notices 0 and 2 follow, each kind
        // keeping its input order.
        assertEquals(listOf("1", "3", "0", "2"), sorted.map { it.title })
        assertEquals(ActiveNoticesHeadingKind.MIXED, activeNoticesHeadingKind(sorted))
        assertEquals(ActiveNoticesHeadingKind.CLOSURES_ONLY, activeNoticesHeadingKind(sorted.take(2)))
        assertEquals(ActiveNoticesHeadingKind.NOTICES_ONLY, activeNoticesHeadingKind(sorted.drop(2)))
        assertEquals("Ranger hike", formatVisitListItem("  ranger hike "))
    }
}

/*
 * Writes a minimal PDF by hand and checks that withPdfRenderer opens it and reports its page
 * count.
 */
package org.garrero.app

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AreaPdfRendererTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun opensAThreePagePdf() {
        // Objects 3 to 5 are the pages, matching the three Kids and Count 3 in the page tree
        // written below.
        val pages = (3..5).joinToString("\n") { "$it 0 obj << /Type /Page /Parent 2 0 R >> endobj" }
        val file = folder.newFile("three.pdf")
        file.writeText(
            "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
                "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >> endobj\n$pages\n" +
                "trailer << /Root 1 0 R >>\n%%EOF\n",
        )
        assertEquals(3, file.withPdfRenderer { it.pageCount })
    }
}

/*
 * Names an area PDF's directory as the lowercase hex SHA-256 of the area id and kind name, joined
 * by a newline.
 */
package org.garrero.app

import java.security.MessageDigest

data class AreaPdfKey(
    val areaId: String,
    val kind: AreaPdfKind,
) {
    fun directoryName(): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$areaId\n${kind.name}".encodeToByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
}

package org.garrero.app

import org.junit.rules.ExternalResource

/**
 * The databases are process-wide singletons, and Robolectric keeps them from one test to the
 * next: this rule closes and forgets them before each test, so every test starts from a fresh
 * install.
 */
class FreshAppData : ExternalResource() {
    override fun before() {
        for (type in listOf(CatalogDatabase::class.java, ProgramsDatabase::class.java, UserDataDatabase::class.java)) {
            val field = type.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? androidx.room.RoomDatabase)?.close()
            field.set(null, null)
        }
    }
}

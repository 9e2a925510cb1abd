/*
 * Defines the Room catalog database of areas, trails, area geometry and catalog metadata at schema
 * version 6, and gives out one shared instance per process. getInstance builds it lazily on the
 * application context and registers the migrations that carry an older file forward from version
 * 2. The early migrations only add nullable columns. The last one recomputes county search text
 * from stored JSON. A starting version with no migration chain to 6 drops all tables and starts
 * empty instead of failing.
 */
package org.garrero.app

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.serialization.json.Json

@Database(
    entities = [
        AreaEntity::class,
        TrailEntity::class,
        AreaGeometryEntity::class,
        CatalogMetaEntity::class,
    ],
    version = 6,
    exportSchema = true,
)
abstract class CatalogDatabase : RoomDatabase() {
    abstract fun catalogDao(): CatalogDao

    companion object {
        /**
         * Volatile so that a thread which skips the lock still sees an instance another thread has
         * fully published.
         */
        @Volatile
        private var instance: CatalogDatabase? = null

        internal val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get NULL in the new column. Room then checks the table against the
                // expected schema, so the column type must match the entity.
                db.execSQL("ALTER TABLE areas ADD COLUMN brochureJson TEXT")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE areas ADD COLUMN officialMapJson TEXT")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE catalog_meta ADD COLUMN areasVerifiedAt TEXT")
                db.execSQL("ALTER TABLE catalog_meta ADD COLUMN areasSnapshotSha256 TEXT")
                db.execSQL("ALTER TABLE catalog_meta ADD COLUMN lastAreasCheckAt INTEGER")
            }
        }

        // Rebuilds the county search text of every area from its stored county list.
        internal val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Ids and indexes are collected into a list first, so the cursor is closed before
                // any update runs. A malformed countiesJson makes the decode throw, and the
                // migration fails.
                val countyIndexes = db.query("SELECT id, countiesJson FROM areas WHERE countiesJson IS NOT NULL").use { rows ->
                    buildList {
                        while (rows.moveToNext()) {
                            val counties = Json.decodeFromString<List<String>>(rows.getString(1))
                            add(rows.getString(0) to buildCountySearchIndex(counties))
                        }
                    }
                }
                db.compileStatement("UPDATE areas SET countiesSearch = ? WHERE id = ?").use { update ->
                    countyIndexes.forEach { (areaId, countyIndex) ->
                        update.bindString(1, countyIndex)
                        update.bindString(2, areaId)
                        update.executeUpdateDelete()
                    }
                }
            }
        }

        fun getInstance(context: Context): CatalogDatabase {
            return instance ?: synchronized(this) {
                // This second null check inside the lock stops two threads that both saw null from
                // each building a database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CatalogDatabase::class.java,
                    "garrero_catalog.db",
                )
                    .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                    .fallbackToDestructiveMigration(dropAllTables = true)
                    .build()
                    .also { instance = it }
            }
        }
    }
}

/*
 * Concrete Room database behind UserDataDatabase. It supplies the open delegate that creates,
 * drops and validates the saved_areas table, and the invalidation tracker that watches that table.
 * It also provides table clearing and a DAO that is built once. Room calls createOpenDelegate when
 * opening the file: on a fresh file, createAllTables builds saved_areas and room_master_table, and
 * onValidateSchema compares the live table with the expected columns.
 */
package org.garrero.app

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.DBUtil
import androidx.room.util.TableInfo
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["CLASS_NAME_INCORRECT", "DEPRECATION"])
internal class UserDataDatabase_Impl : UserDataDatabase() {
    /**
     * Kotlin's lazy is synchronized by default, so the first savedAreaDao() call makes exactly one
     * SavedAreaDao_Impl per database.
     */
    private val _savedAreaDao: Lazy<SavedAreaDao> = lazy {
        SavedAreaDao_Impl(this)
    }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Version 1 matches @Database(version = 1), and the string written to room_master_table on
        // creation is the same as the first string here.
        val _openDelegate = object : RoomOpenDelegate(1, "436e58d6d48db0a9695fcd407e37fdb5",
                "da37aa5fed5841295ce92bb946105fab") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // areaId is the primary key, so the table holds at most one row per areaId, and
                // neither column accepts NULL.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `saved_areas` (`areaId` TEXT NOT NULL, `savedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`areaId`))")
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '436e58d6d48db0a9695fcd407e37fdb5')")
            }

            // Drops only saved_areas and leaves room_master_table in place.
            public override fun dropAllTables(connection: SQLiteConnection) {
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `saved_areas`")
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection): Unit {
                DBUtil.dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection): Unit {
            }

            // Compares the expected layout with the one read from the file. TableInfo equality
            // covers columns, foreign keys and indices, so any difference fails validation, and
            // both layouts appear in the message.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsSavedAreas: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The fourth argument is the primary-key position: 1 makes areaId the first key
                // column, and the 0 on savedAtEpochMs means it is not in the key.
                _columnsSavedAreas.put("areaId", TableInfo.Column("areaId", "TEXT", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSavedAreas.put("savedAtEpochMs", TableInfo.Column("savedAtEpochMs", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysSavedAreas: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSavedAreas: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSavedAreas: TableInfo = TableInfo("saved_areas", _columnsSavedAreas,
                        _foreignKeysSavedAreas, _indicesSavedAreas)
                val _existingSavedAreas: TableInfo = TableInfo.read(connection, "saved_areas")
                if (!_infoSavedAreas.equals(_existingSavedAreas)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            "saved_areas(org.garrero.app.SavedAreaEntity).\n Expected:\n" + _infoSavedAreas +
                            "\n Found:\n" + _existingSavedAreas)
                }
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
        // There are no shadow or view tables, so saved_areas is the only table observed.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "saved_areas")
    }

    public override fun clearAllTables() {
        // Deletes the rows of saved_areas only; the table itself stays.
        super.performClear(false, "saved_areas")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // Lists the converters that SavedAreaDao_Impl reports as required, keyed by the DAO class.
        _typeConvertersMap.put(SavedAreaDao::class, SavedAreaDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    public override
            fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
            List<Migration> {
        // This list is empty because the schema defines no auto migrations, consistent with the
        // empty spec set above.
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Every call returns the same DAO that the lazy field holds.
     */
    public override fun savedAreaDao(): SavedAreaDao = _savedAreaDao.value
}

package org.garrero.app

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CatalogDatabase_Impl : CatalogDatabase() {
  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "2de219ea05708783acb1174bd32b5968", "dd9a6b69d88baa5583fe2c6881148e3a") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_meta` (`id` INTEGER NOT NULL, `revision` TEXT NOT NULL, `publishedAt` TEXT, `totalAreaCount` INTEGER NOT NULL, `areasWithTrailsCount` INTEGER NOT NULL, `totalTrailCount` INTEGER NOT NULL, `areasWithActivitiesCount` INTEGER NOT NULL, `importedAtEpochMs` INTEGER NOT NULL, `areasVerifiedAt` TEXT, `areasSnapshotSha256` TEXT, `lastAreasCheckAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `areas` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `nameSearch` TEXT NOT NULL, `countiesJson` TEXT, `countiesSearch` TEXT NOT NULL, `activitiesJson` TEXT, `accessNote` TEXT, `amenitiesJson` TEXT, `accessHours` TEXT, `closuresJson` TEXT, `sourceJson` TEXT, `trailCoverage` TEXT NOT NULL, `hasLocation` INTEGER NOT NULL, `hasBoundary` INTEGER NOT NULL, `locationLat` REAL, `locationLon` REAL, `activityTags` TEXT NOT NULL, `trailCount` INTEGER NOT NULL, `brochureJson` TEXT, `officialMapJson` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_areas_nameSearch` ON `areas` (`nameSearch`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_areas_trailCount` ON `areas` (`trailCount`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `area_geometry` (`areaId` TEXT NOT NULL, `locationJson` TEXT, `boundaryJson` TEXT, PRIMARY KEY(`areaId`), FOREIGN KEY(`areaId`) REFERENCES `areas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trails` (`id` TEXT NOT NULL, `areaId` TEXT NOT NULL, `name` TEXT, `geometryJson` TEXT, `lengthMiles` REAL, `usesJson` TEXT, `accessNote` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`areaId`) REFERENCES `areas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trails_areaId` ON `trails` (`areaId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2de219ea05708783acb1174bd32b5968')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `catalog_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `areas`")
        connection.execSQL("DROP TABLE IF EXISTS `area_geometry`")
        connection.execSQL("DROP TABLE IF EXISTS `trails`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCatalogMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatalogMeta["id"] = TableInfo.Column("id", "INTEGER", true, 1, null, 1)
        _columnsCatalogMeta["revision"] = TableInfo.Column("revision", "TEXT", true, 0, null, 1)
        _columnsCatalogMeta["publishedAt"] = TableInfo.Column("publishedAt", "TEXT", false, 0, null,
            1)
        _columnsCatalogMeta["totalAreaCount"] = TableInfo.Column("totalAreaCount", "INTEGER", true,
            0, null, 1)
        _columnsCatalogMeta["areasWithTrailsCount"] =
            TableInfo.Column("areasWithTrailsCount", "INTEGER", true, 0, null, 1)
        _columnsCatalogMeta["totalTrailCount"] = TableInfo.Column("totalTrailCount", "INTEGER", true,
            0, null, 1)
        _columnsCatalogMeta["areasWithActivitiesCount"] =
            TableInfo.Column("areasWithActivitiesCount", "INTEGER", true, 0, null, 1)
        _columnsCatalogMeta["importedAtEpochMs"] = TableInfo.Column("importedAtEpochMs", "INTEGER",
            true, 0, null, 1)
        _columnsCatalogMeta["areasVerifiedAt"] = TableInfo.Column("areasVerifiedAt", "TEXT", false,
            0, null, 1)
        _columnsCatalogMeta["areasSnapshotSha256"] =
            TableInfo.Column("areasSnapshotSha256", "TEXT", false, 0, null, 1)
        _columnsCatalogMeta["lastAreasCheckAt"] = TableInfo.Column("lastAreasCheckAt", "INTEGER",
            false, 0, null, 1)
        val _foreignKeysCatalogMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogMeta: TableInfo = TableInfo("catalog_meta", _columnsCatalogMeta,
            _foreignKeysCatalogMeta, _indicesCatalogMeta)
        val _existingCatalogMeta: TableInfo = TableInfo.read(connection, "catalog_meta")
        if (!_infoCatalogMeta.equals(_existingCatalogMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |catalog_meta(org.garrero.app.CatalogMetaEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogMeta + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogMeta)
        }
        val _columnsAreas: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAreas["id"] = TableInfo.Column("id", "TEXT", true, 1, null, 1)
        _columnsAreas["name"] = TableInfo.Column("name", "TEXT", true, 0, null, 1)
        _columnsAreas["nameSearch"] = TableInfo.Column("nameSearch", "TEXT", true, 0, null, 1)
        _columnsAreas["countiesJson"] = TableInfo.Column("countiesJson", "TEXT", false, 0, null, 1)
        _columnsAreas["countiesSearch"] = TableInfo.Column("countiesSearch", "TEXT", true, 0, null,
            1)
        _columnsAreas["activitiesJson"] = TableInfo.Column("activitiesJson", "TEXT", false, 0, null,
            1)
        _columnsAreas["accessNote"] = TableInfo.Column("accessNote", "TEXT", false, 0, null, 1)
        _columnsAreas["amenitiesJson"] = TableInfo.Column("amenitiesJson", "TEXT", false, 0, null, 1)
        _columnsAreas["accessHours"] = TableInfo.Column("accessHours", "TEXT", false, 0, null, 1)
        _columnsAreas["closuresJson"] = TableInfo.Column("closuresJson", "TEXT", false, 0, null, 1)
        _columnsAreas["sourceJson"] = TableInfo.Column("sourceJson", "TEXT", false, 0, null, 1)
        _columnsAreas["trailCoverage"] = TableInfo.Column("trailCoverage", "TEXT", true, 0, null, 1)
        _columnsAreas["hasLocation"] = TableInfo.Column("hasLocation", "INTEGER", true, 0, null, 1)
        _columnsAreas["hasBoundary"] = TableInfo.Column("hasBoundary", "INTEGER", true, 0, null, 1)
        _columnsAreas["locationLat"] = TableInfo.Column("locationLat", "REAL", false, 0, null, 1)
        _columnsAreas["locationLon"] = TableInfo.Column("locationLon", "REAL", false, 0, null, 1)
        _columnsAreas["activityTags"] = TableInfo.Column("activityTags", "TEXT", true, 0, null, 1)
        _columnsAreas["trailCount"] = TableInfo.Column("trailCount", "INTEGER", true, 0, null, 1)
        _columnsAreas["brochureJson"] = TableInfo.Column("brochureJson", "TEXT", false, 0, null, 1)
        _columnsAreas["officialMapJson"] = TableInfo.Column("officialMapJson", "TEXT", false, 0,
            null, 1)
        val _foreignKeysAreas: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAreas: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAreas.add(TableInfo.Index("index_areas_nameSearch", false, listOf("nameSearch"),
            listOf("ASC")))
        _indicesAreas.add(TableInfo.Index("index_areas_trailCount", false, listOf("trailCount"),
            listOf("ASC")))
        val _infoAreas: TableInfo = TableInfo("areas", _columnsAreas, _foreignKeysAreas,
            _indicesAreas)
        val _existingAreas: TableInfo = TableInfo.read(connection, "areas")
        if (!_infoAreas.equals(_existingAreas)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |areas(org.garrero.app.AreaEntity).
              | Expected:
              |""".trimMargin() + _infoAreas + """
              |
              | Found:
              |""".trimMargin() + _existingAreas)
        }
        val _columnsAreaGeometry: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAreaGeometry["areaId"] = TableInfo.Column("areaId", "TEXT", true, 1, null, 1)
        _columnsAreaGeometry["locationJson"] = TableInfo.Column("locationJson", "TEXT", false, 0,
            null, 1)
        _columnsAreaGeometry["boundaryJson"] = TableInfo.Column("boundaryJson", "TEXT", false, 0,
            null, 1)
        val _foreignKeysAreaGeometry: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysAreaGeometry.add(TableInfo.ForeignKey("areas", "CASCADE", "NO ACTION",
            listOf("areaId"), listOf("id")))
        val _indicesAreaGeometry: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAreaGeometry: TableInfo = TableInfo("area_geometry", _columnsAreaGeometry,
            _foreignKeysAreaGeometry, _indicesAreaGeometry)
        val _existingAreaGeometry: TableInfo = TableInfo.read(connection, "area_geometry")
        if (!_infoAreaGeometry.equals(_existingAreaGeometry)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |area_geometry(org.garrero.app.AreaGeometryEntity).
              | Expected:
              |""".trimMargin() + _infoAreaGeometry + """
              |
              | Found:
              |""".trimMargin() + _existingAreaGeometry)
        }
        val _columnsTrails: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrails["id"] = TableInfo.Column("id", "TEXT", true, 1, null, 1)
        _columnsTrails["areaId"] = TableInfo.Column("areaId", "TEXT", true, 0, null, 1)
        _columnsTrails["name"] = TableInfo.Column("name", "TEXT", false, 0, null, 1)
        _columnsTrails["geometryJson"] = TableInfo.Column("geometryJson", "TEXT", false, 0, null, 1)
        _columnsTrails["lengthMiles"] = TableInfo.Column("lengthMiles", "REAL", false, 0, null, 1)
        _columnsTrails["usesJson"] = TableInfo.Column("usesJson", "TEXT", false, 0, null, 1)
        _columnsTrails["accessNote"] = TableInfo.Column("accessNote", "TEXT", false, 0, null, 1)
        val _foreignKeysTrails: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysTrails.add(TableInfo.ForeignKey("areas", "CASCADE", "NO ACTION",
            listOf("areaId"), listOf("id")))
        val _indicesTrails: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTrails.add(TableInfo.Index("index_trails_areaId", false, listOf("areaId"),
            listOf("ASC")))
        val _infoTrails: TableInfo = TableInfo("trails", _columnsTrails, _foreignKeysTrails,
            _indicesTrails)
        val _existingTrails: TableInfo = TableInfo.read(connection, "trails")
        if (!_infoTrails.equals(_existingTrails)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trails(org.garrero.app.TrailEntity).
              | Expected:
              |""".trimMargin() + _infoTrails + """
              |
              | Found:
              |""".trimMargin() + _existingTrails)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "catalog_meta", "areas",
        "area_geometry", "trails")
  }

  public override fun clearAllTables() {
    super.performClear(true, "catalog_meta", "areas", "area_geometry", "trails")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap[CatalogDao::class] = CatalogDao_Impl.getRequiredConverters()
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun catalogDao(): CatalogDao = _catalogDao.value
}

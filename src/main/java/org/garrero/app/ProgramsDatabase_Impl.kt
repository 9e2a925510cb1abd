/*
 * Holds three tables of program data in Room and hands out one ProgramsDao. When Room opens the
 * file it uses the delegate from createOpenDelegate: on a new file the delegate creates the tables
 * and writes the identity hash into room_master_table, and on every open it checks each table's
 * columns and indices against the expected shape before onOpen starts invalidation tracking. The
 * table names programs_meta, program_events and program_event_area_links appear in
 * createAllTables, dropAllTables, onValidateSchema, the invalidation tracker and clearAllTables,
 * so adding or renaming a table means changing all five together.
 */
package org.garrero.app

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ProgramsDatabase_Impl : ProgramsDatabase() {
  /**
   * Kotlin's default lazy mode is synchronized, so even concurrent first calls to programsDao
   * share one ProgramsDao_Impl bound to this database.
   */
  private val programsDaoLazy: Lazy<ProgramsDao> = lazy {
    ProgramsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The delegate is built for schema version 1. Its first hash is the same value that
    // createAllTables writes into room_master_table, so changing any table definition means
    // changing both places together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "5274477ee71a3041b017ddc190da0c7f", "1d9536846bddb8cce692899bd7232585") {
      // Every statement uses IF NOT EXISTS, so running this against a file that already has some
      // of the tables does not fail. It only adds what is missing.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `programs_meta` (`id` INTEGER NOT NULL, `revision` TEXT NOT NULL, `publishedAt` TEXT NOT NULL, `verifiedAt` TEXT NOT NULL, `sha256` TEXT NOT NULL, `eventCount` INTEGER NOT NULL, `lastCheckedAtEpochMs` INTEGER NOT NULL, `sourceLabel` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Start and end times are each stored twice, as text and as epoch milliseconds. Only
        // endAt, endAtEpochMs, locationName and registrationUrl may be null, and onValidateSchema
        // expects exactly this nullability.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `program_events` (`id` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `sourceVerifiedAt` TEXT NOT NULL, `title` TEXT NOT NULL, `startAt` TEXT NOT NULL, `endAt` TEXT, `startAtEpochMs` INTEGER NOT NULL, `endAtEpochMs` INTEGER, `timeZone` TEXT NOT NULL, `locationKind` TEXT NOT NULL, `locationName` TEXT, `status` TEXT NOT NULL, `registrationRequirement` TEXT NOT NULL, `registrationAvailability` TEXT NOT NULL, `registrationUrl` TEXT, PRIMARY KEY(`id`))")
        // This is a non-unique index on startAtEpochMs. The validation step expects exactly this
        // name and column, in ascending order.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_program_events_startAtEpochMs` ON `program_events` (`startAtEpochMs`)")
        // The composite primary key allows each event and area pair only once. No foreign keys are
        // declared, so a link can name an event or area that has no row.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `program_event_area_links` (`eventId` TEXT NOT NULL, `areaId` TEXT NOT NULL, PRIMARY KEY(`eventId`, `areaId`))")
        // One index is kept on each link column, so lookups can start from either the area side or
        // the event side.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_program_event_area_links_areaId` ON `program_event_area_links` (`areaId`)")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_program_event_area_links_eventId` ON `program_event_area_links` (`eventId`)")
        // The row with id 42 is replaced rather than added each time, so room_master_table always
        // holds a single identity hash row.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL(
            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5274477ee71a3041b017ddc190da0c7f')")
      }

      // Only the three data tables are dropped. room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `programs_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `program_events`")
        connection.execSQL("DROP TABLE IF EXISTS `program_event_area_links`")
      }

      // No extra work is done when the file is first created. createAllTables has already built
      // the tables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Invalidation tracking starts here, so observers of the three tables get notified after the
      // file opens.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Before a migration, FTS sync triggers are dropped. This schema declares no FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // The expected TableInfo for each table is built and compared with what read finds on the
      // connection. Tables are checked in order: programs_meta, then program_events, then the link
      // table. The first mismatch returns false with an expected-versus-found message, and later
      // tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsProgramsMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type, not-null flag, primary key position, default value
        // and origin. Position 1 marks id as the only key column, and position 0 marks columns
        // that are not part of the key.
        _columnsProgramsMeta.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramsMeta.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramsMeta.put("publishedAt", TableInfo.Column("publishedAt", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramsMeta.put("verifiedAt", TableInfo.Column("verifiedAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramsMeta.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramsMeta.put("eventCount", TableInfo.Column("eventCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramsMeta.put("lastCheckedAtEpochMs", TableInfo.Column("lastCheckedAtEpochMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramsMeta.put("sourceLabel", TableInfo.Column("sourceLabel", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The foreign key set is empty, so the existing table must also declare no foreign keys
        // for the two TableInfo values to be equal.
        val _foreignKeysProgramsMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgramsMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProgramsMeta: TableInfo = TableInfo("programs_meta", _columnsProgramsMeta,
            _foreignKeysProgramsMeta, _indicesProgramsMeta)
        val _existingProgramsMeta: TableInfo = read(connection, "programs_meta")
        if (!_infoProgramsMeta.equals(_existingProgramsMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |programs_meta(org.garrero.app.ProgramsMetaEntity).
              | Expected:
              |${_infoProgramsMeta}
              | Found:
              |${_existingProgramsMeta}
              """.trimMargin())
        }
        val _columnsProgramEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProgramEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("sourceVerifiedAt", TableInfo.Column("sourceVerifiedAt", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("startAt", TableInfo.Column("startAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Here false means endAt may be null, which matches its declaration in createAllTables. A
        // NOT NULL column on disk would fail validation.
        _columnsProgramEvents.put("endAt", TableInfo.Column("endAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("startAtEpochMs", TableInfo.Column("startAtEpochMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("endAtEpochMs", TableInfo.Column("endAtEpochMs", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("timeZone", TableInfo.Column("timeZone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("locationKind", TableInfo.Column("locationKind", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("locationName", TableInfo.Column("locationName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("registrationRequirement",
            TableInfo.Column("registrationRequirement", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("registrationAvailability",
            TableInfo.Column("registrationAvailability", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEvents.put("registrationUrl", TableInfo.Column("registrationUrl", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProgramEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgramEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // The existing table must carry this exact index: non-unique, on startAtEpochMs,
        // ascending.
        _indicesProgramEvents.add(TableInfo.Index("index_program_events_startAtEpochMs", false,
            listOf("startAtEpochMs"), listOf("ASC")))
        val _infoProgramEvents: TableInfo = TableInfo("program_events", _columnsProgramEvents,
            _foreignKeysProgramEvents, _indicesProgramEvents)
        val _existingProgramEvents: TableInfo = read(connection, "program_events")
        if (!_infoProgramEvents.equals(_existingProgramEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |program_events(org.garrero.app.ProgramEventEntity).
              | Expected:
              |${_infoProgramEvents}
              | Found:
              |${_existingProgramEvents}
              """.trimMargin())
        }
        val _columnsProgramEventAreaLinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 give the key order eventId then areaId, which matches PRIMARY
        // KEY(eventId, areaId) in createAllTables.
        _columnsProgramEventAreaLinks.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgramEventAreaLinks.put("areaId", TableInfo.Column("areaId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProgramEventAreaLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgramEventAreaLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesProgramEventAreaLinks.add(TableInfo.Index("index_program_event_area_links_areaId",
            false, listOf("areaId"), listOf("ASC")))
        _indicesProgramEventAreaLinks.add(TableInfo.Index("index_program_event_area_links_eventId",
            false, listOf("eventId"), listOf("ASC")))
        val _infoProgramEventAreaLinks: TableInfo = TableInfo("program_event_area_links",
            _columnsProgramEventAreaLinks, _foreignKeysProgramEventAreaLinks,
            _indicesProgramEventAreaLinks)
        val _existingProgramEventAreaLinks: TableInfo = read(connection, "program_event_area_links")
        if (!_infoProgramEventAreaLinks.equals(_existingProgramEventAreaLinks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |program_event_area_links(org.garrero.app.ProgramEventAreaLinkEntity).
              | Expected:
              |${_infoProgramEventAreaLinks}
              | Found:
              |${_existingProgramEventAreaLinks}
              """.trimMargin())
        }
        // This is reached only when all three tables match their expected definitions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views, so both maps stay empty. Only the three data tables are
   * tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "programs_meta",
        "program_events", "program_event_area_links")
  }

  /**
   * room_master_table is not in this list, so clearing rows leaves the identity hash in place.
   */
  public override fun clearAllTables() {
    super.performClear(false, "programs_meta", "program_events", "program_event_area_links")
  }

  /**
   * ProgramsDao is mapped to the converter classes that ProgramsDao_Impl reports it needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ProgramsDao::class, ProgramsDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * An empty set is returned because this database declares no auto migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * An empty list is returned, so this class supplies no automatic migrations.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun programsDao(): ProgramsDao = programsDaoLazy.value
}

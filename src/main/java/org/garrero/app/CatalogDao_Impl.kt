/*
 * Stores and reads an outdoor-areas catalog in a Room database: one metadata row, area rows,
 * per-area geometry rows and trail rows. Writes go through four insert adapters that are built
 * once in the constructor. Each adapter pairs an INSERT OR REPLACE statement with a bind routine
 * that fills the placeholders in column order. Reads prepare a statement, bind their arguments,
 * step through the rows and map columns into entity or projection objects. Every method gets a
 * connection from the shared database through performSuspending: queries are read-only with no
 * transaction, while inserts and deletes are writable and run inside a transaction. Each method
 * closes its statement in a finally block, and replaceCatalog wraps the interface's default body
 * in one transaction so a whole catalog swap commits or rolls back as a unit.
 */
package org.garrero.app

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements CatalogDao against the given database. All of its state is fixed at construction: the
 * database handle and four insert adapters, and none of them are reassigned later.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "DEPRECATION")
public class CatalogDao_Impl(
  __db: RoomDatabase,
) : CatalogDao {
  /**
   * Every method gets its connection from this database. The two flags passed to performSuspending
   * choose read-only versus writable access and whether a transaction is opened.
   */
  private val __db: RoomDatabase

  /**
   * Writes catalog_meta rows. Because the statement is INSERT OR REPLACE, a row that conflicts
   * with an existing key replaces it instead of failing, which lets a new import overwrite the row
   * that getMeta later reads.
   */
  private val __insertAdapterOfCatalogMetaEntity: EntityInsertAdapter<CatalogMetaEntity>

  /**
   * Writes area rows with replace-on-conflict semantics. It is used by both the single-list insert
   * and the catalog replacement path.
   */
  private val __insertAdapterOfAreaEntity: EntityInsertAdapter<AreaEntity>

  /**
   * Writes area_geometry rows, keeping each area's JSON geometry separate from the wider areas
   * row.
   */
  private val __insertAdapterOfAreaGeometryEntity: EntityInsertAdapter<AreaGeometryEntity>

  /**
   * Writes trail rows, each linked to an area through areaId.
   */
  private val __insertAdapterOfTrailEntity: EntityInsertAdapter<TrailEntity>
  /**
   * The adapters are created once here and reused by every insert call. Their SQL column lists and
   * bind positions must stay in step with the entity fields, or values will land in the wrong
   * columns.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCatalogMetaEntity = object : EntityInsertAdapter<CatalogMetaEntity>() {
      // There are eleven placeholders, in the same order that bind fills them: position 1 is id
      // and position 11 is lastAreasCheckAt. Adding a column means extending the column list and
      // the VALUES list, and adding a bind at the matching index.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_meta` (`id`,`revision`,`publishedAt`,`totalAreaCount`,`areasWithTrailsCount`,`totalTrailCount`,`areasWithActivitiesCount`,`importedAtEpochMs`,`areasVerifiedAt`,`areasSnapshotSha256`,`lastAreasCheckAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CatalogMetaEntity) {
        // The Int id is widened to Long because SQLite integers are 64-bit. getMeta narrows it
        // back with toInt.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.revision)
        // Each nullable field is copied into a local before the null check so the smart cast
        // holds. An absent value is bound as SQL NULL, so every placeholder is set on every call
        // and nothing from an earlier bind on the same statement can remain.
        val _tmpPublishedAt: String? = entity.publishedAt
        if (_tmpPublishedAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPublishedAt)
        }
        statement.bindLong(4, entity.totalAreaCount.toLong())
        statement.bindLong(5, entity.areasWithTrailsCount.toLong())
        statement.bindLong(6, entity.totalTrailCount.toLong())
        statement.bindLong(7, entity.areasWithActivitiesCount.toLong())
        // importedAtEpochMs is already a Long, so it needs no widening, unlike the Int counts
        // above.
        statement.bindLong(8, entity.importedAtEpochMs)
        val _tmpAreasVerifiedAt: String? = entity.areasVerifiedAt
        if (_tmpAreasVerifiedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpAreasVerifiedAt)
        }
        val _tmpAreasSnapshotSha256: String? = entity.areasSnapshotSha256
        if (_tmpAreasSnapshotSha256 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpAreasSnapshotSha256)
        }
        // lastAreasCheckAt is a nullable Long, bound as an integer or as NULL. getMeta checks
        // isNull first, so an absent value reads back as null rather than 0.
        val _tmpLastAreasCheckAt: Long? = entity.lastAreasCheckAt
        if (_tmpLastAreasCheckAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastAreasCheckAt)
        }
      }
    }
    this.__insertAdapterOfAreaEntity = object : EntityInsertAdapter<AreaEntity>() {
      // There are twenty columns, and the binds below must follow this list exactly. For example,
      // position 12 is trailCoverage and positions 13 and 14 are the two boolean flags.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `areas` (`id`,`name`,`nameSearch`,`countiesJson`,`countiesSearch`,`activitiesJson`,`accessNote`,`amenitiesJson`,`accessHours`,`closuresJson`,`sourceJson`,`trailCoverage`,`hasLocation`,`hasBoundary`,`locationLat`,`locationLon`,`activityTags`,`trailCount`,`brochureJson`,`officialMapJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AreaEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // nameSearch and, at position 5, countiesSearch are non-null text. The search queries run
        // their LIKE pattern against these two columns, not against name or countiesJson.
        statement.bindText(3, entity.nameSearch)
        val _tmpCountiesJson: String? = entity.countiesJson
        if (_tmpCountiesJson == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCountiesJson)
        }
        statement.bindText(5, entity.countiesSearch)
        val _tmpActivitiesJson: String? = entity.activitiesJson
        if (_tmpActivitiesJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpActivitiesJson)
        }
        val _tmpAccessNote: String? = entity.accessNote
        if (_tmpAccessNote == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAccessNote)
        }
        val _tmpAmenitiesJson: String? = entity.amenitiesJson
        if (_tmpAmenitiesJson == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAmenitiesJson)
        }
        val _tmpAccessHours: String? = entity.accessHours
        if (_tmpAccessHours == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpAccessHours)
        }
        val _tmpClosuresJson: String? = entity.closuresJson
        if (_tmpClosuresJson == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpClosuresJson)
        }
        val _tmpSourceJson: String? = entity.sourceJson
        if (_tmpSourceJson == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSourceJson)
        }
        statement.bindText(12, entity.trailCoverage)
        // Booleans are stored as the integers 1 or 0. getAreaById converts them back with != 0, so
        // any non-zero stored value reads as true.
        val _tmp: Int = if (entity.hasLocation) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmp_1: Int = if (entity.hasBoundary) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        // Coordinates are bound as REAL or NULL. The read paths turn a stored NULL back into a
        // null Double rather than 0.0.
        val _tmpLocationLat: Double? = entity.locationLat
        if (_tmpLocationLat == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpLocationLat)
        }
        val _tmpLocationLon: Double? = entity.locationLon
        if (_tmpLocationLon == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpLocationLon)
        }
        statement.bindText(17, entity.activityTags)
        // trailCount is what trail filter mode 1 checks (trailCount > 0). It is taken from the
        // entity as given and is not recomputed from the trails table here.
        statement.bindLong(18, entity.trailCount.toLong())
        val _tmpBrochureJson: String? = entity.brochureJson
        if (_tmpBrochureJson == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpBrochureJson)
        }
        val _tmpOfficialMapJson: String? = entity.officialMapJson
        if (_tmpOfficialMapJson == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpOfficialMapJson)
        }
      }
    }
    this.__insertAdapterOfAreaGeometryEntity = object : EntityInsertAdapter<AreaGeometryEntity>() {
      // Three columns, and both JSON payloads may be NULL independently. getAreaGeometry maps each
      // one back the same way.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `area_geometry` (`areaId`,`locationJson`,`boundaryJson`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AreaGeometryEntity) {
        statement.bindText(1, entity.areaId)
        val _tmpLocationJson: String? = entity.locationJson
        if (_tmpLocationJson == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpLocationJson)
        }
        val _tmpBoundaryJson: String? = entity.boundaryJson
        if (_tmpBoundaryJson == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpBoundaryJson)
        }
      }
    }
    this.__insertAdapterOfTrailEntity = object : EntityInsertAdapter<TrailEntity>() {
      // There are seven placeholders, filled in the order listed: id, areaId, name, geometryJson,
      // lengthMiles, usesJson, accessNote.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trails` (`id`,`areaId`,`name`,`geometryJson`,`lengthMiles`,`usesJson`,`accessNote`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrailEntity) {
        statement.bindText(1, entity.id)
        // areaId links a trail to its area. getTrailsForArea and the length filters in the two
        // search queries match on this column.
        statement.bindText(2, entity.areaId)
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpName)
        }
        val _tmpGeometryJson: String? = entity.geometryJson
        if (_tmpGeometryJson == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpGeometryJson)
        }
        // lengthMiles may be NULL. Such a trail can never satisfy trail filter modes 2 to 4,
        // because each of their EXISTS subqueries requires lengthMiles IS NOT NULL.
        val _tmpLengthMiles: Double? = entity.lengthMiles
        if (_tmpLengthMiles == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLengthMiles)
        }
        val _tmpUsesJson: String? = entity.usesJson
        if (_tmpUsesJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpUsesJson)
        }
        val _tmpAccessNote: String? = entity.accessNote
        if (_tmpAccessNote == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAccessNote)
        }
      }
    }
  }

  /**
   * Uses a writable connection inside a transaction and writes the single meta row.
   */
  public override suspend fun insertMeta(meta: CatalogMetaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogMetaEntity.insert(_connection, meta)
  }

  /**
   * The whole list is written inside one transaction, so an exception partway through rolls back
   * every row from this call. An empty list writes nothing.
   */
  public override suspend fun insertAreas(areas: List<AreaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAreaEntity.insert(_connection, areas)
  }

  /**
   * Like insertAreas, this is all-or-nothing per call. Each geometry row replaces any row it
   * conflicts with.
   */
  public override suspend fun insertGeometries(geometries: List<AreaGeometryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAreaGeometryEntity.insert(_connection, geometries)
  }

  /**
   * All the trails in the list are written in one transaction. A trail that conflicts with an
   * existing row replaces it.
   */
  public override suspend fun insertTrails(trails: List<TrailEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrailEntity.insert(_connection, trails)
  }

  // Runs the interface's default implementation inside one transaction.
  public override suspend fun replaceCatalog(
    meta: CatalogMetaEntity,
    areas: List<AreaEntity>,
    geometries: List<AreaGeometryEntity>,
    trails: List<TrailEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    // super@CatalogDao_Impl reaches the interface's default body; calling replaceCatalog on this
    // object would recurse into this override. Any exception escaping the block rolls the
    // transaction back, so the changes made inside are committed together or not at all.
    super@CatalogDao_Impl.replaceCatalog(meta, areas, geometries, trails)
  }

  public override suspend fun getMeta(): CatalogMetaEntity? {
    // Only the row with id 1 is read, so a meta row stored under any other id is never returned by
    // this method.
    val _sql: String = "SELECT * FROM catalog_meta WHERE id = 1"
    // Runs read-only with no transaction, which is enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because SELECT * gives no fixed order. getColumnIndexOrThrow
        // throws if the table lacks a column, so a schema mismatch fails here instead of returning
        // misplaced values.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "publishedAt")
        val _columnIndexOfTotalAreaCount: Int = getColumnIndexOrThrow(_stmt, "totalAreaCount")
        val _columnIndexOfAreasWithTrailsCount: Int = getColumnIndexOrThrow(_stmt, "areasWithTrailsCount")
        val _columnIndexOfTotalTrailCount: Int = getColumnIndexOrThrow(_stmt, "totalTrailCount")
        val _columnIndexOfAreasWithActivitiesCount: Int = getColumnIndexOrThrow(_stmt, "areasWithActivitiesCount")
        val _columnIndexOfImportedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "importedAtEpochMs")
        val _columnIndexOfAreasVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "areasVerifiedAt")
        val _columnIndexOfAreasSnapshotSha256: Int = getColumnIndexOrThrow(_stmt, "areasSnapshotSha256")
        val _columnIndexOfLastAreasCheckAt: Int = getColumnIndexOrThrow(_stmt, "lastAreasCheckAt")
        val _result: CatalogMetaEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // Integer columns come back as 64-bit values and are narrowed to the Int fields of the
          // entity.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpPublishedAt: String?
          if (_stmt.isNull(_columnIndexOfPublishedAt)) {
            _tmpPublishedAt = null
          } else {
            _tmpPublishedAt = _stmt.getText(_columnIndexOfPublishedAt)
          }
          val _tmpTotalAreaCount: Int
          _tmpTotalAreaCount = _stmt.getLong(_columnIndexOfTotalAreaCount).toInt()
          val _tmpAreasWithTrailsCount: Int
          _tmpAreasWithTrailsCount = _stmt.getLong(_columnIndexOfAreasWithTrailsCount).toInt()
          val _tmpTotalTrailCount: Int
          _tmpTotalTrailCount = _stmt.getLong(_columnIndexOfTotalTrailCount).toInt()
          val _tmpAreasWithActivitiesCount: Int
          _tmpAreasWithActivitiesCount = _stmt.getLong(_columnIndexOfAreasWithActivitiesCount).toInt()
          val _tmpImportedAtEpochMs: Long
          _tmpImportedAtEpochMs = _stmt.getLong(_columnIndexOfImportedAtEpochMs)
          val _tmpAreasVerifiedAt: String?
          if (_stmt.isNull(_columnIndexOfAreasVerifiedAt)) {
            _tmpAreasVerifiedAt = null
          } else {
            _tmpAreasVerifiedAt = _stmt.getText(_columnIndexOfAreasVerifiedAt)
          }
          val _tmpAreasSnapshotSha256: String?
          if (_stmt.isNull(_columnIndexOfAreasSnapshotSha256)) {
            _tmpAreasSnapshotSha256 = null
          } else {
            _tmpAreasSnapshotSha256 = _stmt.getText(_columnIndexOfAreasSnapshotSha256)
          }
          val _tmpLastAreasCheckAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAreasCheckAt)) {
            _tmpLastAreasCheckAt = null
          } else {
            _tmpLastAreasCheckAt = _stmt.getLong(_columnIndexOfLastAreasCheckAt)
          }
          _result = CatalogMetaEntity(_tmpId, _tmpRevision, _tmpPublishedAt, _tmpTotalAreaCount, _tmpAreasWithTrailsCount, _tmpTotalTrailCount, _tmpAreasWithActivitiesCount, _tmpImportedAtEpochMs, _tmpAreasVerifiedAt, _tmpAreasSnapshotSha256, _tmpLastAreasCheckAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchAreas(queryLike: String?, trailFilterMode: Int): List<AreaListItem> {
    // The filter text is bound to three placeholders and the mode to five, because each positional
    // ? takes its own binding. A null queryLike makes the first condition true, so every area
    // passes the text test. Otherwise queryLike is used as the LIKE pattern exactly as given, with
    // backslash as the escape character: the caller supplies any % or _ wildcards and writes \% or
    // \_ for literal ones.
    val _sql: String = """
        |
        |        SELECT id, name, countiesJson, trailCount, locationLat, locationLon, activityTags, amenitiesJson
        |        FROM areas
        |        WHERE (? IS NULL OR nameSearch LIKE ? ESCAPE '\' OR countiesSearch LIKE ? ESCAPE '\')
        |          AND (
        |            ? = 0
        |            OR (? = 1 AND trailCount > 0)
        |            OR (? = 2 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles > 0 AND t.lengthMiles < 2.0))
        |            OR (? = 3 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles >= 2.0 AND t.lengthMiles <= 5.0))
        |            OR (? = 4 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles > 5.0))
        |          )
        |        ORDER BY name COLLATE NOCASE ASC, id ASC
        |        
        """.trimMargin()
    // trailFilterMode selects one branch. Mode 0 keeps every area; 1 keeps areas with trailCount
    // above 0; 2 needs a trail longer than 0 and shorter than 2 miles; 3 needs one from 2 to 5
    // miles inclusive; 4 needs one over 5 miles. Any other value matches no branch and gives an
    // empty list. For example, an area whose only trail is 2.0 miles appears under mode 3 but not
    // mode 2.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same nullable text goes into positions 1 to 3. Binding NULL at position 1 is what
        // turns the text filter off.
        if (queryLike == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, queryLike)
        }
        _argIndex = 2
        if (queryLike == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, queryLike)
        }
        _argIndex = 3
        if (queryLike == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, queryLike)
        }
        _argIndex = 4
        // Positions 4 to 8 all carry the mode, one for each "? =" comparison in the OR chain.
        _stmt.bindLong(_argIndex, trailFilterMode.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, trailFilterMode.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, trailFilterMode.toLong())
        _argIndex = 7
        _stmt.bindLong(_argIndex, trailFilterMode.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, trailFilterMode.toLong())
        // Column indexes are fixed positions from the explicit select list rather than looked up
        // by name. Reordering the SELECT columns therefore requires changing these numbers to
        // match.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfCountiesJson: Int = 2
        val _columnIndexOfTrailCount: Int = 3
        val _columnIndexOfLocationLat: Int = 4
        val _columnIndexOfLocationLon: Int = 5
        val _columnIndexOfActivityTags: Int = 6
        val _columnIndexOfAmenitiesJson: Int = 7
        val _result: MutableList<AreaListItem> = mutableListOf()
        // Rows arrive sorted by name ignoring case, with ties broken by id, so two areas with the
        // same name keep a stable order. When no rows match, the result is an empty list, not
        // null.
        while (_stmt.step()) {
          val _item: AreaListItem
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCountiesJson: String?
          if (_stmt.isNull(_columnIndexOfCountiesJson)) {
            _tmpCountiesJson = null
          } else {
            _tmpCountiesJson = _stmt.getText(_columnIndexOfCountiesJson)
          }
          val _tmpTrailCount: Int
          _tmpTrailCount = _stmt.getLong(_columnIndexOfTrailCount).toInt()
          val _tmpLocationLat: Double?
          if (_stmt.isNull(_columnIndexOfLocationLat)) {
            _tmpLocationLat = null
          } else {
            _tmpLocationLat = _stmt.getDouble(_columnIndexOfLocationLat)
          }
          val _tmpLocationLon: Double?
          if (_stmt.isNull(_columnIndexOfLocationLon)) {
            _tmpLocationLon = null
          } else {
            _tmpLocationLon = _stmt.getDouble(_columnIndexOfLocationLon)
          }
          val _tmpActivityTags: String
          _tmpActivityTags = _stmt.getText(_columnIndexOfActivityTags)
          val _tmpAmenitiesJson: String?
          if (_stmt.isNull(_columnIndexOfAmenitiesJson)) {
            _tmpAmenitiesJson = null
          } else {
            _tmpAmenitiesJson = _stmt.getText(_columnIndexOfAmenitiesJson)
          }
          _item = AreaListItem(_tmpId,_tmpName,_tmpCountiesJson,_tmpTrailCount,_tmpLocationLat,_tmpLocationLon,_tmpActivityTags,_tmpAmenitiesJson)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The WHERE clause is a copy of the one in searchAreas, so for the same arguments the count
   * equals the size of that list. Changing one filter without the other makes the two disagree. No
   * ORDER BY is needed because only a count is returned.
   */
  public override suspend fun countMatchingAreas(queryLike: String?, trailFilterMode: Int): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*)
        |        FROM areas
        |        WHERE (? IS NULL OR nameSearch LIKE ? ESCAPE '\' OR countiesSearch LIKE ? ESCAPE '\')
        |          AND (
        |            ? = 0
        |            OR (? = 1 AND trailCount > 0)
        |            OR (? = 2 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles > 0 AND t.lengthMiles < 2.0))
        |            OR (? = 3 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles >= 2.0 AND t.lengthMiles <= 5.0))
        |            OR (? = 4 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles > 5.0))
        |          )
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bindings follow the same layout as searchAreas: the text at positions 1 to 3 and the
        // mode at positions 4 to 8.
        var _argIndex: Int = 1
        if (queryLike == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, queryLike)
        }
        _argIndex = 2
        if (queryLike == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, queryLike)
        }
        _argIndex = 3
        if (queryLike == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, queryLike)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, trailFilterMode.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, trailFilterMode.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, trailFilterMode.toLong())
        _argIndex = 7
        _stmt.bindLong(_argIndex, trailFilterMode.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, trailFilterMode.toLong())
        val _result: Int
        // COUNT(*) without GROUP BY yields exactly one row, so the else branch is only a fallback
        // that returns 0.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listAreaNames(): List<AreaIdName> {
    // Returns every area, unfiltered. There is no ORDER BY, so the row order is not defined, and
    // callers that need a stable order must sort the result themselves.
    val _sql: String = "SELECT id, name, countiesJson, locationLat, locationLon FROM areas"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These are fixed positions matching the five columns in the select list.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfCountiesJson: Int = 2
        val _columnIndexOfLocationLat: Int = 3
        val _columnIndexOfLocationLon: Int = 4
        val _result: MutableList<AreaIdName> = mutableListOf()
        while (_stmt.step()) {
          val _item: AreaIdName
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCountiesJson: String?
          if (_stmt.isNull(_columnIndexOfCountiesJson)) {
            _tmpCountiesJson = null
          } else {
            _tmpCountiesJson = _stmt.getText(_columnIndexOfCountiesJson)
          }
          val _tmpLocationLat: Double?
          if (_stmt.isNull(_columnIndexOfLocationLat)) {
            _tmpLocationLat = null
          } else {
            _tmpLocationLat = _stmt.getDouble(_columnIndexOfLocationLat)
          }
          val _tmpLocationLon: Double?
          if (_stmt.isNull(_columnIndexOfLocationLon)) {
            _tmpLocationLon = null
          } else {
            _tmpLocationLon = _stmt.getDouble(_columnIndexOfLocationLon)
          }
          // Each row becomes one AreaIdName. Missing counties or coordinates stay null.
          _item = AreaIdName(_tmpId,_tmpName,_tmpCountiesJson,_tmpLocationLat,_tmpLocationLon)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The IN list is built at call time because the number of ids varies. appendPlaceholders writes
   * one ? per id, separated by commas; for example, three ids give "IN (?,?,?)".
   */
  public override suspend fun countExistingAreas(ids: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM areas WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound in list order starting at position 1, one per placeholder. The query
        // counts matching rows, so duplicate ids do not inflate the result: ["a","a"] with area a
        // present gives 1. Unknown ids add nothing.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAreaById(areaId: String): AreaEntity? {
    // Matches id exactly. If no area has that id, the method returns null.
    val _sql: String = "SELECT * FROM areas WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, areaId)
        // Columns are looked up by name because of SELECT *. This throws if any expected column is
        // missing from the table.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNameSearch: Int = getColumnIndexOrThrow(_stmt, "nameSearch")
        val _columnIndexOfCountiesJson: Int = getColumnIndexOrThrow(_stmt, "countiesJson")
        val _columnIndexOfCountiesSearch: Int = getColumnIndexOrThrow(_stmt, "countiesSearch")
        val _columnIndexOfActivitiesJson: Int = getColumnIndexOrThrow(_stmt, "activitiesJson")
        val _columnIndexOfAccessNote: Int = getColumnIndexOrThrow(_stmt, "accessNote")
        val _columnIndexOfAmenitiesJson: Int = getColumnIndexOrThrow(_stmt, "amenitiesJson")
        val _columnIndexOfAccessHours: Int = getColumnIndexOrThrow(_stmt, "accessHours")
        val _columnIndexOfClosuresJson: Int = getColumnIndexOrThrow(_stmt, "closuresJson")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfTrailCoverage: Int = getColumnIndexOrThrow(_stmt, "trailCoverage")
        val _columnIndexOfHasLocation: Int = getColumnIndexOrThrow(_stmt, "hasLocation")
        val _columnIndexOfHasBoundary: Int = getColumnIndexOrThrow(_stmt, "hasBoundary")
        val _columnIndexOfLocationLat: Int = getColumnIndexOrThrow(_stmt, "locationLat")
        val _columnIndexOfLocationLon: Int = getColumnIndexOrThrow(_stmt, "locationLon")
        val _columnIndexOfActivityTags: Int = getColumnIndexOrThrow(_stmt, "activityTags")
        val _columnIndexOfTrailCount: Int = getColumnIndexOrThrow(_stmt, "trailCount")
        val _columnIndexOfBrochureJson: Int = getColumnIndexOrThrow(_stmt, "brochureJson")
        val _columnIndexOfOfficialMapJson: Int = getColumnIndexOrThrow(_stmt, "officialMapJson")
        val _result: AreaEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpNameSearch: String
          _tmpNameSearch = _stmt.getText(_columnIndexOfNameSearch)
          val _tmpCountiesJson: String?
          if (_stmt.isNull(_columnIndexOfCountiesJson)) {
            _tmpCountiesJson = null
          } else {
            _tmpCountiesJson = _stmt.getText(_columnIndexOfCountiesJson)
          }
          val _tmpCountiesSearch: String
          _tmpCountiesSearch = _stmt.getText(_columnIndexOfCountiesSearch)
          val _tmpActivitiesJson: String?
          if (_stmt.isNull(_columnIndexOfActivitiesJson)) {
            _tmpActivitiesJson = null
          } else {
            _tmpActivitiesJson = _stmt.getText(_columnIndexOfActivitiesJson)
          }
          val _tmpAccessNote: String?
          if (_stmt.isNull(_columnIndexOfAccessNote)) {
            _tmpAccessNote = null
          } else {
            _tmpAccessNote = _stmt.getText(_columnIndexOfAccessNote)
          }
          val _tmpAmenitiesJson: String?
          if (_stmt.isNull(_columnIndexOfAmenitiesJson)) {
            _tmpAmenitiesJson = null
          } else {
            _tmpAmenitiesJson = _stmt.getText(_columnIndexOfAmenitiesJson)
          }
          val _tmpAccessHours: String?
          if (_stmt.isNull(_columnIndexOfAccessHours)) {
            _tmpAccessHours = null
          } else {
            _tmpAccessHours = _stmt.getText(_columnIndexOfAccessHours)
          }
          val _tmpClosuresJson: String?
          if (_stmt.isNull(_columnIndexOfClosuresJson)) {
            _tmpClosuresJson = null
          } else {
            _tmpClosuresJson = _stmt.getText(_columnIndexOfClosuresJson)
          }
          val _tmpSourceJson: String?
          if (_stmt.isNull(_columnIndexOfSourceJson)) {
            _tmpSourceJson = null
          } else {
            _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          }
          val _tmpTrailCoverage: String
          _tmpTrailCoverage = _stmt.getText(_columnIndexOfTrailCoverage)
          val _tmpHasLocation: Boolean
          val _tmp: Int
          // The stored integer is narrowed and compared with 0 to rebuild the boolean flag.
          _tmp = _stmt.getLong(_columnIndexOfHasLocation).toInt()
          _tmpHasLocation = _tmp != 0
          val _tmpHasBoundary: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasBoundary).toInt()
          _tmpHasBoundary = _tmp_1 != 0
          val _tmpLocationLat: Double?
          if (_stmt.isNull(_columnIndexOfLocationLat)) {
            _tmpLocationLat = null
          } else {
            _tmpLocationLat = _stmt.getDouble(_columnIndexOfLocationLat)
          }
          val _tmpLocationLon: Double?
          if (_stmt.isNull(_columnIndexOfLocationLon)) {
            _tmpLocationLon = null
          } else {
            _tmpLocationLon = _stmt.getDouble(_columnIndexOfLocationLon)
          }
          val _tmpActivityTags: String
          _tmpActivityTags = _stmt.getText(_columnIndexOfActivityTags)
          val _tmpTrailCount: Int
          _tmpTrailCount = _stmt.getLong(_columnIndexOfTrailCount).toInt()
          val _tmpBrochureJson: String?
          if (_stmt.isNull(_columnIndexOfBrochureJson)) {
            _tmpBrochureJson = null
          } else {
            _tmpBrochureJson = _stmt.getText(_columnIndexOfBrochureJson)
          }
          val _tmpOfficialMapJson: String?
          if (_stmt.isNull(_columnIndexOfOfficialMapJson)) {
            _tmpOfficialMapJson = null
          } else {
            _tmpOfficialMapJson = _stmt.getText(_columnIndexOfOfficialMapJson)
          }
          _result = AreaEntity(_tmpId,_tmpName,_tmpNameSearch,_tmpCountiesJson,_tmpCountiesSearch,_tmpActivitiesJson,_tmpAccessNote,_tmpAmenitiesJson,_tmpAccessHours,_tmpClosuresJson,_tmpSourceJson,_tmpTrailCoverage,_tmpHasLocation,_tmpHasBoundary,_tmpLocationLat,_tmpLocationLon,_tmpActivityTags,_tmpTrailCount,_tmpBrochureJson,_tmpOfficialMapJson)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAreaGeometry(areaId: String): AreaGeometryEntity? {
    // Looks up geometry by areaId. If the area has no geometry row, the method returns null, even
    // when the area itself exists.
    val _sql: String = "SELECT * FROM area_geometry WHERE areaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, areaId)
        val _columnIndexOfAreaId: Int = getColumnIndexOrThrow(_stmt, "areaId")
        val _columnIndexOfLocationJson: Int = getColumnIndexOrThrow(_stmt, "locationJson")
        val _columnIndexOfBoundaryJson: Int = getColumnIndexOrThrow(_stmt, "boundaryJson")
        val _result: AreaGeometryEntity?
        if (_stmt.step()) {
          val _tmpAreaId: String
          _tmpAreaId = _stmt.getText(_columnIndexOfAreaId)
          val _tmpLocationJson: String?
          if (_stmt.isNull(_columnIndexOfLocationJson)) {
            _tmpLocationJson = null
          } else {
            _tmpLocationJson = _stmt.getText(_columnIndexOfLocationJson)
          }
          val _tmpBoundaryJson: String?
          if (_stmt.isNull(_columnIndexOfBoundaryJson)) {
            _tmpBoundaryJson = null
          } else {
            _tmpBoundaryJson = _stmt.getText(_columnIndexOfBoundaryJson)
          }
          _result = AreaGeometryEntity(_tmpAreaId,_tmpLocationJson,_tmpBoundaryJson)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTrailsForArea(areaId: String): List<TrailEntity> {
    // ORDER BY id gives a fixed order. Text ids sort as strings, so "t10" comes before "t2".
    val _sql: String = "SELECT * FROM trails WHERE areaId = ? ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, areaId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAreaId: Int = getColumnIndexOrThrow(_stmt, "areaId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGeometryJson: Int = getColumnIndexOrThrow(_stmt, "geometryJson")
        val _columnIndexOfLengthMiles: Int = getColumnIndexOrThrow(_stmt, "lengthMiles")
        val _columnIndexOfUsesJson: Int = getColumnIndexOrThrow(_stmt, "usesJson")
        val _columnIndexOfAccessNote: Int = getColumnIndexOrThrow(_stmt, "accessNote")
        val _result: MutableList<TrailEntity> = mutableListOf()
        // An unknown area or an area with no trails gives an empty list.
        while (_stmt.step()) {
          val _item: TrailEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAreaId: String
          _tmpAreaId = _stmt.getText(_columnIndexOfAreaId)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpGeometryJson: String?
          if (_stmt.isNull(_columnIndexOfGeometryJson)) {
            _tmpGeometryJson = null
          } else {
            _tmpGeometryJson = _stmt.getText(_columnIndexOfGeometryJson)
          }
          val _tmpLengthMiles: Double?
          if (_stmt.isNull(_columnIndexOfLengthMiles)) {
            _tmpLengthMiles = null
          } else {
            _tmpLengthMiles = _stmt.getDouble(_columnIndexOfLengthMiles)
          }
          val _tmpUsesJson: String?
          if (_stmt.isNull(_columnIndexOfUsesJson)) {
            _tmpUsesJson = null
          } else {
            _tmpUsesJson = _stmt.getText(_columnIndexOfUsesJson)
          }
          val _tmpAccessNote: String?
          if (_stmt.isNull(_columnIndexOfAccessNote)) {
            _tmpAccessNote = null
          } else {
            _tmpAccessNote = _stmt.getText(_columnIndexOfAccessNote)
          }
          _item = TrailEntity(_tmpId,_tmpAreaId,_tmpName,_tmpGeometryJson,_tmpLengthMiles,_tmpUsesJson,_tmpAccessNote)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllTrails() {
    // Removes every trail row in a writable transaction. step runs the statement once, and its
    // return value is ignored because DELETE produces no rows. An empty table is not an error.
    val _sql: String = "DELETE FROM trails"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllGeometries() {
    // Removes every geometry row; area rows are left untouched by this call.
    val _sql: String = "DELETE FROM area_geometry"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllAreas() {
    // Removes every area row. Trail and geometry rows are removed only by their own delete
    // methods.
    val _sql: String = "DELETE FROM areas"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMeta() {
    // Clears the table, after which getMeta returns null until a new meta row is inserted.
    val _sql: String = "DELETE FROM catalog_meta"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list of type converters is empty, because every field maps straight to a SQLite integer,
     * real or text value through the binds above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

package org.garrero.app

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ProgramsDao_Impl(
  __db: RoomDatabase,
) : ProgramsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfProgramsMetaEntity: EntityInsertAdapter<ProgramsMetaEntity>

  private val __insertAdapterOfProgramEventEntity: EntityInsertAdapter<ProgramEventEntity>

  private val __insertAdapterOfProgramEventAreaLinkEntity: EntityInsertAdapter<ProgramEventAreaLinkEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProgramsMetaEntity = object : EntityInsertAdapter<ProgramsMetaEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `programs_meta` (`id`,`revision`,`publishedAt`,`verifiedAt`,`sha256`,`eventCount`,`lastCheckedAtEpochMs`,`sourceLabel`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProgramsMetaEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.revision)
        statement.bindText(3, entity.publishedAt)
        statement.bindText(4, entity.verifiedAt)
        statement.bindText(5, entity.sha256)
        statement.bindLong(6, entity.eventCount.toLong())
        statement.bindLong(7, entity.lastCheckedAtEpochMs)
        statement.bindText(8, entity.sourceLabel)
      }
    }
    this.__insertAdapterOfProgramEventEntity = object : EntityInsertAdapter<ProgramEventEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `program_events` (`id`,`sourceId`,`sourceUrl`,`sourceVerifiedAt`,`title`,`startAt`,`endAt`,`startAtEpochMs`,`endAtEpochMs`,`timeZone`,`locationKind`,`locationName`,`status`,`registrationRequirement`,`registrationAvailability`,`registrationUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProgramEventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sourceId)
        statement.bindText(3, entity.sourceUrl)
        statement.bindText(4, entity.sourceVerifiedAt)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.startAt)
        val _tmpEndAt: String? = entity.endAt
        if (_tmpEndAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpEndAt)
        }
        statement.bindLong(8, entity.startAtEpochMs)
        val _tmpEndAtEpochMs: Long? = entity.endAtEpochMs
        if (_tmpEndAtEpochMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpEndAtEpochMs)
        }
        statement.bindText(10, entity.timeZone)
        statement.bindText(11, entity.locationKind)
        val _tmpLocationName: String? = entity.locationName
        if (_tmpLocationName == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLocationName)
        }
        statement.bindText(13, entity.status)
        statement.bindText(14, entity.registrationRequirement)
        statement.bindText(15, entity.registrationAvailability)
        val _tmpRegistrationUrl: String? = entity.registrationUrl
        if (_tmpRegistrationUrl == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpRegistrationUrl)
        }
      }
    }
    this.__insertAdapterOfProgramEventAreaLinkEntity = object :
        EntityInsertAdapter<ProgramEventAreaLinkEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `program_event_area_links` (`eventId`,`areaId`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProgramEventAreaLinkEntity) {
        statement.bindText(1, entity.eventId)
        statement.bindText(2, entity.areaId)
      }
    }
  }

  public override suspend fun insertMeta(meta: ProgramsMetaEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfProgramsMetaEntity.insert(_connection, meta)
  }

  public override suspend fun insertEvents(events: List<ProgramEventEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProgramEventEntity.insert(_connection, events)
  }

  public override suspend fun insertLinks(links: List<ProgramEventAreaLinkEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProgramEventAreaLinkEntity.insert(_connection, links)
  }

  // Runs the interface's default implementation inside one transaction.
  public override suspend fun readStoredPrograms(): StoredProgramsRows? =
      performInTransactionSuspending(__db) {
    super@ProgramsDao_Impl.readStoredPrograms()
  }

  // Runs the interface's default implementation inside one transaction.
  public override suspend fun replacePrograms(
    meta: ProgramsMetaEntity,
    events: List<ProgramEventEntity>,
    links: List<ProgramEventAreaLinkEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    super@ProgramsDao_Impl.replacePrograms(meta, events, links)
  }

  public override suspend fun getMeta(): ProgramsMetaEntity? {
    val _sql: String = "SELECT * FROM programs_meta WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "publishedAt")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfEventCount: Int = getColumnIndexOrThrow(_stmt, "eventCount")
        val _columnIndexOfLastCheckedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lastCheckedAtEpochMs")
        val _columnIndexOfSourceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceLabel")
        val _result: ProgramsMetaEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpPublishedAt: String
          _tmpPublishedAt = _stmt.getText(_columnIndexOfPublishedAt)
          val _tmpVerifiedAt: String
          _tmpVerifiedAt = _stmt.getText(_columnIndexOfVerifiedAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpEventCount: Int
          _tmpEventCount = _stmt.getLong(_columnIndexOfEventCount).toInt()
          val _tmpLastCheckedAtEpochMs: Long
          _tmpLastCheckedAtEpochMs = _stmt.getLong(_columnIndexOfLastCheckedAtEpochMs)
          val _tmpSourceLabel: String
          _tmpSourceLabel = _stmt.getText(_columnIndexOfSourceLabel)
          _result = ProgramsMetaEntity(
              id = _tmpId,
              revision = _tmpRevision,
              publishedAt = _tmpPublishedAt,
              verifiedAt = _tmpVerifiedAt,
              sha256 = _tmpSha256,
              eventCount = _tmpEventCount,
              lastCheckedAtEpochMs = _tmpLastCheckedAtEpochMs,
              sourceLabel = _tmpSourceLabel,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllEvents(): List<ProgramEventEntity> {
    val _sql: String = "SELECT * FROM program_events ORDER BY startAtEpochMs ASC, title ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfSourceVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "sourceVerifiedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfStartAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startAtEpochMs")
        val _columnIndexOfEndAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endAtEpochMs")
        val _columnIndexOfTimeZone: Int = getColumnIndexOrThrow(_stmt, "timeZone")
        val _columnIndexOfLocationKind: Int = getColumnIndexOrThrow(_stmt, "locationKind")
        val _columnIndexOfLocationName: Int = getColumnIndexOrThrow(_stmt, "locationName")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRegistrationRequirement: Int = getColumnIndexOrThrow(_stmt,
            "registrationRequirement")
        val _columnIndexOfRegistrationAvailability: Int = getColumnIndexOrThrow(_stmt,
            "registrationAvailability")
        val _columnIndexOfRegistrationUrl: Int = getColumnIndexOrThrow(_stmt, "registrationUrl")
        val _result: MutableList<ProgramEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProgramEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpSourceVerifiedAt: String
          _tmpSourceVerifiedAt = _stmt.getText(_columnIndexOfSourceVerifiedAt)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStartAt: String
          _tmpStartAt = _stmt.getText(_columnIndexOfStartAt)
          val _tmpEndAt: String?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getText(_columnIndexOfEndAt)
          }
          val _tmpStartAtEpochMs: Long
          _tmpStartAtEpochMs = _stmt.getLong(_columnIndexOfStartAtEpochMs)
          val _tmpEndAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfEndAtEpochMs)) {
            _tmpEndAtEpochMs = null
          } else {
            _tmpEndAtEpochMs = _stmt.getLong(_columnIndexOfEndAtEpochMs)
          }
          val _tmpTimeZone: String
          _tmpTimeZone = _stmt.getText(_columnIndexOfTimeZone)
          val _tmpLocationKind: String
          _tmpLocationKind = _stmt.getText(_columnIndexOfLocationKind)
          val _tmpLocationName: String?
          if (_stmt.isNull(_columnIndexOfLocationName)) {
            _tmpLocationName = null
          } else {
            _tmpLocationName = _stmt.getText(_columnIndexOfLocationName)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRegistrationRequirement: String
          _tmpRegistrationRequirement = _stmt.getText(_columnIndexOfRegistrationRequirement)
          val _tmpRegistrationAvailability: String
          _tmpRegistrationAvailability = _stmt.getText(_columnIndexOfRegistrationAvailability)
          val _tmpRegistrationUrl: String?
          if (_stmt.isNull(_columnIndexOfRegistrationUrl)) {
            _tmpRegistrationUrl = null
          } else {
            _tmpRegistrationUrl = _stmt.getText(_columnIndexOfRegistrationUrl)
          }
          _item = ProgramEventEntity(
              id = _tmpId,
              sourceId = _tmpSourceId,
              sourceUrl = _tmpSourceUrl,
              sourceVerifiedAt = _tmpSourceVerifiedAt,
              title = _tmpTitle,
              startAt = _tmpStartAt,
              endAt = _tmpEndAt,
              startAtEpochMs = _tmpStartAtEpochMs,
              endAtEpochMs = _tmpEndAtEpochMs,
              timeZone = _tmpTimeZone,
              locationKind = _tmpLocationKind,
              locationName = _tmpLocationName,
              status = _tmpStatus,
              registrationRequirement = _tmpRegistrationRequirement,
              registrationAvailability = _tmpRegistrationAvailability,
              registrationUrl = _tmpRegistrationUrl,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllLinks(): List<ProgramEventAreaLinkEntity> {
    val _sql: String = "SELECT * FROM program_event_area_links"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfAreaId: Int = getColumnIndexOrThrow(_stmt, "areaId")
        val _result: MutableList<ProgramEventAreaLinkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProgramEventAreaLinkEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpAreaId: String
          _tmpAreaId = _stmt.getText(_columnIndexOfAreaId)
          _item = ProgramEventAreaLinkEntity(_tmpEventId, _tmpAreaId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearLinks() {
    val _sql: String = "DELETE FROM program_event_area_links"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearEvents() {
    val _sql: String = "DELETE FROM program_events"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearMeta() {
    val _sql: String = "DELETE FROM programs_meta"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateFreshness(
    verifiedAt: String,
    checkedAtEpochMs: Long,
    sourceLabel: String,
  ) {
    val _sql: String = "UPDATE programs_meta SET verifiedAt = ?, lastCheckedAtEpochMs = ?, sourceLabel = ? WHERE id = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, verifiedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, checkedAtEpochMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, sourceLabel)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}

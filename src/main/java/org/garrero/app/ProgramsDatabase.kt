/*
 * Declares the Room database for the three programs tables and hands out one shared instance per
 * process.
 */
package org.garrero.app

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ProgramsMetaEntity::class,
        ProgramEventEntity::class,
        ProgramEventAreaLinkEntity::class,
    ],
    version = 1,
    exportSchema = true,
)
abstract class ProgramsDatabase : RoomDatabase() {
    abstract fun programsDao(): ProgramsDao

    companion object {
        @Volatile
        private var instance: ProgramsDatabase? = null

        /**
         * The volatile read skips the lock once the database is built, and the second check inside
         * synchronized stops two threads from each building one; applicationContext keeps no
         * Activity alive.
         */
        fun getInstance(context: Context): ProgramsDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                ProgramsDatabase::class.java,
                "programs_v1.db",
            ).build().also { instance = it }
        }
    }
}

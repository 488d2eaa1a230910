/*
 * Builds the single Room database for the four entities at schema version 5, stored as
 * timetable.db. getDatabase creates it on the first call, under a lock, and returns the same
 * instance after that. The three migrations bring older files forward one version at a time. For a
 * version step that none of them covers, the destructive fallback recreates the tables, and their
 * rows are lost.
 */
package com.peldevia.lnuplus.model.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 获取数据库实例
 */
@Database(entities = [User::class, Lesson::class, CountDown::class, ColorBox::class], version = 5, exportSchema = false)
abstract class TimetableDatabase : RoomDatabase() {
    //数据库在创建时会创建相应的Dao实现类
    abstract fun timetableDao(): TimetableDao

    companion object {
        val Migration1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // A NOT NULL column added to a table that already has rows needs a default, so
                // existing lessons get empty start and end times.
                database.execSQL("ALTER TABLE Lesson ADD COLUMN startTime TEXT NOT NULL DEFAULT \"\"")
                database.execSQL("ALTER TABLE Lesson ADD COLUMN endTime TEXT NOT NULL DEFAULT \"\"")
            }
        }
        val Migration2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing countdowns get cdType 0.
                database.execSQL("ALTER TABLE CountDown ADD COLUMN cdType INTEGER NOT NULL DEFAULT 0")
            }
        }
        val Migration3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // These column types and NOT NULL flags must match the ColorBox entity, or Room's
                // schema check fails when the database opens.
                database.execSQL("CREATE TABLE ColorBox(colorId INT PRIMARY KEY NOT NULL,colorName TEXT NOT NULL,colorBody TEXT NOT NULL)")
            }
        }
        /**
         * Read and written only inside the synchronized block, so two threads cannot build two
         * databases.
         */
        private var timetableDatabase: TimetableDatabase? = null
        fun getDatabase(context: Context): TimetableDatabase {
            synchronized(this) {
                if (timetableDatabase == null) {
                    val builder = Room.databaseBuilder(
                            context.applicationContext,
                            TimetableDatabase::class.java,
                            "timetable.db")
//                    fallbackToDestructiveMigration主要在没有指定migration时，当数据库版本升级时，会删除旧表，重新创建新表
                    builder.fallbackToDestructiveMigration()
                    // The DAO is called synchronously from the UI thread across the app.
                    builder.allowMainThreadQueries()
                    builder.addMigrations(Migration1_2)
                    builder.addMigrations(Migration2_3)
                    builder.addMigrations(Migration3_4)
                    timetableDatabase = builder.build()
                }
                return timetableDatabase!!
            }
        }
    }
}

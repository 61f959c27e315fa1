/*
 * Base for one SQLite table: it holds the table name and its create statements, and it reaches the
 * database through a DatabaseProvider for inserts, deletes and queries. The nested builders
 * produce column values keyed by enum names and produce CREATE TABLE text. SchemaBuilder's column
 * checks serve the upgrade code that adds columns to existing files.
 */
package com.lanlazo.sdk.transfer.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanlazo.sdk.transfer.log.Logger

abstract class Table(var connection: DatabaseProvider, val tableName: String, val tableQueries: Array<String>) {
    companion object {
		/**
		 * A shared, stateless builder, used as Table.schema by the upgrade code.
		 */
		val schema = SchemaBuilder()
    }

    constructor(connection: DatabaseProvider, tableName: String, tableQuery: String) :
            this(connection, tableName, arrayOf(tableQuery))

	/**
	 * Joins every query in array order, each followed by a newline, into one string for the open
	 * helper to execute.
	 */
	fun getCreateSql(): String {
		return with(StringBuilder()) {
			tableQueries.forEach {
				append(it).append('\n')
			}
			toString()
		}
    }

	/**
	 * Returns the count of rows that SQLiteDatabase.delete removed.
	 */
	open fun deleteRows(whereClause: String?, whereArgs: Array<String>?): Int {
		return connection.getWritableDatabase().delete(tableName, whereClause, whereArgs)
	}

	open fun onOpenTable(db: SQLiteDatabase) {}

	open fun onUpgradeTable(db: SQLiteDatabase) {}

	@Suppress("NOTHING_TO_INLINE")
	class ContentValuesBuilder {
		val values = ContentValues()

		/**
		 * Each put uses the enum constant's name as the column key and returns the builder, so
		 * calls chain before build.
		 */
		fun <T: Enum<*>> putString(prop: T, string: String?) = this.apply { values.put(prop.name, string) }

		fun <T: Enum<*>> putInt(prop: T, value: Int) = this.apply { values.put(prop.name, value) }

		fun <T: Enum<*>> putLong(prop: T, value: Long) = this.apply { values.put(prop.name, value) }

		fun <T: Enum<*>> putBoolean(prop: T, value: Boolean) = this.apply { values.put(prop.name, value) }

		inline fun <R> build(block: (ContentValues) -> R): R {
			return block(values)
		}

		companion object FACTORY
	}

	fun insertRow(initialValues: ContentValues): Long {
		return connection.getWritableDatabase().insert(tableName, null, initialValues)
	}

	/**
	 * CONFLICT_IGNORE makes the insert return -1 when a constraint blocks it. In that case the row
	 * matching keyColumn=keyValue is updated and 0 is returned, while a successful insert returns
	 * -1.
	 */
	fun insertOrUpdate(initialValues: ContentValues, keyColumn: String, keyValue: String): Long {
		connection.getWritableDatabase().let { db ->
			if (db.insertWithOnConflict(tableName, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE) < 1) {
				db.update(tableName, initialValues, "$keyColumn=?", arrayOf(keyValue))
				return 0
			}
			return -1
		}
	}

	inline fun <T, C: MutableCollection<T>> queryInto(collection: C, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?,
						   groupBy: String?, having: String?, orderBy: String?, limit: String?, block: (Cursor) -> T?): C {
		var cur: Cursor? = null
		try {
			connection.getReadableDatabase().query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit).let {
				cur = it
				if (it != null && it.moveToFirst()) {
					do {
						// A null from block hits continue, which in a do-while jumps to the
						// moveToNext check, so null results are skipped rather than ending the
						// loop.
						collection.add(block(it) ?: continue)
					} while (it.moveToNext())
				}
			}
		} catch (ex: Exception) {
			// Query errors are logged, and the collection is returned with whatever was added
			// before the error.
			Logger.logException(this, ex)
		}
		cur?.close()
		return collection
	}

    class ColumnDefinition(var name: String, var type: String?) {
		companion object FACTORY {
			fun create(name: Any, type: String?) = ColumnDefinition(name.toString(), type)
		}
    }

	@Suppress("NOTHING_TO_INLINE")
	class SchemaBuilder {
		fun buildCreateTable(tableName: String, properties: Array<out ColumnDefinition>, indexColumns: Array<out Any?>? = null) : String =
				buildCreateTableSql(tableName, properties, null, indexColumns)

		/**
		 * For example, columns id INTEGER and name TEXT with index column id on table t give
		 * "CREATE TABLE IF NOT EXISTS t ( id INTEGER,", then "name TEXT", ");" and "create index
		 * IF NOT EXISTS t_index1 on t(id);", each on its own line. A primary key adds a ", PRIMARY
		 * KEY (...)" line before the closing parenthesis.
		 */
		fun buildCreateTableSql(tableName: String, properties: Array<out ColumnDefinition>, primaryKey: Array<String>?, indexColumns: Array<out Any?>?) : String {
			return StringBuilder().apply {
				append("CREATE TABLE IF NOT EXISTS $tableName ( ")
				for (i in properties.indices) {
					append(properties[i].name).append(' ').append(properties[i].type).run {
						if (i != properties.size - 1) append(',')
					}
					appendln()
				}
				if (primaryKey != null) append(", PRIMARY KEY (${primaryKey.joinToString()})\n")
				append(");\n")
				if (indexColumns != null) {
					for (i in indexColumns.indices) {
						append("create index IF NOT EXISTS ${tableName}_index${i + 1} on $tableName(${indexColumns[i]});\n")
					}
				}
			}.toString()
		}

		fun hasColumn(db: SQLiteDatabase, tableName: String, name: String, maxColumnIndex: Int): Boolean {
			var found = false
			db.rawQuery("pragma table_info($tableName);", null)?.let { cur ->
				if (cur.moveToPosition(maxColumnIndex)) {
					val nameIndex = cur.getColumnIndex("name")
					do {
						if (cur.getString(nameIndex).equals(name, ignoreCase = true)) {
							found = true
							break
						}
					} while (cur.moveToNext())
				}
				cur.close()
			}
			return found
		}

		/**
		 * Returns true when the column is already found or the ALTER succeeds, and false only when
		 * the ALTER throws.
		 */
		fun addColumnIfMissing(db: SQLiteDatabase, tableName: String, name: String, type: String, maxColumnIndex: Int) : Boolean {
			if (!hasColumn(db, tableName, name, maxColumnIndex)) {
				return try {
					db.execSQL("ALTER TABLE $tableName ADD COLUMN $name $type;")
					true
				} catch (ex: Exception) {
					ex.printStackTrace()
					false
				}
			}
			return true
		}
	}
}

/*
 * Defines the "my_link" table: key is the primary key, and user and expire_time must be non-null.
 */
package com.lanlazo.sdk.transfer.database

import com.lanlazo.sdk.transfer.db.DatabaseProvider
import com.lanlazo.sdk.transfer.db.Table

internal class MyLinkTable(connection: DatabaseProvider)
    : Table(connection, "my_link", createSql) {

    enum class MyLinkColumn {
        user,
        key,
        expire_time
    }

    companion object {
        /**
         * Columns are created in the order key, user, expire_time, which is not the enum's
         * declaration order, so column positions do not follow enum ordinals.
         */
        internal val createSql = schema.buildCreateTable(
                "my_link",
                arrayOf(
                        ColumnDefinition(MyLinkColumn.key.toString(), "TEXT PRIMARY KEY"),
                        ColumnDefinition(MyLinkColumn.user.toString(), "TEXT NOT NULL"),
                        ColumnDefinition(MyLinkColumn.expire_time.toString(), "DATETIME NOT NULL")
                ),
                arrayOf(MyLinkColumn.user, MyLinkColumn.expire_time)
        )
    }
}

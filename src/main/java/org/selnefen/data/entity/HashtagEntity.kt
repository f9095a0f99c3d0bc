/*
 * Room table of hashtags in which each name can appear at most once, enforced by a unique index on
 * name.
 */
package org.selnefen.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "hashtags",
    indices = [Index(value = ["name"], unique = true)],
)
data class HashtagEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,

    @ColumnInfo(name = "name")
    var name: String = "",
)

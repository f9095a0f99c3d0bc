/*
 * Writes HashtagEntity objects into the store: put reads the entity's fields, hands them to one
 * native collect call keyed by property ids taken from HashtagEntity_, and sets the returned id
 * back on the entity.
 */
package org.selnefen.data.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class HashtagEntityCursor extends Cursor<HashtagEntity> {
  private static final HashtagEntity_.HashtagEntityIdGetter ID_GETTER = HashtagEntity_.__ID_GETTER;

  private static final int __ID_name = HashtagEntity_.name.id;

  public HashtagEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, HashtagEntity_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(HashtagEntity entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public final long put(HashtagEntity entity) {
    String name = entity.getName();
    // A null name is sent with property id 0, which leaves that slot unused instead of writing the
    // name.
    int __id1 = name != null ? __ID_name : 0;

    // All properties fit in this single call, so it carries both the first and the complete flag
    // and receives the entity's id.
    long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, name, 0, null, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
    entity.setId(__assignedId);
    return __assignedId;
  }

  static final class Factory implements CursorFactory<HashtagEntity> {
    @Override
    public Cursor<HashtagEntity> createCursor(Transaction tx, long cursorHandle,
        BoxStore boxStoreForEntities) {
      return new HashtagEntityCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }
}

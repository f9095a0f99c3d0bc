package org.selnefen.data.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class NoteHashtagCrossRefCursor extends Cursor<NoteHashtagCrossRef> {
  static final class Factory implements CursorFactory<NoteHashtagCrossRef> {
    @Override
    public Cursor<NoteHashtagCrossRef> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
      return new NoteHashtagCrossRefCursor(tx, cursor, boxStoreForEntities);
    }
  }

  private static final NoteHashtagCrossRef_.NoteHashtagCrossRefIdGetter ID_GETTER = NoteHashtagCrossRef_.__ID_GETTER;

  /**
   * Cached once so put does not read the Property objects each time.
   */
  private static final int __ID_noteId = NoteHashtagCrossRef_.noteId.id;
  private static final int __ID_hashtagId = NoteHashtagCrossRef_.hashtagId.id;

  public NoteHashtagCrossRefCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, NoteHashtagCrossRef_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(NoteHashtagCrossRef entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * Puts an object into its box.
   *
   * @return The ID of the object within its box.
   */
  @Override
  public long put(NoteHashtagCrossRef entity) {
    // Setting both flags sends all properties in this one call; unused long slots carry property id 0.
    long __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
        __ID_noteId, entity.getNoteId(), __ID_hashtagId, entity.getHashtagId(), 0, 0, 0, 0);
    // Writing back the assigned id makes the next put update rather than insert.
    entity.setId(__assignedId);

    return __assignedId;
  }
}

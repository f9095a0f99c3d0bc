/*
 * Writes NoteEntity objects into the store in two native calls keyed by NoteEntity_'s property
 * ids: the first opens the put with content, contentBlob, the timestamps, cipherVersion, colorKey,
 * typeKey and isFavorite; the second adds isTrashed and isDraft, passes the entity's id, and
 * returns the id that is then set on the entity.
 */
package org.selnefen.data.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class NoteEntityCursor extends Cursor<NoteEntity> {
  private static final NoteEntity_.NoteEntityIdGetter ID_GETTER = NoteEntity_.__ID_GETTER;

  private static final int __ID_content = NoteEntity_.content.id;

  private static final int __ID_createdAt = NoteEntity_.createdAt.id;

  private static final int __ID_updatedAt = NoteEntity_.updatedAt.id;

  private static final int __ID_isFavorite = NoteEntity_.isFavorite.id;

  private static final int __ID_colorKey = NoteEntity_.colorKey.id;

  private static final int __ID_cipherVersion = NoteEntity_.cipherVersion.id;

  private static final int __ID_contentBlob = NoteEntity_.contentBlob.id;

  private static final int __ID_isTrashed = NoteEntity_.isTrashed.id;

  private static final int __ID_typeKey = NoteEntity_.typeKey.id;

  private static final int __ID_isDraft = NoteEntity_.isDraft.id;

  public NoteEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, NoteEntity_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(NoteEntity entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public final long put(NoteEntity entity) {
    String content = entity.getContent();
    int __id1 = content != null ? __ID_content : 0;
    byte[] contentBlob = entity.getContentBlob();
    // content and contentBlob are each sent with id 0 when null, so a missing one is skipped
    // rather than written.
    int __id7 = contentBlob != null ? __ID_contentBlob : 0;

    // Booleans travel as ints, 1 for true and 0 for false; the trailing zero pairs fill slots this
    // entity has no values for.
    collect313311(cursor, 0, PUT_FLAG_FIRST, __id1, content, 0, null, 0, null, __id7, contentBlob, __ID_createdAt, entity.getCreatedAt(), __ID_updatedAt, entity.getUpdatedAt(), __ID_cipherVersion, entity.getCipherVersion(), __ID_colorKey, entity.getColorKey(), __ID_typeKey, entity.getTypeKey(), __ID_isFavorite, entity.isFavorite() ? 1 : 0, 0, 0, 0, 0);
    // Only this PUT_FLAG_COMPLETE call gets entity.getId(); the first call passed 0 in that
    // position.
    long __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE, __ID_isTrashed, entity.isTrashed() ? 1 : 0, __ID_isDraft, entity.isDraft() ? 1 : 0, 0, 0, 0, 0);
    entity.setId(__assignedId);
    return __assignedId;
  }

  static final class Factory implements CursorFactory<NoteEntity> {
    @Override
    public Cursor<NoteEntity> createCursor(Transaction tx, long cursorHandle,
        BoxStore boxStoreForEntities) {
      return new NoteEntityCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }
}

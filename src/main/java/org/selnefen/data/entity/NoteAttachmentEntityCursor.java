/*
 * Writes NoteAttachmentEntity objects into the store in two native calls: the first carries the
 * nullable strings and byte arrays, the second the numeric fields and the entity's id, and the id
 * the second call returns is written back onto the entity. Property ids come from
 * NoteAttachmentEntity_.
 */
package org.selnefen.data.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class NoteAttachmentEntityCursor extends Cursor<NoteAttachmentEntity> {
  private static final NoteAttachmentEntity_.NoteAttachmentEntityIdGetter ID_GETTER = NoteAttachmentEntity_.__ID_GETTER;

  private static final int __ID_noteId = NoteAttachmentEntity_.noteId.id;

  private static final int __ID_mimeType = NoteAttachmentEntity_.mimeType.id;

  private static final int __ID_displayName = NoteAttachmentEntity_.displayName.id;

  private static final int __ID_createdAt = NoteAttachmentEntity_.createdAt.id;

  private static final int __ID_sizeBytes = NoteAttachmentEntity_.sizeBytes.id;

  private static final int __ID_bytes = NoteAttachmentEntity_.bytes.id;

  private static final int __ID_cipherVersion = NoteAttachmentEntity_.cipherVersion.id;

  private static final int __ID_bytesBlob = NoteAttachmentEntity_.bytesBlob.id;

  public NoteAttachmentEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, NoteAttachmentEntity_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(NoteAttachmentEntity entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public final long put(NoteAttachmentEntity entity) {
    String mimeType = entity.getMimeType();
    // Each nullable value is paired with id 0 when null, so that slot is skipped and the property
    // is not written.
    int __id2 = mimeType != null ? __ID_mimeType : 0;
    String displayName = entity.getDisplayName();
    int __id3 = displayName != null ? __ID_displayName : 0;
    byte[] bytes = entity.getBytes();
    int __id6 = bytes != null ? __ID_bytes : 0;
    byte[] bytesBlob = entity.getBytesBlob();
    int __id8 = bytesBlob != null ? __ID_bytesBlob : 0;

    // This call opens the put with PUT_FLAG_FIRST and passes 0 rather than the entity id; only the
    // following call, flagged PUT_FLAG_COMPLETE, supplies the id and returns the assigned one.
    collect430000(cursor, 0, PUT_FLAG_FIRST, __id2, mimeType, __id3, displayName, 0, null, 0, null, __id6, bytes, __id8, bytesBlob, 0, null);
    // noteId, createdAt, sizeBytes and cipherVersion are always sent with their real property ids,
    // with no null check.
    long __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE, __ID_noteId, entity.getNoteId(), __ID_createdAt, entity.getCreatedAt(), __ID_sizeBytes, entity.getSizeBytes(), __ID_cipherVersion, entity.getCipherVersion());
    entity.setId(__assignedId);
    return __assignedId;
  }

  static final class Factory implements CursorFactory<NoteAttachmentEntity> {
    @Override
    public Cursor<NoteAttachmentEntity> createCursor(Transaction tx, long cursorHandle,
        BoxStore boxStoreForEntities) {
      return new NoteAttachmentEntityCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }
}

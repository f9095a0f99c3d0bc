/*
 * Describes NoteAttachmentEntity to the store: entity id 2, its nine persisted properties in
 * order, the id getter and the cursor factory. MyObjectBox registers __INSTANCE, and
 * NoteAttachmentEntityCursor takes its property ids and __ID_GETTER from here.
 */
package org.selnefen.data.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class NoteAttachmentEntity_ implements EntityInfo<NoteAttachmentEntity> {
  public static final String __ENTITY_NAME = "NoteAttachmentEntity";

  /**
   * Matches the entity id 2 given to NoteAttachmentEntity in MyObjectBox's model.
   */
  public static final int __ENTITY_ID = 2;

  public static final Class<NoteAttachmentEntity> __ENTITY_CLASS = NoteAttachmentEntity.class;

  public static final String __DB_NAME = "NoteAttachmentEntity";

  public static final CursorFactory<NoteAttachmentEntity> __CURSOR_FACTORY = new NoteAttachmentEntityCursor.Factory();

  static final NoteAttachmentEntityIdGetter __ID_GETTER = new NoteAttachmentEntityIdGetter();

  /**
   * Must precede the Property fields: static fields initialize in text order, and each Property is
   * built with __INSTANCE, which would still be null if this line came later.
   */
  public static final NoteAttachmentEntity_ __INSTANCE = new NoteAttachmentEntity_();

  /**
   * The arguments are the owning info, the ordinal (position in __ALL_PROPERTIES), the property id
   * used by the model and the cursor, the Java type and the name; true marks this as the id
   * property.
   */
  public static final Property<NoteAttachmentEntity> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final Property<NoteAttachmentEntity> noteId = new Property<>(__INSTANCE, 1, 2, long.class, "noteId");

  public static final Property<NoteAttachmentEntity> mimeType = new Property<>(__INSTANCE, 2, 3, String.class, "mimeType");

  public static final Property<NoteAttachmentEntity> displayName = new Property<>(__INSTANCE, 3, 4, String.class, "displayName");

  public static final Property<NoteAttachmentEntity> createdAt = new Property<>(__INSTANCE, 4, 5, long.class, "createdAt");

  public static final Property<NoteAttachmentEntity> sizeBytes = new Property<>(__INSTANCE, 5, 6, long.class, "sizeBytes");

  public static final Property<NoteAttachmentEntity> bytes = new Property<>(__INSTANCE, 6, 7, byte[].class, "bytes");

  /**
   * cipherVersion is ordinal 7 but id 8: ordinals count from 0 and ids from 1, so in this class
   * each id is its ordinal plus one.
   */
  public static final Property<NoteAttachmentEntity> cipherVersion = new Property<>(__INSTANCE, 7, 8, int.class, "cipherVersion");

  public static final Property<NoteAttachmentEntity> bytesBlob = new Property<>(__INSTANCE, 8, 9, byte[].class, "bytesBlob");

  /**
   * Ordered by ordinal, so each property's ordinal is its index in this array.
   */
  public static final Property<NoteAttachmentEntity>[] __ALL_PROPERTIES = new Property[]{
      id,
      noteId,
      mimeType,
      displayName,
      createdAt,
      sizeBytes,
      bytes,
      cipherVersion,
      bytesBlob
  };

  public static final Property<NoteAttachmentEntity> __ID_PROPERTY = id;

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Override
  public Class<NoteAttachmentEntity> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Property<NoteAttachmentEntity>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<NoteAttachmentEntity> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<NoteAttachmentEntity> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<NoteAttachmentEntity> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  static final class NoteAttachmentEntityIdGetter implements IdGetter<NoteAttachmentEntity> {
    @Override
    public long getId(NoteAttachmentEntity object) {
      return object.getId();
    }
  }
}

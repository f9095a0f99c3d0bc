/*
 * Describes NoteEntity to the store: entity id 3, eleven persisted properties with their ordinals,
 * ids and Java types, the id getter and the cursor factory. MyObjectBox registers __INSTANCE, and
 * NoteEntityCursor reads property ids and __ID_GETTER from it.
 */
package org.selnefen.data.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class NoteEntity_ implements EntityInfo<NoteEntity> {
  public static final String __ENTITY_NAME = "NoteEntity";

  public static final int __ENTITY_ID = 3;

  public static final Class<NoteEntity> __ENTITY_CLASS = NoteEntity.class;

  public static final String __DB_NAME = "NoteEntity";

  public static final CursorFactory<NoteEntity> __CURSOR_FACTORY = new NoteEntityCursor.Factory();

  static final NoteEntityIdGetter __ID_GETTER = new NoteEntityIdGetter();

  /**
   * Has to stay above the Property fields: Java initializes static fields in text order and each
   * Property takes __INSTANCE, which would be null if declared later.
   */
  public static final NoteEntity_ __INSTANCE = new NoteEntity_();

  /**
   * true marks id as the id property, the same one __ID_PROPERTY returns; it has ordinal 0 and
   * property id 1.
   */
  public static final Property<NoteEntity> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final Property<NoteEntity> content = new Property<>(__INSTANCE, 1, 2, String.class, "content");

  public static final Property<NoteEntity> createdAt = new Property<>(__INSTANCE, 2, 3, long.class, "createdAt");

  public static final Property<NoteEntity> updatedAt = new Property<>(__INSTANCE, 3, 4, long.class, "updatedAt");

  public static final Property<NoteEntity> isFavorite = new Property<>(__INSTANCE, 4, 5, boolean.class, "isFavorite");

  /**
   * Ids 1 to 11 here must match the property ids in MyObjectBox's NoteEntity model; colorKey, for
   * example, is 6 in both.
   */
  public static final Property<NoteEntity> colorKey = new Property<>(__INSTANCE, 5, 6, short.class, "colorKey");

  public static final Property<NoteEntity> cipherVersion = new Property<>(__INSTANCE, 6, 7, int.class, "cipherVersion");

  public static final Property<NoteEntity> contentBlob = new Property<>(__INSTANCE, 7, 8, byte[].class, "contentBlob");

  public static final Property<NoteEntity> isTrashed = new Property<>(__INSTANCE, 8, 9, boolean.class, "isTrashed");

  public static final Property<NoteEntity> typeKey = new Property<>(__INSTANCE, 9, 10, short.class, "typeKey");

  public static final Property<NoteEntity> isDraft = new Property<>(__INSTANCE, 10, 11, boolean.class, "isDraft");

  /**
   * Listed in ordinal order 0 through 10, so positions in the array getAllProperties returns line
   * up with each Property's ordinal.
   */
  public static final Property<NoteEntity>[] __ALL_PROPERTIES = new Property[]{
      id,
      content,
      createdAt,
      updatedAt,
      isFavorite,
      colorKey,
      cipherVersion,
      contentBlob,
      isTrashed,
      typeKey,
      isDraft
  };

  public static final Property<NoteEntity> __ID_PROPERTY = id;

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Override
  public Class<NoteEntity> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Property<NoteEntity>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<NoteEntity> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<NoteEntity> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<NoteEntity> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  /**
   * Reads the id straight from getId; NoteEntityCursor.getId reaches this through __ID_GETTER.
   */
  static final class NoteEntityIdGetter implements IdGetter<NoteEntity> {
    @Override
    public long getId(NoteEntity object) {
      return object.getId();
    }
  }
}

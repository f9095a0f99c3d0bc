/*
 * Describes the NoteHashtagCrossRef entity to ObjectBox: its names, entity id, three long
 * properties, ID getter and cursor factory. The cursor reads the property ids and the ID getter
 * from here to write entities, and it passes the shared instance to its superclass, so all of
 * these statics describe one schema.
 */
package org.selnefen.data.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "NoteHashtagCrossRef". Can be used for QueryBuilder and for referencing DB names.
 */
public final class NoteHashtagCrossRef_ implements EntityInfo<NoteHashtagCrossRef> {
  public static final String __DB_NAME = "NoteHashtagCrossRef";

  public static final int __ENTITY_ID = 4;

  public static final String __ENTITY_NAME = "NoteHashtagCrossRef";

  public static final Class<NoteHashtagCrossRef> __ENTITY_CLASS = NoteHashtagCrossRef.class;

  public static final CursorFactory<NoteHashtagCrossRef> __CURSOR_FACTORY = new NoteHashtagCrossRefCursor.Factory();

  static final NoteHashtagCrossRefIdGetter __ID_GETTER = new NoteHashtagCrossRefIdGetter();

  /**
   * Must stay above the properties, because each Property takes this instance and static fields
   * initialize in textual order; moved lower, they would receive null.
   */
  public static final NoteHashtagCrossRef_ __INSTANCE = new NoteHashtagCrossRef_();

  public static final Property<NoteHashtagCrossRef> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  /**
   * The second number is the property id that the cursor's put sends next to the value, and the
   * first is its index in __ALL_PROPERTIES.
   */
  public static final Property<NoteHashtagCrossRef> noteId = new Property<>(__INSTANCE, 1, 2, long.class, "noteId");

  public static final Property<NoteHashtagCrossRef> hashtagId = new Property<>(__INSTANCE, 2, 3, long.class, "hashtagId");

  @SuppressWarnings("unchecked")
  public static final Property<NoteHashtagCrossRef>[] __ALL_PROPERTIES = new Property[]{
      id,
      noteId,
      hashtagId
  };

  public static final Property<NoteHashtagCrossRef> __ID_PROPERTY = id;

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Override
  public Class<NoteHashtagCrossRef> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Property<NoteHashtagCrossRef>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<NoteHashtagCrossRef> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<NoteHashtagCrossRef> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<NoteHashtagCrossRef> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  /**
   * Used by the cursor's getId, which takes the entity's id straight from its getter.
   */
  static final class NoteHashtagCrossRefIdGetter implements IdGetter<NoteHashtagCrossRef> {
    @Override
    public long getId(NoteHashtagCrossRef object) {
      return object.getId();
    }
  }
}

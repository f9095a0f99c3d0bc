/*
 * Describes HashtagEntity to the store: its name, entity id 1, its two persisted properties, how
 * to read an object's id, and which factory builds its cursor. MyObjectBox registers __INSTANCE,
 * and HashtagEntityCursor reads __ID_GETTER and the property ids from here.
 */
package org.selnefen.data.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class HashtagEntity_ implements EntityInfo<HashtagEntity> {
  public static final String __ENTITY_NAME = "HashtagEntity";

  public static final int __ENTITY_ID = 1;

  public static final Class<HashtagEntity> __ENTITY_CLASS = HashtagEntity.class;

  public static final String __DB_NAME = "HashtagEntity";

  public static final CursorFactory<HashtagEntity> __CURSOR_FACTORY = new HashtagEntityCursor.Factory();

  static final HashtagEntityIdGetter __ID_GETTER = new HashtagEntityIdGetter();

  /**
   * Must stay above the Property fields, because Java runs static initializers in text order and
   * each Property receives __INSTANCE; declared later, they would get null.
   */
  public static final HashtagEntity_ __INSTANCE = new HashtagEntity_();

  /**
   * The trailing true marks this as the id property, the same one __ID_PROPERTY returns.
   */
  public static final Property<HashtagEntity> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  /**
   * Ordinal 1 is its position in __ALL_PROPERTIES, and id 2 matches the id of property("name") in
   * MyObjectBox's model.
   */
  public static final Property<HashtagEntity> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

  public static final Property<HashtagEntity>[] __ALL_PROPERTIES = new Property[]{
      id,
      name
  };

  public static final Property<HashtagEntity> __ID_PROPERTY = id;

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Override
  public Class<HashtagEntity> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Property<HashtagEntity>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<HashtagEntity> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<HashtagEntity> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<HashtagEntity> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  static final class HashtagEntityIdGetter implements IdGetter<HashtagEntity> {
    @Override
    public long getId(HashtagEntity object) {
      return object.getId();
    }
  }
}

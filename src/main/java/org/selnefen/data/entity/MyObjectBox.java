/*
 * Builds the store's schema and returns a BoxStoreBuilder for four entities. builder() first
 * serializes the model from getModel, then registers each entity's info object so the store can
 * tie model entities to Java classes and cursors. getModel declares the highest entity and index
 * ids in use, then adds each entity with its properties, property ids and index ids.
 */
package org.selnefen.data.entity;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {
  public static BoxStoreBuilder builder() {
    BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
    builder.entity(HashtagEntity_.__INSTANCE);
    builder.entity(NoteAttachmentEntity_.__INSTANCE);
    builder.entity(NoteEntity_.__INSTANCE);
    builder.entity(NoteHashtagCrossRef_.__INSTANCE);
    return builder;
  }

  private static byte[] getModel() {
    ModelBuilder modelBuilder = new ModelBuilder();
    // The last entity id and its long value must equal those of the highest entity declared below:
    // 4 and the same value given to NoteHashtagCrossRef.
    modelBuilder.lastEntityId(4, 4328768545852639326L);
    // Likewise, index id 8 and its value repeat hashtagId's indexId in NoteHashtagCrossRef, the
    // highest index id assigned.
    modelBuilder.lastIndexId(8, 3716020785791893267L);
    // Zero declares no relations; notes and hashtags are linked only through NoteHashtagCrossRef's
    // noteId and hashtagId properties.
    modelBuilder.lastRelationId(0, 0L);

    buildEntityHashtagEntity(modelBuilder);
    buildEntityNoteAttachmentEntity(modelBuilder);
    buildEntityNoteEntity(modelBuilder);
    buildEntityNoteHashtagCrossRef(modelBuilder);
    return modelBuilder.build();
  }

  private static void buildEntityHashtagEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("HashtagEntity");
    // The last property id, 2, and its value repeat those of name, this entity's highest property.
    entityBuilder.id(1, 8053198284924257195L).lastPropertyId(2, 6992416536082273130L);
    // Property ids here line up with those in HashtagEntity_ (id 1, name 2), which the cursor uses
    // when writing values.
    entityBuilder.property("id", 6).id(1, 2401884658667466955L).flags(1);
    entityBuilder.property("name", 9).id(2, 6992416536082273130L).flags(2048).indexId(1, 6529728427443262012L);
    entityBuilder.entityDone();
  }

  private static void buildEntityNoteAttachmentEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("NoteAttachmentEntity");
    entityBuilder.id(2, 4638534028048559453L).lastPropertyId(9, 7879983136225639581L);
    entityBuilder.property("id", 6).id(1, 229863120853553947L).flags(1);
    entityBuilder.property("noteId", 6).id(2, 4657656621921741603L).flags(8).indexId(2, 7280402400736432258L);
    entityBuilder.property("mimeType", 9).id(3, 7077295586507837059L);
    entityBuilder.property("displayName", 9).id(4, 2518986636391459479L);
    entityBuilder.property("createdAt", 6).id(5, 3456940541741432165L);
    entityBuilder.property("sizeBytes", 6).id(6, 7953402167643573646L);
    entityBuilder.property("bytes", 23).id(7, 31230442044281548L);
    entityBuilder.property("cipherVersion", 5).id(8, 3164740283863923656L);
    entityBuilder.property("bytesBlob", 23).id(9, 7879983136225639581L);
    entityBuilder.entityDone();
  }

  private static void buildEntityNoteEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("NoteEntity");
    // lastPropertyId 11 repeats isDraft's id and value, the highest of the eleven NoteEntity
    // properties.
    entityBuilder.id(3, 7388202163387003384L).lastPropertyId(11, 8042653992432530097L);
    entityBuilder.property("id", 6).id(1, 2256552853099263442L).flags(1);
    entityBuilder.property("content", 9).id(2, 5001547127358350815L);
    // Index ids 3 to 6 go to createdAt, isFavorite, isTrashed and isDraft; across the model each
    // index id from 1 to 8 is used exactly once.
    entityBuilder.property("createdAt", 6).id(3, 3417791020323979099L).flags(8).indexId(3, 6202013495818444491L);
    entityBuilder.property("updatedAt", 6).id(4, 2582412075936192847L);
    entityBuilder.property("isFavorite", 1).id(5, 332364192463204642L).flags(8).indexId(4, 4482117462472021352L);
    entityBuilder.property("colorKey", 3).id(6, 1611480652584764896L);
    entityBuilder.property("cipherVersion", 5).id(7, 3824227757497045971L);
    entityBuilder.property("contentBlob", 23).id(8, 8706819351523520490L);
    entityBuilder.property("isTrashed", 1).id(9, 2476830512582116657L).flags(8).indexId(5, 622477491171138036L);
    entityBuilder.property("typeKey", 3).id(10, 8604422734424736389L);
    entityBuilder.property("isDraft", 1).id(11, 8042653992432530097L).flags(8).indexId(6, 8499115500201170370L);
    entityBuilder.entityDone();
  }

  private static void buildEntityNoteHashtagCrossRef(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("NoteHashtagCrossRef");
    // lastPropertyId 3 is hashtagId's id, and entity id 4 is the one getModel reports as last.
    entityBuilder.id(4, 4328768545852639326L).lastPropertyId(3, 2135243090677896772L);
    entityBuilder.property("id", 6).id(1, 4542837580329403872L).flags(1);
    entityBuilder.property("noteId", 6).id(2, 7758216514836212345L).flags(8).indexId(7, 6076492006687159771L);
    entityBuilder.property("hashtagId", 6).id(3, 2135243090677896772L).flags(8).indexId(8, 3716020785791893267L);
    entityBuilder.entityDone();
  }
}

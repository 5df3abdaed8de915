/*
 * Builds and caches one serializer per protobuf message class, shared through the INSTANCE
 * singleton. serializerFor checks the cache first. On a miss it verifies that the class is a
 * generated message, gets its MessageInfo from the schema factory, and picks lite or full runtime
 * schemas by whether the class extends GeneratedMessageLite. Message-set wire format classes get a
 * MessageSerializerImpl built from unknown-field and extension schemas plus the default instance;
 * the rest go through MessageSerializerFactory.create with matching new-instance, list,
 * unknown-field, extension and map schemas. Concurrent callers may build duplicates, but
 * putIfAbsent makes them all return the first cached serializer.
 */
package unnamed;

import com.google.protobuf.GeneratedMessageLite;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class MessageSchemaRegistry {
   public static final MessageSchemaRegistry INSTANCE = new MessageSchemaRegistry();
   public final SchemaFactory schemaFactory;
   /**
    * Maps message classes to their serializers; being concurrent, it needs no lock for lookups or
    * inserts.
    */
   public final ConcurrentMap serializers = new ConcurrentHashMap();

   public MessageSchemaRegistry() {
      this.schemaFactory = new SchemaFactoryImpl();
   }

   public final MessageSerializer serializerFor(Class messageType) {
      Objects.requireNonNull(messageType, "messageType");
      MessageSerializer serializer = (MessageSerializer)this.serializers.get(messageType);
      if (serializer == null) {
         // The cast relies on the final field, which the constructor always sets to a
         // SchemaFactoryImpl.
         SchemaFactoryImpl factory = (SchemaFactoryImpl)this.schemaFactory;
         Objects.requireNonNull(factory);
         Class generatedMessageClass = RuntimeConfig.generatedMessageClass;
         // Lite messages pass outright; other classes must extend
         // RuntimeConfig.generatedMessageClass, and when that is null the check is skipped.
         if (!GeneratedMessageLite.class.isAssignableFrom(messageType)) {
            if (generatedMessageClass != null && !generatedMessageClass.isAssignableFrom(messageType)) {
               throw new IllegalArgumentException("Message classes must extend GeneratedMessage or GeneratedMessageLite");
            }
         }

         MessageInfo messageInfo = factory.messageInfoFactory.messageInfoFor(messageType);
         if (messageInfo.isMessageSetWireFormat()) {
            if (GeneratedMessageLite.class.isAssignableFrom(messageType)) {
               serializer = new MessageSerializerImpl(RuntimeConfig.unknownFieldSetLiteSchema, ExtensionSchemas.lite, messageInfo.getDefaultInstance());
            } else {
               UnknownFieldSchema unknownFieldSchema = RuntimeConfig.unknownFieldSetFullSchema;
               ExtensionSchema extensionSchema = ExtensionSchemas.full;
               if (extensionSchema == null) {
                  throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
               }

               serializer = new MessageSerializerImpl(unknownFieldSchema, extensionSchema, messageInfo.getDefaultInstance());
            }
         } else {
            boolean lite = GeneratedMessageLite.class.isAssignableFrom(messageType);
            // True unless syntax() returns 2; only in that case is the extension schema left null.
            boolean needsExtensionSchema = messageInfo.syntax() - 1 != 1;

            NewInstanceSchema newInstanceSchema;
            ListFieldSchema listFieldSchema;
            UnknownFieldSchema unknownFieldSchema;
            ExtensionSchema extensionSchema = null;
            MapFieldSchema mapFieldSchema;
            if (lite) {
               newInstanceSchema = NewInstanceSchemas.lite;
               listFieldSchema = ListFieldSchema.lite;
               unknownFieldSchema = RuntimeConfig.unknownFieldSetLiteSchema;
               if (needsExtensionSchema) {
                  extensionSchema = ExtensionSchemas.lite;
               }
               mapFieldSchema = MapFieldSchemas.lite;
            } else {
               newInstanceSchema = NewInstanceSchemas.full;
               listFieldSchema = ListFieldSchema.full;
               unknownFieldSchema = RuntimeConfig.unknownFieldSetFullSchema;
               if (needsExtensionSchema) {
                  extensionSchema = ExtensionSchemas.full;
                  // The full extension schema can be null, so both the message-set path and this
                  // path check it before use.
                  if (extensionSchema == null) {
                     throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
                  }
               }
               mapFieldSchema = MapFieldSchemas.full;
            }

            serializer = MessageSerializerFactory.create(messageType, messageInfo, newInstanceSchema, listFieldSchema, unknownFieldSchema, extensionSchema, mapFieldSchema);
         }

         // If another thread cached a serializer first, that one is returned and the one built
         // here is discarded.
         MessageSerializer existing = (MessageSerializer)this.serializers.putIfAbsent(messageType, serializer);
         if (existing != null) {
            return existing;
         }
      }

      return serializer;
   }
}

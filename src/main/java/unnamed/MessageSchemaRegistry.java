package unnamed;

import com.google.protobuf.GeneratedMessageLite;

import java.nio.charset.Charset;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class MessageSchemaRegistry {
   public static final MessageSchemaRegistry INSTANCE = new MessageSchemaRegistry();
   public final SchemaFactory schemaFactory;
   public final ConcurrentMap serializers = new ConcurrentHashMap();

   public MessageSchemaRegistry() {
      this.schemaFactory = new SchemaFactoryImpl();
   }

   public final MessageSerializer serializerFor(Class messageType) {
      Charset charset = java.nio.charset.StandardCharsets.UTF_8;
      Objects.requireNonNull(messageType, "messageType");
      MessageSerializer serializer = (MessageSerializer)this.serializers.get(messageType);
      if (serializer == null) {
         SchemaFactoryImpl factory = (SchemaFactoryImpl)this.schemaFactory;
         Objects.requireNonNull(factory);
         Class liteBaseClass = RuntimeConfig.liteBaseClass;
         if (!GeneratedMessageLite.class.isAssignableFrom(messageType)) {
            if (liteBaseClass != null && !liteBaseClass.isAssignableFrom(messageType)) {
               throw new IllegalArgumentException("Message classes must extend GeneratedMessage or GeneratedMessageLite");
            }
         }

         MessageInfo messageInfo = factory.messageFactory.messageInfoFor(messageType);
         if (messageInfo.isRawMessageInfo()) {
            if (GeneratedMessageLite.class.isAssignableFrom(messageType)) {
               serializer = new MessageSerializerImpl(RuntimeConfig.generatedFactory, ExtensionRegistries.generatedRegistry, messageInfo.fieldInfos());
            } else {
               MessageFactory liteFactory = RuntimeConfig.liteFactory;
               ExtensionRegistry liteRegistry = ExtensionRegistries.liteRegistry;
               if (liteRegistry == null) {
                  throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
               }

               serializer = new MessageSerializerImpl(liteFactory, liteRegistry, messageInfo.fieldInfos());
            }
         } else {
            boolean generated = GeneratedMessageLite.class.isAssignableFrom(messageType);
            boolean needsRegistry = messageInfo.syntax() - 1 != 1;

            FieldAccessor accessor;
            FieldTypes fieldTypes;
            MessageFactory messageFactory;
            ExtensionRegistry registry = null;
            SyntaxType syntaxType;
            if (generated) {
               accessor = FieldAccessors.generatedAccessor;
               fieldTypes = FieldTypes.generatedTypes;
               messageFactory = RuntimeConfig.generatedFactory;
               if (needsRegistry) {
                  registry = ExtensionRegistries.generatedRegistry;
               }
               syntaxType = SyntaxTypes.generatedSyntax;
            } else {
               accessor = FieldAccessors.liteAccessor;
               fieldTypes = FieldTypes.liteTypes;
               messageFactory = RuntimeConfig.liteFactory;
               if (needsRegistry) {
                  registry = ExtensionRegistries.liteRegistry;
                  if (registry == null) {
                     throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
                  }
               }
               syntaxType = SyntaxTypes.liteSyntax;
            }

            serializer = MessageSerializerFactory.create(messageType, messageInfo, accessor, fieldTypes, messageFactory, registry, syntaxType);
         }

         MessageSerializer existing = (MessageSerializer)this.serializers.putIfAbsent(messageType, serializer);
         if (existing != null) {
            return existing;
         }
      }

      return serializer;
   }
}

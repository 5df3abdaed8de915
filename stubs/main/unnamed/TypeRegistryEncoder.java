// Stand-in for the firebase-encoders encoder of Google datatransport's ProtoEncoderDoNotUse (unnamed.TypeRegistry).
package unnamed;

public enum TypeRegistryEncoder {
    INSTANCE
}

/*
 * Converts AnySchema.Any objects to and from the protobuf wire form of google.protobuf.Any, which
 * has a type URL string in field 1 and a raw byte array in field 2. read takes tags from the
 * context's TagReader until the end of the message and keeps the last value seen for each field.
 * write emits only the fields that are non-null.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class Any$___Marshaller_2195a9038bac1fb7c1c2e304a7e5f93380da37670d46c2aa37f5e391165e44f4 extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<AnySchema.Any> {

   @Override
   public Class<AnySchema.Any> getJavaClass() {
      return AnySchema.Any.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.Any";
   }

   @Override
   public AnySchema.Any read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      String f0_typeUrl = null;
      byte[] f1_value = null;
      for (boolean done = false; !done; ) {
         int tag = in.readTag();
         switch (tag) {
            // readTag gives 0 when no fields remain, which ends the loop.
            case 0:
               done = true;
               break;
            // 0x0A is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10.
            case 0x0000000A:
               f0_typeUrl = in.readString();
               break;
            // 0x12 is field 2, also length-delimited: (2 << 3) | 2 = 18.
            case 0x00000012:
               f1_value = in.readByteArray();
               break;
            // Tags for other fields are skipped rather than rejected, and a false result from
            // skipField stops reading as if the message had ended.
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      // Fields that never appeared stay null, so an empty message gives an Any whose type URL and
      // value are both null.
      return new AnySchema.Any(f0_typeUrl, f1_value);
   }

   @Override
   public void write(WriteContext ctx, AnySchema.Any src) throws IOException {
      TagWriter out = ctx.getWriter();
      AnySchema.Any msg = (AnySchema.Any) src;
      String f0_typeUrl = msg.getTypeUrl();
      if ( f0_typeUrl != null) {
         out.writeString(1, f0_typeUrl);
      }
      byte[] f1_value = msg.getValue();
      if ( f1_value != null) {
         out.writeBytes(2, f1_value);
      }
   }

}

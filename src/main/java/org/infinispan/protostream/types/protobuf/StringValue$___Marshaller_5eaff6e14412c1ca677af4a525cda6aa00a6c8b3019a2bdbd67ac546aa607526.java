/*
 * Reads and writes WrappersSchema.StringValue as google.protobuf.StringValue, whose only field,
 * number 1, holds a string. read walks the tags until the end marker or a field that skipField
 * cannot pass. write omits the field for a null string, so null round-trips as null.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class StringValue$___Marshaller_5eaff6e14412c1ca677af4a525cda6aa00a6c8b3019a2bdbd67ac546aa607526 extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<WrappersSchema.StringValue> {

   @Override
   public Class<WrappersSchema.StringValue> getJavaClass() {
      return WrappersSchema.StringValue.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.StringValue";
   }

   @Override
   public WrappersSchema.StringValue read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // Stays null when field 1 never appears. A repeated field 1 replaces the earlier string.
      String f0_value = null;
      for (boolean done = false; !done; ) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // 0x0A is field 1, length-delimited: (1 << 3) | 2 = 10.
            case 0x0000000A:
               f0_value = in.readString();
               break;
            default: {
               // Any other tag is skipped, and reading stops if skipField returns false.
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      return new WrappersSchema.StringValue(f0_value);
   }

   @Override
   public void write(WriteContext ctx, WrappersSchema.StringValue src) throws IOException {
      TagWriter out = ctx.getWriter();
      WrappersSchema.StringValue msg = (WrappersSchema.StringValue) src;
      String f0_value = msg.getValue();
      // A null string writes nothing and leaves an empty message.
      if ( f0_value != null) {
         out.writeString(1, f0_value);
      }
   }

}

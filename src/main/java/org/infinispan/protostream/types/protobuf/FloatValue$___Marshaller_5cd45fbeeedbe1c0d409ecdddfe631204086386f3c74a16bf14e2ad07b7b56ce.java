/*
 * Reads and writes WrappersSchema.FloatValue as google.protobuf.FloatValue, with a single float in
 * field 1. read keeps the last field-1 value, skips unknown fields and starts from 0.0F when the
 * field is absent. write always emits the field, so zero is written explicitly.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class FloatValue$___Marshaller_5cd45fbeeedbe1c0d409ecdddfe631204086386f3c74a16bf14e2ad07b7b56ce extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<WrappersSchema.FloatValue> {

   @Override
   public Class<WrappersSchema.FloatValue> getJavaClass() {
      return WrappersSchema.FloatValue.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.FloatValue";
   }

   @Override
   public WrappersSchema.FloatValue read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      float f0_value = 0.0F;
      for (boolean done = false; !done; ) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // 0x0D is field 1 with wire type 5, the fixed 32-bit encoding used for float: (1 << 3)
            // | 5 = 13.
            case 0x0000000D:
               f0_value = in.readFloat();
               break;
            default: {
               // Other tags are skipped, and a false result from skipField stops the loop.
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      return new WrappersSchema.FloatValue(f0_value);
   }

   @Override
   public void write(WriteContext ctx, WrappersSchema.FloatValue src) throws IOException {
      TagWriter out = ctx.getWriter();
      WrappersSchema.FloatValue msg = (WrappersSchema.FloatValue) src;
      float f0_value = msg.getValue();
      // Written unconditionally, so 0.0F still takes a tag and four bytes on the wire.
      out.writeFloat(1, f0_value);
   }

}

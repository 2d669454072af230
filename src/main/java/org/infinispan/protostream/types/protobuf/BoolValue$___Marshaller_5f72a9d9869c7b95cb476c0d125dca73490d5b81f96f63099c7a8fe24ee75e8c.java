/*
 * Reads and writes WrappersSchema.BoolValue as google.protobuf.BoolValue, a message holding one
 * boolean in field 1. read scans tags up to the end marker, skips unknown fields and builds the
 * wrapper from the last value seen. write always emits the field, including when it is false.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class BoolValue$___Marshaller_5f72a9d9869c7b95cb476c0d125dca73490d5b81f96f63099c7a8fe24ee75e8c extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<WrappersSchema.BoolValue> {

   @Override
   public Class<WrappersSchema.BoolValue> getJavaClass() {
      return WrappersSchema.BoolValue.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.BoolValue";
   }

   @Override
   public WrappersSchema.BoolValue read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // Stays false when field 1 is absent, which is the protobuf default for bool.
      boolean f0_value = false;
      for (boolean done = false; !done; ) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // 0x08 is field 1 with wire type 0 (varint): (1 << 3) | 0 = 8.
            case 0x00000008:
               f0_value = in.readBool();
               break;
            default: {
               // Any other tag is skipped, and a false result from skipField ends the loop.
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      return new WrappersSchema.BoolValue(f0_value);
   }

   @Override
   public void write(WriteContext ctx, WrappersSchema.BoolValue src) throws IOException {
      TagWriter out = ctx.getWriter();
      WrappersSchema.BoolValue msg = (WrappersSchema.BoolValue) src;
      boolean f0_value = msg.getValue();
      // Written unconditionally, so false still takes up a tag and a value byte on the wire.
      out.writeBool(1, f0_value);
   }

}

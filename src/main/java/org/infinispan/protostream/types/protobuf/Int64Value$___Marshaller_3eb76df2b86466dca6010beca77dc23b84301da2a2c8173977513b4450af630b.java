/*
 * Reads and writes WrappersSchema.Int64Value as google.protobuf.Int64Value, a message with one
 * long in field 1. read keeps the last field-1 value, skips unknown fields and falls back to 0
 * when the field is missing. write always emits the field, even for 0.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class Int64Value$___Marshaller_3eb76df2b86466dca6010beca77dc23b84301da2a2c8173977513b4450af630b extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<WrappersSchema.Int64Value> {

   @Override
   public Class<WrappersSchema.Int64Value> getJavaClass() {
      return WrappersSchema.Int64Value.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.Int64Value";
   }

   @Override
   public WrappersSchema.Int64Value read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      long f0_value = 0L;
      for (boolean done = false; !done; ) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // 0x08 is field 1, varint: (1 << 3) | 0 = 8.
            case 0x00000008:
               f0_value = in.readInt64();
               break;
            default: {
               // Unknown tags are skipped, and a false result from skipField ends reading.
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      return new WrappersSchema.Int64Value(f0_value);
   }

   @Override
   public void write(WriteContext ctx, WrappersSchema.Int64Value src) throws IOException {
      TagWriter out = ctx.getWriter();
      WrappersSchema.Int64Value msg = (WrappersSchema.Int64Value) src;
      long f0_value = msg.getValue();
      // Written unconditionally, so 0L still produces a tag and a value on the wire.
      out.writeInt64(1, f0_value);
   }

}

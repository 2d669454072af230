/*
 * Reads and writes WrappersSchema.Int32Value as google.protobuf.Int32Value, a message with one int
 * in field 1. read keeps the last field-1 value, skips unknown fields and falls back to 0 when the
 * field is missing. write always emits the field, even for 0.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class Int32Value$___Marshaller_24d2f94ebe4f0ca80a974b2cde758365566df66bcaddd2a62baf49aa7694b1bf extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<WrappersSchema.Int32Value> {

   @Override
   public Class<WrappersSchema.Int32Value> getJavaClass() {
      return WrappersSchema.Int32Value.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.Int32Value";
   }

   @Override
   public WrappersSchema.Int32Value read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      int f0_value = 0;
      for (boolean done = false; !done; ) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // 0x08 is field 1, varint: (1 << 3) | 0 = 8.
            case 0x00000008:
               f0_value = in.readInt32();
               break;
            default: {
               // Unknown tags are skipped, and a false result from skipField ends reading.
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      return new WrappersSchema.Int32Value(f0_value);
   }

   @Override
   public void write(WriteContext ctx, WrappersSchema.Int32Value src) throws IOException {
      TagWriter out = ctx.getWriter();
      WrappersSchema.Int32Value msg = (WrappersSchema.Int32Value) src;
      int f0_value = msg.getValue();
      // Written unconditionally, so a zero value still produces a field on the wire.
      out.writeInt32(1, f0_value);
   }

}

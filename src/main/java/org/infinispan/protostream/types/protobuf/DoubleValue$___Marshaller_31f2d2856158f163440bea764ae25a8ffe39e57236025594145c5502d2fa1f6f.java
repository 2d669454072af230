/*
 * Reads and writes WrappersSchema.DoubleValue as google.protobuf.DoubleValue, with a single double
 * in field 1. The read loop keeps the last field-1 value, ignores unknown fields and starts from
 * 0.0 if none arrives. write always emits the field, so 0.0 is written explicitly.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class DoubleValue$___Marshaller_31f2d2856158f163440bea764ae25a8ffe39e57236025594145c5502d2fa1f6f extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<WrappersSchema.DoubleValue> {

   @Override
   public Class<WrappersSchema.DoubleValue> getJavaClass() {
      return WrappersSchema.DoubleValue.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.DoubleValue";
   }

   @Override
   public WrappersSchema.DoubleValue read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      double f0_value = 0.0D;
      for (boolean done = false; !done; ) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // 0x09 is field 1 with wire type 1, the fixed 64-bit encoding used for double: (1 <<
            // 3) | 1 = 9.
            case 0x00000009:
               f0_value = in.readDouble();
               break;
            default: {
               // Other tags are skipped, and a false result from skipField ends the loop.
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      return new WrappersSchema.DoubleValue(f0_value);
   }

   @Override
   public void write(WriteContext ctx, WrappersSchema.DoubleValue src) throws IOException {
      TagWriter out = ctx.getWriter();
      WrappersSchema.DoubleValue msg = (WrappersSchema.DoubleValue) src;
      double f0_value = msg.getValue();
      // There is no null or zero check because the value is a primitive and is always sent.
      out.writeDouble(1, f0_value);
   }

}

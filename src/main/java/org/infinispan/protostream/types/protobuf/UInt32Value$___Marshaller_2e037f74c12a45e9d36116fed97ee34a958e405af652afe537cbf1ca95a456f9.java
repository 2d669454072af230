/*
 * Converts google.protobuf.UInt32Value messages to and from the Java wrapper. Write emits the
 * single int as field 1. Read scans tags until the end of input, keeps the last value it saw for
 * field 1 and skips every other field.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/**
 * @see org.infinispan.protostream.types.protobuf.WrappersSchema.UInt32Value
 */
public final class UInt32Value$___Marshaller_2e037f74c12a45e9d36116fed97ee34a958e405af652afe537cbf1ca95a456f9 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<WrappersSchema.UInt32Value> {


   @Override
   public Class<WrappersSchema.UInt32Value> getJavaClass() {
      return WrappersSchema.UInt32Value.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.UInt32Value";
   }

   @Override
   public WrappersSchema.UInt32Value read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      // Stays 0 if field 1 never appears in the input.
      int value = 0;

      boolean done = false;
      // Tag 0 ends the loop as end of input. Tag 8 is field 1 with varint wire type: (1 << 3) | 0
      // = 8. If skipField returns false, the loop also stops, and the value read so far is
      // returned.
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            case 8:
               value = in.readInt32();
               break;
            default:
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
         }
      }

      return new WrappersSchema.UInt32Value(value);
   }

   @Override
   public void write(WriteContext ctx, WrappersSchema.UInt32Value value) throws IOException {
      TagWriter out = ctx.getWriter();
      WrappersSchema.UInt32Value message = value;

      int fieldValue = message.getValue();
      out.writeUInt32(1, fieldValue);
   }
}

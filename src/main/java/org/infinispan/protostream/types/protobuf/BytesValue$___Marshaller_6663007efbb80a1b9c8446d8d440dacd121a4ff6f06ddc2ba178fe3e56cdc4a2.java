/*
 * Reads and writes WrappersSchema.BytesValue as google.protobuf.BytesValue, whose only field,
 * number 1, holds a byte array. read walks the tags until the end marker or until skipField
 * returns false. write leaves the field out when the array is null, so a null value reads back as
 * null.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class BytesValue$___Marshaller_6663007efbb80a1b9c8446d8d440dacd121a4ff6f06ddc2ba178fe3e56cdc4a2 extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<WrappersSchema.BytesValue> {

   @Override
   public Class<WrappersSchema.BytesValue> getJavaClass() {
      return WrappersSchema.BytesValue.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.BytesValue";
   }

   @Override
   public WrappersSchema.BytesValue read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // Remains null when field 1 never appears. If the field repeats, the later array replaces
      // the earlier one.
      byte[] f0_value = null;
      for (boolean done = false; !done; ) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // 0x0A is field 1, length-delimited: (1 << 3) | 2 = 10.
            case 0x0000000A:
               f0_value = in.readByteArray();
               break;
            default: {
               // An unknown tag is skipped, and reading stops if skipField returns false.
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      return new WrappersSchema.BytesValue(f0_value);
   }

   @Override
   public void write(WriteContext ctx, WrappersSchema.BytesValue src) throws IOException {
      TagWriter out = ctx.getWriter();
      WrappersSchema.BytesValue msg = (WrappersSchema.BytesValue) src;
      byte[] f0_value = msg.getValue();
      // A null array writes nothing, which leaves an empty message.
      if ( f0_value != null) {
         out.writeBytes(1, f0_value);
      }
   }

}

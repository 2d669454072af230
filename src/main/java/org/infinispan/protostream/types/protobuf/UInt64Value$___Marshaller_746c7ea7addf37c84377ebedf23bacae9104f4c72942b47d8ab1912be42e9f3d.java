/*
 * Maps google.protobuf.UInt64Value onto its Java wrapper using a single long in field 1. Read
 * loops over tags until end of input, and write emits only that field.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/**
 * @see org.infinispan.protostream.types.protobuf.WrappersSchema.UInt64Value
 */
public final class UInt64Value$___Marshaller_746c7ea7addf37c84377ebedf23bacae9104f4c72942b47d8ab1912be42e9f3d extends GeneratedMarshallerBase implements ProtobufTagMarshaller<WrappersSchema.UInt64Value> {


   @Override
   public Class<WrappersSchema.UInt64Value> getJavaClass() {
      return WrappersSchema.UInt64Value.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.UInt64Value";
   }

   @Override
   public WrappersSchema.UInt64Value read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      // Remains 0L when the message carries no field 1.
      long value = 0L;

      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Field 1 as a varint gives tag (1 << 3) | 0 = 8. A repeated field 1 overwrites the
            // earlier value, so the last one wins.
            case 8:
               value = in.readInt64();
               break;
            default:
               // When the unknown field cannot be skipped, reading stops and the value gathered so
               // far is wrapped.
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
         }
      }

      return new WrappersSchema.UInt64Value(value);
   }

   @Override
   public void write(WriteContext ctx, WrappersSchema.UInt64Value value) throws IOException {
      TagWriter out = ctx.getWriter();
      WrappersSchema.UInt64Value message = value;

      long fieldValue = message.getValue();
      out.writeInt64(1, fieldValue);
   }
}

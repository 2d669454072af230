/*
 * Maps java.time.Instant to the protobuf type org.infinispan.protostream.commons.Instant as two
 * varint fields: seconds (24, int64) and nanos (25, int32). write asks the adapter for each part
 * and emits only the non-null ones, in field order. read loops over the tags and keeps the last
 * value seen for each field. It then passes both values, either possibly null, to adapter.create.
 */
package org.infinispan.protostream.types.java.time;

import java.io.IOException;
import java.time.Instant;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class InstantAdapter$___Marshaller_640a5e6f3c49ea066b54cbef721da732917619e4141c50c057964cec2f1c7196 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<Instant>  {

   private final InstantAdapter adapter = new InstantAdapter();

   @Override
   public Class<Instant> getJavaClass() {
      return Instant.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.protostream.commons.Instant";
   }

   @Override
   public Instant read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      java.lang.Long f_seconds = null;
      java.lang.Integer f_nanos = null;
      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 192 = 24 << 3 | 0; the low three bits carry wire type 0, varint.
            case 192: //seconds[number=24, kind=VAR]
               f_seconds = in.readInt64();
               break;
            // Tag 200 = 25 << 3 | 0, so nanos is also a varint.
            case 200: //nanos[number=25, kind=VAR]
               f_nanos = in.readInt32();
               break;
            // Any other tag is skipped; the loop ends early only if skipField returns false.
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
            }
         }
      }

      return adapter.create(f_seconds, f_nanos);
   }

   @Override
   public void write(WriteContext ctx, Instant value) throws IOException {
      TagWriter out = ctx.getWriter();

      Instant v = value;
      java.lang.Long f_seconds = adapter.getSeconds(v);
      if (f_seconds != null) {
         out.writeInt64(24, f_seconds);
      }
      java.lang.Integer f_nanos = adapter.getNanos(v);
      if (f_nanos != null) {
         out.writeInt32(25, f_nanos);
      }
   }

}

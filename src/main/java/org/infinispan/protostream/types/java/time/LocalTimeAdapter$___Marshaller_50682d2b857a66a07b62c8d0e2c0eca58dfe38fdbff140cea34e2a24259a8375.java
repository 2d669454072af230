/*
 * Maps java.time.LocalTime to org.infinispan.protostream.commons.LocalTime using a single unsigned
 * 64-bit varint, nanoOfDay, as field 1. write asks the adapter for that count and emits it if
 * non-null. read gathers the value from the tag stream and gives it to the adapter to rebuild the
 * time.
 */
package org.infinispan.protostream.types.java.time;

import java.io.IOException;
import java.time.LocalTime;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class LocalTimeAdapter$___Marshaller_50682d2b857a66a07b62c8d0e2c0eca58dfe38fdbff140cea34e2a24259a8375 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<LocalTime>  {

   private final LocalTimeAdapter adapter = new LocalTimeAdapter();

   @Override
   public Class<LocalTime> getJavaClass() {
      return LocalTime.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.protostream.commons.LocalTime";
   }

   @Override
   public LocalTime read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      java.lang.Long f_nanoOfDay = null;
      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 8 is field 1 with wire type 0 (1 << 3 | 0).
            case 8: //nanoOfDay[number=1, kind=VAR]
               f_nanoOfDay = in.readUInt64();
               break;
            // Other tags are skipped; reading stops early only if skipField returns false.
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
            }
         }
      }

      // The adapter receives null when field 1 was absent.
      return adapter.create(f_nanoOfDay);
   }

   @Override
   public void write(WriteContext ctx, LocalTime value) throws IOException {
      TagWriter out = ctx.getWriter();

      LocalTime v = value;
      java.lang.Long f_nanoOfDay = adapter.getNanoOfDay(v);
      if (f_nanoOfDay != null) {
         // Field 1 and the unsigned encoding here must stay in step with case 8 and readUInt64 in
         // read.
         out.writeUInt64(1, f_nanoOfDay);
      }
   }

}

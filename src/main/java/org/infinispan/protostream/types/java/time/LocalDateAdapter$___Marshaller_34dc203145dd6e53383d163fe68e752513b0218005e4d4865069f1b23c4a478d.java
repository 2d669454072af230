/*
 * Maps java.time.LocalDate to org.infinispan.protostream.commons.LocalDate, a message with one
 * field, epochDay (number 1), carried as an unsigned 64-bit varint. read collects the field and
 * lets the adapter build the date. write emits the field only when the adapter returns a non-null
 * value.
 */
package org.infinispan.protostream.types.java.time;

import java.io.IOException;
import java.time.LocalDate;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class LocalDateAdapter$___Marshaller_34dc203145dd6e53383d163fe68e752513b0218005e4d4865069f1b23c4a478d extends GeneratedMarshallerBase implements ProtobufTagMarshaller<LocalDate>  {

   private final LocalDateAdapter adapter = new LocalDateAdapter();

   @Override
   public Class<LocalDate> getJavaClass() {
      return LocalDate.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.protostream.commons.LocalDate";
   }

   @Override
   public LocalDate read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      java.lang.Long f_epochDay = null;
      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 8 = field 1 << 3 with wire type 0.
            case 8: //epochDay[number=1, kind=VAR]
               // If field 1 repeats, the later value overwrites the earlier one, so the last
               // occurrence wins.
               f_epochDay = in.readUInt64();
               break;
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
            }
         }
      }

      // The adapter receives null when the message held no field 1.
      return adapter.create(f_epochDay);
   }

   @Override
   public void write(WriteContext ctx, LocalDate value) throws IOException {
      TagWriter out = ctx.getWriter();

      LocalDate v = value;
      java.lang.Long f_epochDay = adapter.getEpochDay(v);
      if (f_epochDay != null) {
         // Uses writeUInt64 to match readUInt64 on the read side; both sides must use the same
         // encoding.
         out.writeUInt64(1, f_epochDay);
      }
   }

}

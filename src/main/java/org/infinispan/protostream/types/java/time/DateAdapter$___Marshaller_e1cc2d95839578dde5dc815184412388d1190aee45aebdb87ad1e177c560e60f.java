/*
 * Converts java.util.Date to and from the protobuf message
 * org.infinispan.protostream.commons.Date, which holds one varint field, epoch, numbered 23. On
 * write, the adapter extracts the epoch value, and it is emitted only when non-null. On read, the
 * tag loop collects the field and hands it to the adapter to rebuild the Date.
 */
package org.infinispan.protostream.types.java.time;

import java.io.IOException;
import java.util.Date;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class DateAdapter$___Marshaller_e1cc2d95839578dde5dc815184412388d1190aee45aebdb87ad1e177c560e60f extends GeneratedMarshallerBase implements ProtobufTagMarshaller<Date>  {

   /**
    * Used by both read and write; it does all conversion between a Date and its epoch value.
    */
   private final DateAdapter adapter = new DateAdapter();

   @Override
   public Class<Date> getJavaClass() {
      return Date.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.protostream.commons.Date";
   }

   @Override
   public Date read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      java.lang.Long f_epoch = null;
      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 184 is field 23 shifted left three bits with wire type 0 (varint): 23 * 8 + 0 =
            // 184.
            case 184: //epoch[number=23, kind=VAR]
               f_epoch = in.readInt64();
               break;
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
            }
         }
      }

      // If field 23 never appeared, the adapter receives null.
      return adapter.create(f_epoch);
   }

   @Override
   public void write(WriteContext ctx, Date value) throws IOException {
      TagWriter out = ctx.getWriter();

      Date v = value;
      java.lang.Long f_epoch = adapter.getEpoch(v);
      if (f_epoch != null) {
         out.writeInt64(23, f_epoch);
      }
   }

}

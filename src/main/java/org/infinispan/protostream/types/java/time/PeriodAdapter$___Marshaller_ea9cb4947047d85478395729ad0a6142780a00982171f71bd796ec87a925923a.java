/*
 * Maps java.time.Period to org.infinispan.protostream.commons.Period as three int32 varint fields:
 * years (1), months (2) and days (3). write pulls each component from the adapter and emits the
 * non-null ones in field order. read takes them in whatever order they arrive and keeps the last
 * of any repeated field. It then passes all three to adapter.create, with null for each one that
 * is missing.
 */
package org.infinispan.protostream.types.java.time;

import java.io.IOException;
import java.time.Period;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class PeriodAdapter$___Marshaller_ea9cb4947047d85478395729ad0a6142780a00982171f71bd796ec87a925923a extends GeneratedMarshallerBase implements ProtobufTagMarshaller<Period>  {

   private final PeriodAdapter adapter = new PeriodAdapter();

   @Override
   public Class<Period> getJavaClass() {
      return Period.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.protostream.commons.Period";
   }

   @Override
   public Period read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      java.lang.Integer f_years = null;
      java.lang.Integer f_months = null;
      java.lang.Integer f_days = null;
      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tags 8, 16 and 24 are field numbers 1, 2 and 3 times eight, with wire type 0 in the
            // low three bits.
            case 8: //years[number=1, kind=VAR]
               f_years = in.readInt32();
               break;
            case 16: //months[number=2, kind=VAR]
               f_months = in.readInt32();
               break;
            case 24: //days[number=3, kind=VAR]
               f_days = in.readInt32();
               break;
            // A field number the schema lacks, such as tag 32 for field 4, is skipped instead of
            // failing the read.
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
            }
         }
      }

      // For a message with only days = 5, this becomes create(null, null, 5).
      return adapter.create(f_years, f_months, f_days);
   }

   @Override
   public void write(WriteContext ctx, Period value) throws IOException {
      TagWriter out = ctx.getWriter();

      Period v = value;
      java.lang.Integer f_years = adapter.getYears(v);
      // Only non-null components are written; an omitted one comes back as null on read.
      if (f_years != null) {
         out.writeInt32(1, f_years);
      }
      java.lang.Integer f_months = adapter.getMonths(v);
      if (f_months != null) {
         out.writeInt32(2, f_months);
      }
      java.lang.Integer f_days = adapter.getDays(v);
      if (f_days != null) {
         out.writeInt32(3, f_days);
      }
   }

}

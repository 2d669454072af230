/*
 * Maps java.time.MonthDay to org.infinispan.protostream.commons.MonthDay as two int32 varint
 * fields: month (1) and dayOfMonth (2). write emits each value the adapter returns unless it is
 * null. read accepts the fields in any order, keeps the last occurrence of each, and passes both
 * to adapter.create; either may be null.
 */
package org.infinispan.protostream.types.java.time;

import java.io.IOException;
import java.time.MonthDay;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class MonthDayAdapter$___Marshaller_4b69aabff1f46b09ed5d3ab12fc439731bba9c7b60894dab34e26ac0e9749562 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<MonthDay>  {

   private final MonthDayAdapter adapter = new MonthDayAdapter();

   @Override
   public Class<MonthDay> getJavaClass() {
      return MonthDay.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.protostream.commons.MonthDay";
   }

   @Override
   public MonthDay read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      java.lang.Integer f_month = null;
      java.lang.Integer f_dayOfMonth = null;
      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 8 = 1 << 3 | 0.
            case 8: //month[number=1, kind=VAR]
               f_month = in.readInt32();
               break;
            // Tag 16 = 2 << 3 | 0; both fields use the varint wire type.
            case 16: //dayOfMonth[number=2, kind=VAR]
               f_dayOfMonth = in.readInt32();
               break;
            // Unrecognised tags are skipped rather than failing the read.
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
            }
         }
      }

      // A message that holds only field 2 arrives here as create(null, day).
      return adapter.create(f_month, f_dayOfMonth);
   }

   @Override
   public void write(WriteContext ctx, MonthDay value) throws IOException {
      TagWriter out = ctx.getWriter();

      MonthDay v = value;
      java.lang.Integer f_month = adapter.getMonth(v);
      if (f_month != null) {
         // Field numbers 1 and 2 here must match the case labels 8 and 16 in read.
         out.writeInt32(1, f_month);
      }
      java.lang.Integer f_dayOfMonth = adapter.getDayOfMonth(v);
      if (f_dayOfMonth != null) {
         out.writeInt32(2, f_dayOfMonth);
      }
   }

}

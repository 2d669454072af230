/*
 * Maps java.time.Year to org.infinispan.protostream.commons.Year, a message with one int32 varint
 * field, year, numbered 1. write emits the adapter's value when it is non-null. read passes
 * whatever it found, or null, back to the adapter.
 */
package org.infinispan.protostream.types.java.time;

import java.io.IOException;
import java.time.Year;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class YearAdapter$___Marshaller_ac4bcc6e93eef3c3faa9ade757be515c1275631e01a210680d50c9960a14c006 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<Year>  {

   private final YearAdapter adapter = new YearAdapter();

   @Override
   public Class<Year> getJavaClass() {
      return Year.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.protostream.commons.Year";
   }

   @Override
   public Year read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      java.lang.Integer f_year = null;
      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 8 = 1 << 3 | 0: field 1, varint.
            case 8: //year[number=1, kind=VAR]
               f_year = in.readInt32();
               break;
            // Other tags are skipped; the loop stops early only when skipField returns false.
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
            }
         }
      }

      // An empty message gives create(null).
      return adapter.create(f_year);
   }

   @Override
   public void write(WriteContext ctx, Year value) throws IOException {
      TagWriter out = ctx.getWriter();

      Year v = value;
      java.lang.Integer f_year = adapter.getYear(v);
      if (f_year != null) {
         out.writeInt32(1, f_year);
      }
   }

}

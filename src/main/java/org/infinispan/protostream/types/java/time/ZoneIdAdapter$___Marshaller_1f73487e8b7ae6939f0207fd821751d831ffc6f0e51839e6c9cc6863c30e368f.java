/*
 * Maps java.time.ZoneId to org.infinispan.protostream.commons.ZoneId, a message with one string
 * field, zoneId (1). write stores the adapter's string form of the zone when it is non-null. read
 * collects the string, and the adapter turns it back into a ZoneId.
 */
package org.infinispan.protostream.types.java.time;

import java.io.IOException;
import java.time.ZoneId;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class ZoneIdAdapter$___Marshaller_1f73487e8b7ae6939f0207fd821751d831ffc6f0e51839e6c9cc6863c30e368f extends GeneratedMarshallerBase implements ProtobufTagMarshaller<ZoneId>  {

   private final ZoneIdAdapter adapter = new ZoneIdAdapter();

   @Override
   public Class<ZoneId> getJavaClass() {
      return ZoneId.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.protostream.commons.ZoneId";
   }

   /**
    * Names java.time.ZoneRegion as a further class handled by this marshaller, since region-based
    * zones have that runtime class rather than ZoneId itself.
    */
   @Override
   public String[] getSubClassNames() {
      return new String[] {
         "java.time.ZoneRegion",
      };
   }

   @Override
   public ZoneId read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      java.lang.String f_zoneId = null;
      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 10 = 1 << 3 | 2: strings use wire type 2 (length-delimited), unlike the varint
            // fields of the other time types.
            case 10: //zoneId[number=1]
               f_zoneId = in.readString();
               break;
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
            }
         }
      }

      // A message without field 1 reaches the adapter as null.
      return adapter.create(f_zoneId);
   }

   @Override
   public void write(WriteContext ctx, ZoneId value) throws IOException {
      TagWriter out = ctx.getWriter();

      ZoneId v = value;
      java.lang.String f_zoneId = adapter.getZoneId(v);
      if (f_zoneId != null) {
         // Field 1 here must match case 10 in read.
         out.writeString(1, f_zoneId);
      }
   }

}

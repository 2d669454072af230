/*
 * Reads and writes DurationSchema.Duration as google.protobuf.Duration, with seconds in field 1
 * and nanos in field 2, both as varints. read accepts the two fields in any order, defaults each
 * to 0 and builds the result at the end marker. write always emits both fields, seconds first.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class Duration$___Marshaller_4338d95be770c3a291861cad2c1190516a7245f1d1875fc78b4b90faf309a914 extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<DurationSchema.Duration> {

   @Override
   public Class<DurationSchema.Duration> getJavaClass() {
      return DurationSchema.Duration.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.Duration";
   }

   @Override
   public DurationSchema.Duration read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      long f0_seconds = 0L;
      // nanos is held as a long and read with readInt64, the same as seconds.
      long f1_nanos = 0L;
      for (boolean done = false; !done; ) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // 0x08 is field 1, varint: (1 << 3) | 0 = 8.
            case 0x00000008:
               f0_seconds = in.readInt64();
               break;
            // 0x10 is field 2, varint: (2 << 3) | 0 = 16.
            case 0x00000010:
               f1_nanos = in.readInt64();
               break;
            default: {
               // Unknown tags are skipped, and a false result from skipField stops reading with
               // whatever was collected so far.
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      return new DurationSchema.Duration(f0_seconds, f1_nanos);
   }

   @Override
   public void write(WriteContext ctx, DurationSchema.Duration src) throws IOException {
      TagWriter out = ctx.getWriter();
      DurationSchema.Duration msg = (DurationSchema.Duration) src;
      long f0_seconds = msg.getSeconds();
      // Both fields are written even when they are zero, so a zero duration still encodes two
      // tags.
      out.writeInt64(1, f0_seconds);
      long f1_nanos = msg.getNanos();
      out.writeInt64(2, f1_nanos);
   }

}

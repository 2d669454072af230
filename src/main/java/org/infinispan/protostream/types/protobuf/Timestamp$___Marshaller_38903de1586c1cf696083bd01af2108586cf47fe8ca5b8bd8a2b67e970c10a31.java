/*
 * Reads and writes TimestampSchema.Timestamp as google.protobuf.Timestamp, with seconds in field 1
 * and nanos in field 2, both as varints. read accepts the two fields in any order, defaults each
 * to 0 and keeps the last value per field. write always emits both, seconds first, even when they
 * are zero.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class Timestamp$___Marshaller_38903de1586c1cf696083bd01af2108586cf47fe8ca5b8bd8a2b67e970c10a31 extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<TimestampSchema.Timestamp> {

   @Override
   public Class<TimestampSchema.Timestamp> getJavaClass() {
      return TimestampSchema.Timestamp.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.Timestamp";
   }

   @Override
   public TimestampSchema.Timestamp read(ReadContext ctx) throws IOException {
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
               // the values collected so far.
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      // An input with neither field gives a Timestamp of 0 seconds and 0 nanos.
      return new TimestampSchema.Timestamp(f0_seconds, f1_nanos);
   }

   @Override
   public void write(WriteContext ctx, TimestampSchema.Timestamp src) throws IOException {
      TagWriter out = ctx.getWriter();
      TimestampSchema.Timestamp msg = (TimestampSchema.Timestamp) src;
      long f0_seconds = msg.getSeconds();
      out.writeInt64(1, f0_seconds);
      long f1_nanos = msg.getNanos();
      out.writeInt64(2, f1_nanos);
   }

}

/*
 * Maps java.time.OffsetTime to org.infinispan.protostream.commons.OffsetTime as two nested
 * messages: the LocalTime in field 1 and the ZoneOffset in field 2. Each nested message is encoded
 * by the delegate registered for its type in the serialization context. That delegate is fetched
 * on first use and cached in fields that read and write share. write asks the adapter for the two
 * parts. read decodes whichever parts are present and gives both to the adapter, which builds the
 * OffsetTime.
 */
package org.infinispan.protostream.types.java.time;

import java.io.IOException;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;

import org.infinispan.protostream.BaseMarshallerDelegate;
import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class OffsetTimeAdapter$___Marshaller_b2bdcaa12e8f78edb24a440ee0be68227018773b54471f8f623edeb3e92489e6 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<OffsetTime>  {

   private final OffsetTimeAdapter adapter = new OffsetTimeAdapter();

   @Override
   public Class<OffsetTime> getJavaClass() {
      return OffsetTime.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.protostream.commons.OffsetTime";
   }

   @Override
   public OffsetTime read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      java.time.LocalTime f_localTime = null;
      java.time.ZoneOffset f_offset = null;
      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 10: field 1 with wire type 2 (length-delimited), since 1 << 3 | 2 = 10.
            case 10: { //localTime[number=1, kind=CLASS]
               if (localTimeDelegate == null) {
                  localTimeDelegate = ctx.getSerializationContext().getMarshallerDelegate(LocalTime.class);
               }
               // The length prefix is read before the limit is pushed, so the limit covers only
               // the nested payload.
               int length = in.readUInt32(); // length prefix of the embedded message
               int oldLimit = in.pushLimit(length);
               f_localTime = (LocalTime) readMessage(localTimeDelegate, ctx);
               // Verifies that the delegate's read ended on tag 0 at the limit.
               in.checkLastTagWas(0);
               // Restores the outer limit so the loop can read the fields after this message.
               in.popLimit(oldLimit);
               break;
            }
            // Tag 18 = 2 << 3 | 2; same steps as field 1, using the ZoneOffset delegate.
            case 18: { //offset[number=2, kind=CLASS]
               if (zoneOffsetDelegate == null) {
                  zoneOffsetDelegate = ctx.getSerializationContext().getMarshallerDelegate(ZoneOffset.class);
               }
               int length = in.readUInt32(); // length prefix of the embedded message
               int oldLimit = in.pushLimit(length);
               f_offset = (ZoneOffset) readMessage(zoneOffsetDelegate, ctx);
               in.checkLastTagWas(0);
               in.popLimit(oldLimit);
               break;
            }
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
            }
         }
      }

      // A missing part reaches the adapter as null.
      return adapter.create(f_localTime, f_offset);
   }

   /**
    * Each delegate is resolved from the context on first use, then kept for later calls of both
    * read and write.
    */
   private BaseMarshallerDelegate localTimeDelegate;
   private BaseMarshallerDelegate zoneOffsetDelegate;

   @Override
   public void write(WriteContext ctx, OffsetTime value) throws IOException {
      TagWriter out = ctx.getWriter();

      OffsetTime v = value;
      java.time.LocalTime f_localTime = adapter.getLocalTime(v);
      // A null part is left out of the message entirely.
      if (f_localTime != null) {
         if (localTimeDelegate == null) {
            localTimeDelegate = ctx.getSerializationContext().getMarshallerDelegate(LocalTime.class);
         }
         // Must write field 1 in the length-prefixed form that read decodes under tag 10.
         writeNestedMessage(localTimeDelegate, (WriteContext) out, 1, f_localTime);
      }
      java.time.ZoneOffset f_offset = adapter.getOffset(v);
      if (f_offset != null) {
         if (zoneOffsetDelegate == null) {
            zoneOffsetDelegate = ctx.getSerializationContext().getMarshallerDelegate(ZoneOffset.class);
         }
         // Writes field 2, which read decodes under tag 18.
         writeNestedMessage(zoneOffsetDelegate, (WriteContext) out, 2, f_offset);
      }
   }

}

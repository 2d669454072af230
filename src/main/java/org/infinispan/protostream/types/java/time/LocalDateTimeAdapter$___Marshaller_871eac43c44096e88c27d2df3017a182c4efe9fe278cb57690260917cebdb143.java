/*
 * Maps java.time.LocalDateTime to org.infinispan.protostream.commons.LocalDateTime as two embedded
 * messages: a LocalDate in field 1 and a LocalTime in field 2. Instead of encoding the parts
 * itself, it looks up the marshaller delegates for LocalDate and LocalTime in the serialization
 * context and lets them read or write each nested message. Those delegates are fetched lazily and
 * cached in two fields that read and write share. The adapter splits a LocalDateTime into its
 * parts on write and recombines them on read.
 */
package org.infinispan.protostream.types.java.time;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.infinispan.protostream.BaseMarshallerDelegate;
import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class LocalDateTimeAdapter$___Marshaller_871eac43c44096e88c27d2df3017a182c4efe9fe278cb57690260917cebdb143 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<LocalDateTime>  {

   private final LocalDateTimeAdapter adapter = new LocalDateTimeAdapter();

   @Override
   public Class<LocalDateTime> getJavaClass() {
      return LocalDateTime.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.protostream.commons.LocalDateTime";
   }

   @Override
   public LocalDateTime read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      java.time.LocalDate f_localDate = null;
      java.time.LocalTime f_localTime = null;
      boolean done = false;
      while (!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 10 = 1 << 3 | 2: field 1 with wire type 2, a length-delimited nested message.
            case 10: { //localDate[number=1, kind=CLASS]
               if (localDateDelegate == null) {
                  localDateDelegate = ctx.getSerializationContext().getMarshallerDelegate(LocalDate.class);
               }
               int length = in.readUInt32(); // length prefix of the embedded message
               // pushLimit bounds the reader to the nested message's bytes, so the delegate stops
               // at its end. The previous limit is kept so it can be restored afterwards.
               int oldLimit = in.pushLimit(length);
               f_localDate = (LocalDate) readMessage(localDateDelegate, ctx);
               // Checks that the nested read stopped because it reached the end (tag 0), not on
               // some other tag.
               in.checkLastTagWas(0);
               // Restoring the outer limit lets the loop carry on with the fields that follow the
               // nested message.
               in.popLimit(oldLimit);
               break;
            }
            // Tag 18 = 2 << 3 | 2; decoded exactly like field 1, but with the LocalTime delegate.
            case 18: { //localTime[number=2, kind=CLASS]
               if (localTimeDelegate == null) {
                  localTimeDelegate = ctx.getSerializationContext().getMarshallerDelegate(LocalTime.class);
               }
               int length = in.readUInt32(); // length prefix of the embedded message
               int oldLimit = in.pushLimit(length);
               f_localTime = (LocalTime) readMessage(localTimeDelegate, ctx);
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

      // A part whose field was absent reaches the adapter as null.
      return adapter.create(f_localDate, f_localTime);
   }

   /**
    * Delegates for the nested types; each stays null until first needed, then both read and write
    * reuse it.
    */
   private BaseMarshallerDelegate localDateDelegate;
   private BaseMarshallerDelegate localTimeDelegate;

   @Override
   public void write(WriteContext ctx, LocalDateTime value) throws IOException {
      TagWriter out = ctx.getWriter();

      LocalDateTime v = value;
      java.time.LocalDate f_localDate = adapter.getLocalDate(v);
      // A null part is omitted from the output, so a later read passes null for it to the adapter.
      if (f_localDate != null) {
         if (localDateDelegate == null) {
            localDateDelegate = ctx.getSerializationContext().getMarshallerDelegate(LocalDate.class);
         }
         // Must produce field 1 in the length-prefixed form that read decodes under tag 10.
         writeNestedMessage(localDateDelegate, (WriteContext) out, 1, f_localDate);
      }
      java.time.LocalTime f_localTime = adapter.getLocalTime(v);
      if (f_localTime != null) {
         if (localTimeDelegate == null) {
            localTimeDelegate = ctx.getSerializationContext().getMarshallerDelegate(LocalTime.class);
         }
         // Likewise writes field 2, which read decodes under tag 18.
         writeNestedMessage(localTimeDelegate, (WriteContext) out, 2, f_localTime);
      }
   }

}

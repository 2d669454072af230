/*
 * Reads and writes EmptySchema.Empty as google.protobuf.Empty, a message with no fields. read
 * still steps through each tag up to the end marker and skips every field it finds before
 * returning a new Empty. write emits nothing.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;

public final class Empty$___Marshaller_bfdedb4c6c18c04049e2773da4bf87c9633a5e325932db4ea159d2042cbf320 extends GeneratedMarshallerBase implements
      ProtobufTagMarshaller<EmptySchema.Empty> {

   @Override
   public Class<EmptySchema.Empty> getJavaClass() {
      return EmptySchema.Empty.class;
   }

   @Override
   public String getTypeName() {
      return "google.protobuf.Empty";
   }

   @Override
   public EmptySchema.Empty read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      for (boolean done = false; !done; ) {
         int tag = in.readTag();
         switch (tag) {
            // A tag of 0 marks the end of input and is the normal way out of the loop.
            case 0:
               done = true;
               break;
            // Every nonzero tag is unknown here, and a false result from skipField ends the loop.
            default: {
               if (!in.skipField(tag)) {
                  done = true;
               }
            }
         }
      }
      return new EmptySchema.Empty();
   }

   /**
    * With no fields to send, the encoded message is zero bytes long.
    */
   @Override
   public void write(WriteContext ctx, EmptySchema.Empty src) throws IOException {
   }

}

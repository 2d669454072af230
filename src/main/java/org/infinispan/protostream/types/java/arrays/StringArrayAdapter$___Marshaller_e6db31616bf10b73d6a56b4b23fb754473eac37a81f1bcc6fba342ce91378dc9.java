/*
 * Maps String[] arrays to the protobuf type StringArray and gives indexed access to their
 * elements. Size, get and set requests are all passed to one StringArrayAdapter. read reads past
 * every field without decoding any strings, then creates the result through the adapter at the
 * length held in the "containerSize" context parameter.
 */
package org.infinispan.protostream.types.java.arrays;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.containers.IndexedElementContainerAdapter;

public final class StringArrayAdapter$___Marshaller_e6db31616bf10b73d6a56b4b23fb754473eac37a81f1bcc6fba342ce91378dc9 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<String[]>, IndexedElementContainerAdapter<String[], String> {
   private final StringArrayAdapter adapter = new StringArrayAdapter();

   public Class<String[]> getJavaClass() {
      return String[].class;
   }

   public String getTypeName() {
      return "org.infinispan.protostream.commons.StringArray";
   }

   public int getNumElements(String[] container) {
      return this.adapter.getNumElements(container);
   }

   public String getElement(String[] container, int index) {
      return this.adapter.getElement(container, index);
   }

   public void setElement(String[] container, int index, String element) {
      this.adapter.setElement(container, index, element);
   }

   public String[] read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // The context must supply "containerSize" as an Integer or unboxing throws
      // NullPointerException; 2 leads create to a two-slot array.
      int size = (Integer)ctx.getParam("containerSize");
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            // Tag 0 means the input has ended; all other tags are skipped, and a false return from
            // skipField also stops the loop.
            case 0:
               done = true;
               break;
            default:
               if (!in.skipField(tag)) {
                  done = true;
               }
         }
      }

      return this.adapter.create(size);
   }

   public void write(ProtobufTagMarshaller.WriteContext ctx, String[] t) throws IOException {
   }
}

/*
 * Maps Short[] arrays to the protobuf type BoxedShortArray and reaches their elements by index.
 * Element count, reads and writes are handed to a single BoxedShortArrayAdapter. read takes no
 * element values from the stream; it skips every field up to the end, then returns adapter.create
 * with the length found in the "containerSize" context parameter.
 */
package org.infinispan.protostream.types.java.arrays;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.containers.IndexedElementContainerAdapter;

public final class BoxedShortArrayAdapter$___Marshaller_83f2029b79ff1610e3abdba3b61dad5da0042f04ede6f55b9589aa3ab93372ee extends GeneratedMarshallerBase implements ProtobufTagMarshaller<Short[]>, IndexedElementContainerAdapter<Short[], Short> {
   private final BoxedShortArrayAdapter adapter = new BoxedShortArrayAdapter();

   public Class<Short[]> getJavaClass() {
      return Short[].class;
   }

   public String getTypeName() {
      return "org.infinispan.protostream.commons.BoxedShortArray";
   }

   public int getNumElements(Short[] container) {
      return this.adapter.getNumElements(container);
   }

   public Short getElement(Short[] container, int index) {
      return this.adapter.getElement(container, index);
   }

   public void setElement(Short[] container, int index, Short element) {
      this.adapter.setElement(container, index, element);
   }

   public Short[] read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // The cast fails with NullPointerException when "containerSize" is absent; a value of 0 asks
      // create for an empty array.
      int size = (Integer)ctx.getParam("containerSize");
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            // A zero tag signals the end of input; other tags are skipped one by one, and the loop
            // also stops when skipField reports false.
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

   public void write(ProtobufTagMarshaller.WriteContext ctx, Short[] t) throws IOException {
   }
}

/*
 * Maps Long[] arrays to the protobuf type BoxedLongArray and exposes their elements by index.
 * Counting, getting and setting elements all go to one BoxedLongArrayAdapter. read decodes no
 * element values: it consumes the remaining fields, then has the adapter create an array sized by
 * the "containerSize" context parameter.
 */
package org.infinispan.protostream.types.java.arrays;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.containers.IndexedElementContainerAdapter;

public final class BoxedLongArrayAdapter$___Marshaller_76292afe763a744903f485c36349f8a1988da26f29ea6e5095aa1ddd921fec35 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<Long[]>, IndexedElementContainerAdapter<Long[], Long> {
   private final BoxedLongArrayAdapter adapter = new BoxedLongArrayAdapter();

   public Class<Long[]> getJavaClass() {
      return Long[].class;
   }

   public String getTypeName() {
      return "org.infinispan.protostream.commons.BoxedLongArray";
   }

   public int getNumElements(Long[] container) {
      return this.adapter.getNumElements(container);
   }

   public Long getElement(Long[] container, int index) {
      return this.adapter.getElement(container, index);
   }

   public void setElement(Long[] container, int index, Long element) {
      this.adapter.setElement(container, index, element);
   }

   public Long[] read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // Unboxing throws NullPointerException if the context has no "containerSize" parameter; a
      // value of 3 gives a three-slot array from create.
      int size = (Integer)ctx.getParam("containerSize");
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            // Tag 0 means the reader has no more fields; every other tag is skipped, and a false
            // return from skipField also ends the loop.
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

   public void write(ProtobufTagMarshaller.WriteContext ctx, Long[] t) throws IOException {
   }
}

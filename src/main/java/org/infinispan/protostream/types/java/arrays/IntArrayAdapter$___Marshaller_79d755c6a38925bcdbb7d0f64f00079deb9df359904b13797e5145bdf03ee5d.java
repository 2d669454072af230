/*
 * Maps int[] arrays to the protobuf type IntArray and offers their elements as boxed Integer
 * values by index. One IntArrayAdapter answers every size, get and set request. read skips each
 * field it encounters until input ends, reading no element data, and then creates the array at the
 * length given by the "containerSize" context parameter.
 */
package org.infinispan.protostream.types.java.arrays;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.containers.IndexedElementContainerAdapter;

public final class IntArrayAdapter$___Marshaller_79d755c6a38925bcdbb7d0f64f00079deb9df359904b13797e5145bdf03ee5d extends GeneratedMarshallerBase implements ProtobufTagMarshaller<int[]>, IndexedElementContainerAdapter<int[], Integer> {
   private final IntArrayAdapter adapter = new IntArrayAdapter();

   public Class<int[]> getJavaClass() {
      return int[].class;
   }

   public String getTypeName() {
      return "org.infinispan.protostream.commons.IntArray";
   }

   public int getNumElements(int[] container) {
      return this.adapter.getNumElements(container);
   }

   public Integer getElement(int[] container, int index) {
      return this.adapter.getElement(container, index);
   }

   public void setElement(int[] container, int index, Integer element) {
      this.adapter.setElement(container, index, element);
   }

   public int[] read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // Unboxing throws NullPointerException unless the context holds "containerSize"; 4 leads to
      // a four-slot array from create.
      int size = (Integer)ctx.getParam("containerSize");
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            // Reaching tag 0 means nothing is left to read; all other tags are skipped, and
            // skipField returning false also ends the loop.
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

   public void write(ProtobufTagMarshaller.WriteContext ctx, int[] t) throws IOException {
   }
}

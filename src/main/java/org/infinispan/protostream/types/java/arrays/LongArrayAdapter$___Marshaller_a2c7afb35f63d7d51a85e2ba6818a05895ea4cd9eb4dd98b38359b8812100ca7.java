/*
 * Maps long[] arrays to the protobuf type LongArray, presenting elements as boxed Long values by
 * index. Element count, reads and writes are forwarded to one LongArrayAdapter. read discards
 * every remaining field without decoding element values, then returns adapter.create called with
 * the size stored under "containerSize" in the read context.
 */
package org.infinispan.protostream.types.java.arrays;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.containers.IndexedElementContainerAdapter;

public final class LongArrayAdapter$___Marshaller_a2c7afb35f63d7d51a85e2ba6818a05895ea4cd9eb4dd98b38359b8812100ca7 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<long[]>, IndexedElementContainerAdapter<long[], Long> {
   private final LongArrayAdapter adapter = new LongArrayAdapter();

   public Class<long[]> getJavaClass() {
      return long[].class;
   }

   public String getTypeName() {
      return "org.infinispan.protostream.commons.LongArray";
   }

   public int getNumElements(long[] container) {
      return this.adapter.getNumElements(container);
   }

   public Long getElement(long[] container, int index) {
      return this.adapter.getElement(container, index);
   }

   public void setElement(long[] container, int index, Long element) {
      this.adapter.setElement(container, index, element);
   }

   public long[] read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // Throws NullPointerException on unboxing if "containerSize" was never set; a value of 1
      // gives a one-slot array.
      int size = (Integer)ctx.getParam("containerSize");
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            // A zero tag ends the field stream; any other tag is skipped, and the loop also exits
            // when skipField returns false.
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

   public void write(ProtobufTagMarshaller.WriteContext ctx, long[] t) throws IOException {
   }
}

/*
 * Maps short[] arrays to the protobuf type ShortArray, with elements exposed as boxed Short values
 * by index. Every element operation goes through one ShortArrayAdapter. read skips all fields
 * until the input ends, taking no element values from them, then returns the adapter's new array
 * sized by the "containerSize" context parameter.
 */
package org.infinispan.protostream.types.java.arrays;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.containers.IndexedElementContainerAdapter;

public final class ShortArrayAdapter$___Marshaller_fbd5d22b91e5786009b0017a598a71481a1e2595f47793a980b52fcecfff8f3b extends GeneratedMarshallerBase implements ProtobufTagMarshaller<short[]>, IndexedElementContainerAdapter<short[], Short> {
   private final ShortArrayAdapter adapter = new ShortArrayAdapter();

   public Class<short[]> getJavaClass() {
      return short[].class;
   }

   public String getTypeName() {
      return "org.infinispan.protostream.commons.ShortArray";
   }

   public int getNumElements(short[] container) {
      return this.adapter.getNumElements(container);
   }

   public Short getElement(short[] container, int index) {
      return this.adapter.getElement(container, index);
   }

   public void setElement(short[] container, int index, Short element) {
      this.adapter.setElement(container, index, element);
   }

   public short[] read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // If "containerSize" is absent, unboxing throws NullPointerException; a value of 3 produces
      // a three-slot array.
      int size = (Integer)ctx.getParam("containerSize");
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            // The reader returns 0 when fields run out; other tags are skipped, and skipField
            // answering false also terminates reading.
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

   public void write(ProtobufTagMarshaller.WriteContext ctx, short[] t) throws IOException {
   }
}

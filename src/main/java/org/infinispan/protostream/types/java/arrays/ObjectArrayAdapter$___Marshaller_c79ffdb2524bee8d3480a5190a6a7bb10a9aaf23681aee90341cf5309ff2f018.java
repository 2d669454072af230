/*
 * Maps Object[] arrays to the protobuf type ObjectArray and exposes their elements by index.
 * Counting, fetching and storing elements are all delegated to one ObjectArrayAdapter. read
 * consumes fields only to skip them, decoding no elements, and finally asks the adapter for an
 * array whose length is the "containerSize" parameter of the read context.
 */
package org.infinispan.protostream.types.java.arrays;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.containers.IndexedElementContainerAdapter;

public final class ObjectArrayAdapter$___Marshaller_c79ffdb2524bee8d3480a5190a6a7bb10a9aaf23681aee90341cf5309ff2f018 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<Object[]>, IndexedElementContainerAdapter<Object[], Object> {
   private final ObjectArrayAdapter adapter = new ObjectArrayAdapter();

   public Class<Object[]> getJavaClass() {
      return Object[].class;
   }

   public String getTypeName() {
      return "org.infinispan.protostream.commons.ObjectArray";
   }

   public int getNumElements(Object[] container) {
      return this.adapter.getNumElements(container);
   }

   public Object getElement(Object[] container, int index) {
      return this.adapter.getElement(container, index);
   }

   public void setElement(Object[] container, int index, Object element) {
      this.adapter.setElement(container, index, element);
   }

   public Object[] read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // Unboxing this parameter throws NullPointerException when the context lacks it; a value of
      // 6 produces a six-slot array from create.
      int size = (Integer)ctx.getParam("containerSize");
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            // Tag 0 is what the reader reports once input is exhausted; other tags are skipped,
            // and a false from skipField also ends the loop.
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

   public void write(ProtobufTagMarshaller.WriteContext ctx, Object[] t) throws IOException {
   }
}

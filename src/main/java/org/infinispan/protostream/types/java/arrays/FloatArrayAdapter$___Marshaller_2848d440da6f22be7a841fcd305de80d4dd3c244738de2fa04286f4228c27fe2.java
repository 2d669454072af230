/*
 * Maps float[] arrays to the protobuf type FloatArray and offers their elements as boxed Float
 * values by index. Size, get and set calls pass straight to one FloatArrayAdapter. read does not
 * decode elements: it walks past every remaining field, then returns an array from adapter.create
 * sized by the "containerSize" context parameter.
 */
package org.infinispan.protostream.types.java.arrays;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.containers.IndexedElementContainerAdapter;

public final class FloatArrayAdapter$___Marshaller_2848d440da6f22be7a841fcd305de80d4dd3c244738de2fa04286f4228c27fe2 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<float[]>, IndexedElementContainerAdapter<float[], Float> {
   private final FloatArrayAdapter adapter = new FloatArrayAdapter();

   public Class<float[]> getJavaClass() {
      return float[].class;
   }

   public String getTypeName() {
      return "org.infinispan.protostream.commons.FloatArray";
   }

   public int getNumElements(float[] container) {
      return this.adapter.getNumElements(container);
   }

   public Float getElement(float[] container, int index) {
      return this.adapter.getElement(container, index);
   }

   public void setElement(float[] container, int index, Float element) {
      this.adapter.setElement(container, index, element);
   }

   public float[] read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // A missing "containerSize" entry makes this unboxing throw NullPointerException; a value of
      // 2 gives a two-slot array.
      int size = (Integer)ctx.getParam("containerSize");
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            // Tag 0 marks the end of fields; other tags are skipped, and a false return from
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

   public void write(ProtobufTagMarshaller.WriteContext ctx, float[] t) throws IOException {
   }
}

/*
 * Maps double[] arrays to the protobuf type DoubleArray, with elements seen as boxed Double values
 * by index. All element access is delegated to one DoubleArrayAdapter instance. read ignores the
 * content of the fields it meets, skipping them until the input ends, and builds the result with
 * adapter.create using the "containerSize" value from the read context.
 */
package org.infinispan.protostream.types.java.arrays;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.containers.IndexedElementContainerAdapter;

public final class DoubleArrayAdapter$___Marshaller_19c34479c34f1b07d27bcfc98008447d41dce763c3be1e46eece877ca195f70c extends GeneratedMarshallerBase implements ProtobufTagMarshaller<double[]>, IndexedElementContainerAdapter<double[], Double> {
   private final DoubleArrayAdapter adapter = new DoubleArrayAdapter();

   public Class<double[]> getJavaClass() {
      return double[].class;
   }

   public String getTypeName() {
      return "org.infinispan.protostream.commons.DoubleArray";
   }

   public int getNumElements(double[] container) {
      return this.adapter.getNumElements(container);
   }

   public Double getElement(double[] container, int index) {
      return this.adapter.getElement(container, index);
   }

   public void setElement(double[] container, int index, Double element) {
      this.adapter.setElement(container, index, element);
   }

   public double[] read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // Must be present in the context as an Integer, or unboxing throws NullPointerException; 5
      // yields a five-slot array from create.
      int size = (Integer)ctx.getParam("containerSize");
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            // Zero is returned when no fields remain; any other tag is skipped, and a false from
            // skipField ends reading as well.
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

   public void write(ProtobufTagMarshaller.WriteContext ctx, double[] t) throws IOException {
   }
}

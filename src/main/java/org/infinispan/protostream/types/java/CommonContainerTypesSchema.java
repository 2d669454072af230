/*
 * Publishes the Java container schema to a SerializationContext, covering arrays and collections.
 * It pairs a fixed proto file name with that file's text, which it reads from a classpath
 * resource. registerSchema builds a descriptor source from getProtoFileName and getProtoFile.
 * registerMarshallers separately adds one marshaller per adapter. The class holds no state and
 * imposes no call order of its own, so every call re-reads the resource or creates fresh
 * marshaller instances.
 */
package org.infinispan.protostream.types.java;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

/**
 * An implementation of {@link CommonContainerTypes}.
 */
public class CommonContainerTypesSchema implements CommonContainerTypes {
   /**
    * The returned name is the bare file name, matching the last segment of the resource path used
    * below. registerSchema registers the text under this name, so changing one without the other
    * makes them disagree.
    */
   @Override
   public String getProtoFileName() {
      return "common-java-container-types.proto";
   }

   @Override
   public String getProtoFile() {
      // The leading slash gives an absolute classpath path, not one relative to this package.
      // Nothing is cached here, so each call goes back to the resource.
      return ResourceUtils.getResourceAsString(getClass(), "/org/infinispan/protostream/types/java/common-java-container-types.proto");
   }

    /**
     * Reads the same resource as getProtoFile but as a stream. The class keeps no reference to the
     * Reader it returns, so closing it falls to the caller.
     */
    @Override
   public Reader getProtoFileReader() {
      return ResourceUtils.getResourceAsReader(getClass(), "/org/infinispan/protostream/types/java/common-java-container-types.proto");
   }

    /**
     * Overriding getProtoFileName or getProtoFile changes what this registers, because it calls
     * them instead of using the literals directly.
     */
    @Override
   public void registerSchema(SerializationContext serCtx) {
      serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
   }

    /**
     * Registers marshallers only, never the schema. The schema comes from registerSchema, which is
     * a separate call.
     */
    @Override
   public void registerMarshallers(SerializationContext serCtx) {
// Twenty marshallers are registered: fifteen for array adapters and five for collection adapters,
// listed in mixed order. Each call builds new instances, so calling this twice on one context
// registers a second set.
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.StringArrayAdapter$___Marshaller_e6db31616bf10b73d6a56b4b23fb754473eac37a81f1bcc6fba342ce91378dc9());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.BoxedDoubleArrayAdapter$___Marshaller_aa34e2f3af065973137a9c9b7cca33e00166e043dcc91783d1bef4d77fd14b73());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.DoubleArrayAdapter$___Marshaller_19c34479c34f1b07d27bcfc98008447d41dce763c3be1e46eece877ca195f70c());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.LongArrayAdapter$___Marshaller_a2c7afb35f63d7d51a85e2ba6818a05895ea4cd9eb4dd98b38359b8812100ca7());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.ObjectArrayAdapter$___Marshaller_c79ffdb2524bee8d3480a5190a6a7bb10a9aaf23681aee90341cf5309ff2f018());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.BoxedByteArrayAdapter$___Marshaller_3ecad03a961218aa16b87abbd24bb222026c2096d5861bb11274f95ec272182a());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.BoxedLongArrayAdapter$___Marshaller_76292afe763a744903f485c36349f8a1988da26f29ea6e5095aa1ddd921fec35());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.BooleanArrayAdapter$___Marshaller_174d19f76d8296ffb0cafcb44e0c13ef3c16bf58b0204752835e18f2b0cce79b());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.BoxedIntegerArrayAdapter$___Marshaller_9c444bf14fcfcc834931039a03b0b07664d562c5249d937d649f17c17fc4eff4());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.BoxedFloatArrayAdapter$___Marshaller_b056636a4ce6d1c065c180a68bae4e21ec9da23eaa678dc11898fadd89d1b6b2());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.collections.TreeSetAdapter$___Marshaller_ff7f1d0cf938c9fb1f58960436c346945aa2db13c7095c716649931211c61c5e());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.ShortArrayAdapter$___Marshaller_fbd5d22b91e5786009b0017a598a71481a1e2595f47793a980b52fcecfff8f3b());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.collections.ArrayListAdapter$___Marshaller_644b926b0d3f3b832ca16b720ed12a15fdedccbf32741bf201b2c4bb4245d40c());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.collections.HashSetAdapter$___Marshaller_8c8590f067b48c89786f806c854631dcda9ec51e3bb7bc9d1443e766b42528e5());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.BoxedBooleanArrayAdapter$___Marshaller_92a506698a6eb6d2590546bb1bb013294374e3cfdc29319b7925026f2b22260d());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.BoxedShortArrayAdapter$___Marshaller_83f2029b79ff1610e3abdba3b61dad5da0042f04ede6f55b9589aa3ab93372ee());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.FloatArrayAdapter$___Marshaller_2848d440da6f22be7a841fcd305de80d4dd3c244738de2fa04286f4228c27fe2());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.collections.LinkedListAdapter$___Marshaller_75b3edb34545a5996584d2232b4cdaee9246a14dfce17b0b896db6e2a36aa394());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.arrays.IntArrayAdapter$___Marshaller_79d755c6a38925bcdbb7d0f64f00079deb9df359904b13797e5145bdf03ee5d());
// Closes the list. A new container adapter is registered only if its marshaller is added to this
// method, since nothing else here registers marshallers.
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.collections.LinkedHashSetAdapter$___Marshaller_9b53184602fef089e9e4985d9377d119fb6c43d6ecdad053783158fc77366258());
   }
}

/*
 * Publishes the common Java value-type schema to a SerializationContext, covering time, UUID,
 * BitSet and big-number types. It names a fixed proto file and loads its text from a classpath
 * resource. registerSchema wraps that name and text as a descriptor source, while
 * registerMarshallers adds one marshaller per adapter. The class keeps no state, so resource reads
 * and marshaller creation repeat on every call.
 */
package org.infinispan.protostream.types.java;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

/**
 * An implementation of {@link CommonTypes}.
 */
public class CommonTypesSchema implements CommonTypes {
   /**
    * This name is the key the schema text is registered under in registerSchema. It is also the
    * last segment of the resource path below, so renaming one alone splits them.
    */
   @Override
   public String getProtoFileName() {
      return "common-java-types.proto";
   }

   /**
    * The path is absolute on the classpath because of the leading slash. Nothing is cached, so the
    * text is loaded again on each call.
    */
   @Override
   public String getProtoFile() {
      return ResourceUtils.getResourceAsString(getClass(), "/org/infinispan/protostream/types/java/common-java-types.proto");
   }

    /**
     * Opens the same resource as getProtoFile as a stream. No reference to the Reader is kept, so
     * closing it is up to the caller.
     */
    @Override
   public Reader getProtoFileReader() {
      return ResourceUtils.getResourceAsReader(getClass(), "/org/infinispan/protostream/types/java/common-java-types.proto");
   }

    /**
     * Both the name and the text come from overridable methods, so a subclass changing either
     * changes what is registered.
     */
    @Override
   public void registerSchema(SerializationContext serCtx) {
      serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
   }

    /**
     * Seventeen marshallers are registered: thirteen for java.time and Date adapters, two for
     * java.util (UUID, BitSet) and two for java.math. A new instance is created for each on every
     * call.
     */
    @Override
   public void registerMarshallers(SerializationContext serCtx) {
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.OffsetTimeAdapter$___Marshaller_b2bdcaa12e8f78edb24a440ee0be68227018773b54471f8f623edeb3e92489e6());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.PeriodAdapter$___Marshaller_ea9cb4947047d85478395729ad0a6142780a00982171f71bd796ec87a925923a());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.MonthAdapter$___Marshaller_c409c149b27332de7c8d88677a12d4136e468c61088296228688c531f047e597());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.DateAdapter$___Marshaller_e1cc2d95839578dde5dc815184412388d1190aee45aebdb87ad1e177c560e60f());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.MonthDayAdapter$___Marshaller_4b69aabff1f46b09ed5d3ab12fc439731bba9c7b60894dab34e26ac0e9749562());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.ZonedDateTimeAdapter$___Marshaller_2e997b16a41311d0341895e67fba97631ed766b2f47738e2bfa0b483f3b9adfd());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.LocalDateTimeAdapter$___Marshaller_871eac43c44096e88c27d2df3017a182c4efe9fe278cb57690260917cebdb143());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.util.UUIDAdapter$___Marshaller_c96cfb57e54cb66f173e4474f3b715ca72deceb1c3f656866d35ed28be7fe503());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.InstantAdapter$___Marshaller_640a5e6f3c49ea066b54cbef721da732917619e4141c50c057964cec2f1c7196());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.ZoneIdAdapter$___Marshaller_1f73487e8b7ae6939f0207fd821751d831ffc6f0e51839e6c9cc6863c30e368f());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.math.BigDecimalAdapter$___Marshaller_825c97181482c1d9569d0dd0edf5fb21e4fa337a30bd915f34095ebb91bf1cbf());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.YearAdapter$___Marshaller_ac4bcc6e93eef3c3faa9ade757be515c1275631e01a210680d50c9960a14c006());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.LocalDateAdapter$___Marshaller_34dc203145dd6e53383d163fe68e752513b0218005e4d4865069f1b23c4a478d());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.LocalTimeAdapter$___Marshaller_50682d2b857a66a07b62c8d0e2c0eca58dfe38fdbff140cea34e2a24259a8375());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.math.BigIntegerAdapter$___Marshaller_be1608b3f76af871cc433dd4dd66f4ff55c3680790b36ba7191da7add57faf48());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.time.ZoneOffsetAdapter$___Marshaller_e5d05d13cdd5d4ba3043ed0e4d0efc5e4cedf4815be1228c3224a338d53d8722());
serCtx.registerMarshaller(new org.infinispan.protostream.types.java.util.BitSetAdapter$___Marshaller_7e5c649e1050c9e79a7cac05b8475d3f7c2e2bec490735847734619b203cef91());
   }
}

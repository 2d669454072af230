/*
 * Loads empty.proto from the classpath and registers it, along with the Empty marshaller, with a
 * SerializationContext. registerSchema builds a FileDescriptorSource from getProtoFileName and
 * getProtoFile. registerMarshallers adds a fresh marshaller instance on every call.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

public class EmptySchemaImpl implements EmptySchema {

   @Override
   public String getProtoFileName() {
      return "empty.proto";
   }

   @Override
   public String getProtoFile() {
      // The resource is read again on each call, and getProtoFileReader opens the same path.
      return ResourceUtils.getResourceAsString(getClass(), "/org/infinispan/protostream/types/protobuf/empty.proto");
   }

   @Override
   public Reader getProtoFileReader() {
      return ResourceUtils.getResourceAsReader(getClass(), "/org/infinispan/protostream/types/protobuf/empty.proto");
   }

   @Override
   public void registerSchema(SerializationContext serCtx) {
      serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
   }

   @Override
   public void registerMarshallers(SerializationContext serCtx) {
      // Each call registers a new instance, so calling it twice registers two marshallers for the
      // same type.
      serCtx.registerMarshaller(new Empty$___Marshaller_bfdedb4c6c18c04049e2773da4bf87c9633a5e325932db4ea159d2042cbf320());
   }
}

/*
 * Loads any.proto from the classpath and registers it, along with the Any marshaller, with a
 * SerializationContext. registerSchema builds a FileDescriptorSource from getProtoFileName and
 * getProtoFile. registerMarshallers adds a new marshaller instance on each call.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

public class AnySchemaImpl implements AnySchema {

   @Override
   public String getProtoFileName() {
      return "any.proto";
   }

   @Override
   public String getProtoFile() {
      // The resource is read again on every call, and getProtoFileReader opens the same path.
      return ResourceUtils.getResourceAsString(getClass(), "/org/infinispan/protostream/types/protobuf/any.proto");
   }

   @Override
   public Reader getProtoFileReader() {
      return ResourceUtils.getResourceAsReader(getClass(), "/org/infinispan/protostream/types/protobuf/any.proto");
   }

   @Override
   public void registerSchema(SerializationContext serCtx) {
      // The name passed here is the one registered with the context, so it must stay in step with
      // the resource actually loaded.
      serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
   }

   @Override
   public void registerMarshallers(SerializationContext serCtx) {
      serCtx.registerMarshaller(new Any$___Marshaller_2195a9038bac1fb7c1c2e304a7e5f93380da37670d46c2aa37f5e391165e44f4());
   }
}

/*
 * Loads duration.proto from the classpath and registers it, together with the Duration marshaller,
 * with a SerializationContext. registerSchema passes the text from getProtoFile under the name
 * from getProtoFileName. registerMarshallers creates a fresh marshaller on each call.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

public class DurationSchemaImpl implements DurationSchema {

   @Override
   public String getProtoFileName() {
      return "duration.proto";
   }

   @Override
   public String getProtoFile() {
      return ResourceUtils.getResourceAsString(getClass(), "/org/infinispan/protostream/types/protobuf/duration.proto");
   }

   @Override
   public Reader getProtoFileReader() {
      // Opens the same resource as getProtoFile, as a Reader instead of a whole string.
      return ResourceUtils.getResourceAsReader(getClass(), "/org/infinispan/protostream/types/protobuf/duration.proto");
   }

   @Override
   public void registerSchema(SerializationContext serCtx) {
      // The schema is registered under the name from getProtoFileName, so that name and the loaded
      // resource must match.
      serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
   }

   @Override
   public void registerMarshallers(SerializationContext serCtx) {
      serCtx.registerMarshaller(new Duration$___Marshaller_4338d95be770c3a291861cad2c1190516a7245f1d1875fc78b4b90faf309a914());
   }
}

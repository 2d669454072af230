/*
 * Provides the query.proto schema and registers it together with six marshallers for the remote
 * query messages: named parameters, filter results, result types, continuous query results, query
 * requests and query responses. The class implements both GlobalContextInitializer and
 * GeneratedSchema, so it can be passed wherever either type is expected. Each call to
 * registerMarshallers creates new marshaller instances.
 */
package org.infinispan.query.remote.client.impl;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.query.remote.client.FilterResult$___Marshaller_ca1ed197611eb2769083c2c9cbc694f7d689168017559e5876dada846b0a5601;

/**
 * A {@link GeneratedSchema} providing runtime support for {@link GlobalContextInitializer}, generated from
 * reading file '/org/infinispan/commons/query/client/query.proto'.
 *
 * @see GlobalContextInitializer
 */
public class GlobalContextInitializerImpl implements GlobalContextInitializer, GeneratedSchema {

   @Override
   public String getProtoFileName() {
      return "query.proto";
   }

   @Override
   public String getProtoFile() {
      // The absolute path points outside this class's package, while getProtoFileName reports only
      // query.proto.
      return ResourceUtils.getResourceAsString(getClass(), "/org/infinispan/commons/query/client/query.proto");
   }

   @Override
   public Reader getProtoFileReader() {
      return ResourceUtils.getResourceAsReader(getClass(), "/org/infinispan/commons/query/client/query.proto");
   }

   @Override
   public void registerSchema(SerializationContext serCtx) {
      serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
   }

   @Override
   public void registerMarshallers(SerializationContext serCtx) {
      serCtx.registerMarshaller(new NamedParameter$___Marshaller_a1264d0ccd9ebae12b0230d5eaa94550d9cec71591b9eb9515872fb8528c1daf());
      // This marshaller is imported from the parent client package. The other five belong to this
      // package.
      serCtx.registerMarshaller(new FilterResult$___Marshaller_ca1ed197611eb2769083c2c9cbc694f7d689168017559e5876dada846b0a5601());
      serCtx.registerMarshaller(new ResultType$___Marshaller_146c731a3d5e2aa6cd35d029be19485ac6e85bfb618f98703150af167e181337());
      serCtx.registerMarshaller(new ContinuousQueryResult$___Marshaller_982fd9bafbf3b579418593abef2f210ca32f47574193b272b76b3b046a917647());
      serCtx.registerMarshaller(new QueryRequest$___Marshaller_eef0801e446d4f458a7fdb8085010afab763ae564d999ef3d9b8fe7e10c129d4());
      serCtx.registerMarshaller(new QueryResponse$___Marshaller_f8c407446294b9638db603b267bd4e30399caed3263fb8a51aded7b4cef103e4());
   }
}

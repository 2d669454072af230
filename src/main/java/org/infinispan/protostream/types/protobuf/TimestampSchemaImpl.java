/*
 * Supplies the timestamp.proto schema text from a classpath resource, then registers that schema
 * and one Timestamp marshaller with a SerializationContext. The same resource path appears in both
 * the string getter and the reader getter, so a moved resource must be changed in both places.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

/**
 * A {@link GeneratedSchema} providing runtime support for {@link TimestampSchema}, generated from
 * reading file '/org/infinispan/protostream/types/protobuf/timestamp.proto'.
 *
 * @see TimestampSchema
 */
public class TimestampSchemaImpl implements TimestampSchema {

	@Override
	public String getProtoFileName() {
		return "timestamp.proto";
	}

	@Override
	public String getProtoFile() {
		return ResourceUtils.getResourceAsString(getClass(), "/org/infinispan/protostream/types/protobuf/timestamp.proto");
	}

	@Override
	public Reader getProtoFileReader() {
		return ResourceUtils.getResourceAsReader(getClass(), "/org/infinispan/protostream/types/protobuf/timestamp.proto");
	}

	@Override
	public void registerSchema(SerializationContext serCtx) {
		// Calls getProtoFile every time, so the resource is read again on each registration. The
		// descriptor is named by getProtoFileName.
		serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
	}

	@Override
	public void registerMarshallers(SerializationContext serCtx) {
		serCtx.registerMarshaller(new Timestamp$___Marshaller_38903de1586c1cf696083bd01af2108586cf47fe8ca5b8bd8a2b67e970c10a31());
	}
}

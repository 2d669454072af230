/*
 * Exposes wrappers.proto from the classpath and registers it with a SerializationContext. It also
 * registers marshallers for the file's nine wrapper message types, from DoubleValue through
 * BytesValue. The string getter and the reader getter load the same resource as text or as a
 * stream. registerSchema turns the text into a file descriptor named by getProtoFileName.
 * registerMarshallers creates a fresh marshaller instance for each type on every call.
 */
package org.infinispan.protostream.types.protobuf;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

/**
 * A {@link GeneratedSchema} providing runtime support for {@link WrappersSchema}, generated from
 * reading file '/org/infinispan/protostream/types/protobuf/wrappers.proto'.
 *
 * @see WrappersSchema
 */
public class WrappersSchemaImpl implements WrappersSchema {

	@Override
	public String getProtoFileName() {
		return "wrappers.proto";
	}

	@Override
	public String getProtoFile() {
		return ResourceUtils.getResourceAsString(getClass(), "/org/infinispan/protostream/types/protobuf/wrappers.proto");
	}

	@Override
	public Reader getProtoFileReader() {
		return ResourceUtils.getResourceAsReader(getClass(), "/org/infinispan/protostream/types/protobuf/wrappers.proto");
	}

	@Override
	public void registerSchema(SerializationContext serCtx) {
		// Registers the text under the short name wrappers.proto rather than under its full
		// resource path.
		serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
	}

	@Override
	public void registerMarshallers(SerializationContext serCtx) {
		// One marshaller per wrapper message. Each handles a single Java class and protobuf type
		// name, as the UInt32Value and UInt64Value marshallers show.
		serCtx.registerMarshaller(new DoubleValue$___Marshaller_31f2d2856158f163440bea764ae25a8ffe39e57236025594145c5502d2fa1f6f());
		serCtx.registerMarshaller(new FloatValue$___Marshaller_5cd45fbeeedbe1c0d409ecdddfe631204086386f3c74a16bf14e2ad07b7b56ce());
		serCtx.registerMarshaller(new Int32Value$___Marshaller_24d2f94ebe4f0ca80a974b2cde758365566df66bcaddd2a62baf49aa7694b1bf());
		serCtx.registerMarshaller(new UInt32Value$___Marshaller_2e037f74c12a45e9d36116fed97ee34a958e405af652afe537cbf1ca95a456f9());
		serCtx.registerMarshaller(new Int64Value$___Marshaller_3eb76df2b86466dca6010beca77dc23b84301da2a2c8173977513b4450af630b());
		serCtx.registerMarshaller(new UInt64Value$___Marshaller_746c7ea7addf37c84377ebedf23bacae9104f4c72942b47d8ab1912be42e9f3d());
		serCtx.registerMarshaller(new BoolValue$___Marshaller_5f72a9d9869c7b95cb476c0d125dca73490d5b81f96f63099c7a8fe24ee75e8c());
		serCtx.registerMarshaller(new StringValue$___Marshaller_5eaff6e14412c1ca677af4a525cda6aa00a6c8b3019a2bdbd67ac546aa607526());
		serCtx.registerMarshaller(new BytesValue$___Marshaller_6663007efbb80a1b9c8446d8d440dacd121a4ff6f06ddc2ba178fe3e56cdc4a2());
	}
}

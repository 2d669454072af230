/*
 * Registers four generated protostream schemas and their marshallers into one serialization
 * context. It then round-trips a LocalDate, an Instant with nanoseconds, and an int array through
 * wrapped byte arrays, and checks that each value comes back equal.
 */
package org.infinispan.protostream.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.time.LocalDate;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.ProtobufUtil;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.types.java.CommonContainerTypesSchema;
import org.infinispan.protostream.types.java.CommonTypesSchema;
import org.infinispan.protostream.types.protobuf.TimestampSchemaImpl;
import org.infinispan.protostream.types.protobuf.WrappersSchemaImpl;
import org.junit.Test;

/**
 * The generated schemas register into a serialization context and marshal values.
 */
public class GeneratedSchemasTest {

  @Test
  public void registeredSchemasMarshalValues() throws Exception {
    SerializationContext context = ProtobufUtil.newSerializationContext();
    for (GeneratedSchema schema : new GeneratedSchema[] {new WrappersSchemaImpl(), new TimestampSchemaImpl(),
        new CommonTypesSchema(), new CommonContainerTypesSchema()}) {
      // Each schema is registered before its marshallers, since a marshaller's type must already
      // be known to the context.
      schema.registerSchema(context);
      schema.registerMarshallers(context);
    }
    LocalDate date = LocalDate.of(2026, 12, 14);
    assertEquals(date, ProtobufUtil.fromWrappedByteArray(context, ProtobufUtil.toWrappedByteArray(context, date)));
    // The 42 nanoseconds check that sub-second precision survives marshalling.
    Instant instant = Instant.ofEpochSecond(1_700_000_000L, 42);
    assertEquals(instant, ProtobufUtil.fromWrappedByteArray(context, ProtobufUtil.toWrappedByteArray(context, instant)));
    int[] numbers = {3, 1, 4};
    // The cast is needed because fromWrappedByteArray returns Object, and assertArrayEquals
    // compares the arrays element by element.
    assertArrayEquals(numbers, (int[]) ProtobufUtil.fromWrappedByteArray(context,
        ProtobufUtil.toWrappedByteArray(context, numbers)));
  }
}

/*
 * Reads and writes a query request's NamedParameter. Field 1 holds the name as a string and field
 * 2 holds the value as a nested WrappedMessage. The WrappedMessage delegate is fetched from the
 * serialization context on first use and cached in a field that read and write share. Read expects
 * the fields in ascending order and skips whatever follows them.
 */
package org.infinispan.query.remote.client.impl;

import java.io.IOException;

import org.infinispan.protostream.BaseMarshallerDelegate;
import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.WrappedMessage;

/**
 * @see org.infinispan.query.remote.client.impl.QueryRequest.NamedParameter
 */
public final class NamedParameter$___Marshaller_a1264d0ccd9ebae12b0230d5eaa94550d9cec71591b9eb9515872fb8528c1daf extends GeneratedMarshallerBase implements ProtobufTagMarshaller<QueryRequest.NamedParameter> {


   @Override
   public Class<QueryRequest.NamedParameter> getJavaClass() {
      return QueryRequest.NamedParameter.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.query.remote.client.QueryRequest.NamedParameter";
   }

   @Override
   public QueryRequest.NamedParameter read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();

      String name = null;
      WrappedMessage wrappedValue = null;

      // Tag 10 is field 1, length-delimited: (1 << 3) | 2. If field 2 arrives before field 1, the
      // trailing loop skips the name and it stays null.
      int tag = readByteTag(in);
      if (tag == 10) {
         name = in.readString();
         tag = readByteTag(in);
      }
      if (tag == 18) {
         if (delegate == null) {
            delegate = ctx.getSerializationContext().getMarshallerDelegate(WrappedMessage.class);
         }
         // pushLimit confines the delegate to the length-prefixed bytes. checkLastTagWas(0)
         // confirms it read to the end of them, and popLimit restores the outer bound.
         int length = in.readUInt32();
         int oldLimit = in.pushLimit(length);
         wrappedValue = (WrappedMessage) readMessage(delegate, ctx);
         in.checkLastTagWas(0);
         in.popLimit(oldLimit);
         tag = readByteTag(in);
      }

      while (tag != 0 && in.skipField(tag)) {
         tag = in.readTag();
      }

      return new QueryRequest.NamedParameter(name, wrappedValue);
   }

   @Override
   public void write(WriteContext ctx, QueryRequest.NamedParameter value) throws IOException {
      TagWriter out = ctx.getWriter();
      QueryRequest.NamedParameter parameter = value;

      String name = parameter.getName();
      // Null fields are left out, so reading them back yields null.
      if (name != null) {
         out.writeString(1, name);
      }

      WrappedMessage wrappedValue = parameter.getWrappedValue();
      if (wrappedValue != null) {
         if (delegate == null) {
            delegate = ctx.getSerializationContext().getMarshallerDelegate(WrappedMessage.class);
         }
         // the writer also serves as the write context for the nested message
         writeNestedMessage(delegate, (WriteContext) out, 2, wrappedValue);
      }
   }

   private BaseMarshallerDelegate delegate;
}

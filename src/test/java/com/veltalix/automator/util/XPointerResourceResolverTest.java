/*
 * Signs a small XML document once with an enveloped ECDSA-SHA256 signature that refers to
 * "#someId", and keeps it as a string. Each check re-parses that string and verifies it through
 * XPointerResourceResolver. The untouched copy must verify and an edited copy must not.
 */
package com.veltalix.automator.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signed SAML messages reference the signed element by ID; the resolver must find it in a freshly
 * parsed document (no ID attribute registered) so that the signature check works.
 */
public class XPointerResourceResolverTest {
  /**
   * XML Signature namespace, used to find the Signature element in a namespace-aware parse.
   */
  private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

  private static KeyPair keyPair;
  private static String signedXml;

  @BeforeClass
  public static void signDocument() throws Exception {
    // The library must be initialized before any XMLSignature or Transforms is built.
    Init.init();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    keyPair = generator.generateKeyPair();

    Document doc = parse("<Response ID=\"someId\"><Value>42</Value></Response>");
    Element root = doc.getDocumentElement();
    // Marking ID as an ID attribute lets the signer resolve "#someId". The parsed copies in verify
    // get no such marking, which is the case the resolver has to handle.
    root.setIdAttributeNS(null, "ID", true);
    XMLSignature signature = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256);
    // The signature sits inside the element it signs. The enveloped-signature transform removes it
    // from the digest, otherwise the digest would have to cover itself.
    root.appendChild(signature.getElement());
    Transforms transforms = new Transforms(doc);
    transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
    transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
    // Exclusive canonicalization, so the digest does not depend on how the document is
    // reserialized.
    signature.addDocument("#someId", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
    signature.sign(keyPair.getPrivate());

    StringWriter writer = new StringWriter();
    // Serializing to a string means every verify starts from a fresh parse that has no registered
    // ID.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
    signedXml = writer.toString();
  }

  @Test
  public void signatureVerifiesOnlyForTheUntouchedDocument() throws Exception {
    assertTrue(verify(signedXml, keyPair.getPublic()));
    // Changing the signed value from 42 to 43 alters the referenced content, so the signature
    // check must fail.
    assertFalse(verify(signedXml.replace(">42<", ">43<"), keyPair.getPublic()));
  }

  private static boolean verify(String xml, PublicKey publicKey) throws Exception {
    Element sigElement = (Element) parse(xml).getElementsByTagNameNS(DS, "Signature").item(0);
    XMLSignature signature = new XMLSignature(sigElement, "");
    // The resolver is given the signature element so it can search that element's own document for
    // the referenced ID.
    signature.addResourceResolver(new XPointerResourceResolver(sigElement));
    return signature.checkSignatureValue(publicKey);
  }

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required for getElementsByTagNameNS to find the Signature element.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }
}

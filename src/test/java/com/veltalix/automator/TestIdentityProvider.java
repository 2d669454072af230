/*
 * A test identity provider. Each instance makes an RSA key and a certificate for it, publishes the
 * certificate in SAML metadata, and issues SAML responses whose assertion carries an enveloped XML
 * signature. startAutomator walks an automator through setup_crypto step 1, step 2 and initialize
 * through AutomatorTestServer, so that automator holds this provider's metadata for later
 * responses. The static response overload lets a test sign with another key, giving a response
 * that the metadata does not vouch for.
 */
package com.veltalix.automator;

import com.google.protobuf.ByteString;
import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.EncryptionUtil;
import com.veltalix.proto.Automator;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Test support: a SAML identity provider with its own signing key, its metadata and signed SAML
 * responses, and an automator set up and initialized with that metadata as the caller does it.
 */
public final class TestIdentityProvider {
  public static final String ENTITY_ID = "https://idp.test/metadata";
  public static final String EMAIL_ATTRIBUTE = "mail";
  /**
   * The private half signs assertions; the public half is only published, through the certificate.
   */
  private final KeyPair signingKey;
  private final X509Certificate certificate;

  public TestIdentityProvider() throws Exception {
    signingKey = newSigningKey();
    // The certificate is made from this key pair, and its DER encoding is what metadata embeds.
    certificate = EncryptionUtil.createX509Certificate(signingKey);
  }

  public static KeyPair newSigningKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // 2048-bit RSA, used with the rsa-sha256 signature method in response.
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  public static String ssoEntityId(long automatorId) {
    // The automator is initialized with this entity id. response derives Audience, Destination and
    // Recipient from it, so the two must agree.
    return "https://cloud.test/api/rest/sso/saml/" + automatorId;
  }

  public String metadata() throws Exception {
    // Minimal metadata: one signing KeyDescriptor holding the certificate as standard Base64 DER,
    // and one HTTP-POST SSO location. ENTITY_ID here is also the Issuer of every response.
    return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + ENTITY_ID + "\">"
        + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
        + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data>"
        + "<ds:X509Certificate>" + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "</ds:X509Certificate>"
        + "</ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
        + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"https://idp.test/sso\"/>"
        + "</md:IDPSSODescriptor></md:EntityDescriptor>";
  }

  /** A SAML response for the user, its assertion signed with this IdP's key. */
  public String response(long automatorId, String email) throws Exception {
    return response(automatorId, email, signingKey);
  }

  /**
   * A SAML response for the user, its assertion signed with the given key, as the raw XML text
   * that the endpoints parse (neither Base64 nor deflated). Destination and recipient are the SSO
   * entity id with "sso/saml" turned into "sso/saml/sso", as the endpoints expect.
   */
  public static String response(long automatorId, String email, KeyPair key) throws Exception {
    String entityId = ssoEntityId(automatorId);
    // For automator 5 this turns ".../sso/saml/5" into ".../sso/saml/sso/5".
    String destination = entityId.replace("sso/saml", "sso/saml/sso");
    // One instant is used for every timestamp, so the assertion is valid from 60 seconds before
    // now until 300 seconds after.
    Instant now = Instant.now();
    // IDs start with an underscore because an xs:ID value must not begin with a digit, which a
    // UUID may.
    String assertionId = "_" + UUID.randomUUID();
    // Built by concatenation without escaping, so email must not contain XML special characters.
    String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
        + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\""
        + " IssueInstant=\"" + now + "\" Destination=\"" + destination + "\">"
        + "<saml:Issuer>" + ENTITY_ID + "</saml:Issuer>"
        + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
        + "<saml:Assertion ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
        + "<saml:Issuer>" + ENTITY_ID + "</saml:Issuer>"
        + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">" + email
        + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
        + "<saml:SubjectConfirmationData NotOnOrAfter=\"" + now.plusSeconds(300) + "\" Recipient=\"" + destination + "\"/>"
        + "</saml:SubjectConfirmation></saml:Subject>"
        + "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\">"
        + "<saml:AudienceRestriction><saml:Audience>" + entityId + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
        + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"_s1\"><saml:AuthnContext>"
        + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef>"
        + "</saml:AuthnContext></saml:AuthnStatement>"
        + "<saml:AttributeStatement><saml:Attribute Name=\"" + EMAIL_ATTRIBUTE + "\"><saml:AttributeValue>" + email
        + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>"
        + "</saml:Assertion></samlp:Response>";
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getElementsByTagNameNS and for namespace-correct
    // canonicalization while signing.
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    Element assertion = (Element) document.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
    // Registering ID as an ID attribute lets the signer dereference "#" + assertionId.
    assertion.setIdAttribute("ID", true);
    XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
    // The enveloped transform leaves the signature itself out of the digest, then exclusive
    // canonicalization normalizes the assertion before SHA-256 is taken.
    Reference reference = signatures.newReference("#" + assertionId, signatures.newDigestMethod(DigestMethod.SHA256, null),
        List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
            signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
    // SignedInfo is canonicalized the same exclusive way and signed with RSA-SHA256. KeyInfo is
    // null, so a verifier must take the key from the metadata.
    SignedInfo signedInfo = signatures.newSignedInfo(
        signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
        Collections.singletonList(reference));
    // the signature follows the assertion's Issuer, as the schema orders it
    signatures.newXMLSignature(signedInfo, null)
        .sign(new DOMSignContext(key.getPrivate(), assertion, assertion.getFirstChild().getNextSibling()));
    StringWriter out = new StringWriter();
    // An identity transform with default output settings writes the signed DOM back to text,
    // including an XML declaration.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
    return out.toString();
  }

  /**
   * Sets the automator up as the caller does (setup_crypto steps 1 and 2, then initialize with
   * this IdP's metadata) with the enterprise EC key (sent as its 32-byte private value) and the
   * tree key, and returns the reply of /initialize.
   */
  public Automator.AutomatorResponse startAutomator(long automatorId, KeyPair enterpriseKey, byte[] treeKey,
                                                     Automator.SkillType... skills) throws Exception {
    // Sends this provider's own metadata.
    return startAutomator(automatorId, enterpriseKey, treeKey, metadata(), skills);
  }

  /** As above, initialized with the given IdP metadata ("" sends none). */
  public Automator.AutomatorResponse startAutomator(long automatorId, KeyPair enterpriseKey, byte[] treeKey,
                                                     String idpMetadata, Automator.SkillType... skills) throws Exception {
    // The same builder is reused for step 2, so the automator id and skills are sent again with
    // the new state.
    Automator.SetupRequest.Builder setup = Automator.SetupRequest.newBuilder().setAutomatorId(automatorId)
        .setAutomatorState(Automator.AutomatorState.NEEDS_CRYPTO_STEP_1);
    for (Automator.SkillType skill : skills) {
      setup.addAutomatorSkills(ConfigurationManager.makeSkill(skill));
    }
    // Step 1's reply carries the automator's public key, to which the step 2 secrets are
    // encrypted.
    byte[] automatorKey = AutomatorTestServer.call("/api/rest/setup_crypto", automatorId, setup.build())
        .getStatus().getNotInitializedResponse().getAutomatorPublicKey().toByteArray();
    // Both the enterprise private key and the tree key are encrypted with encryptTo to the key
    // from step 1.
    AutomatorTestServer.call("/api/rest/setup_crypto", automatorId, setup
        .setAutomatorState(Automator.AutomatorState.NEEDS_CRYPTO_STEP_2)
        .setEncryptedEnterprisePrivateEccKey(ByteString.copyFrom(AutomatorTestServer.encryptTo(automatorKey,
            ECEncryptionUtilFIPS.getEcPrivateKeyBytesPKCS8((ECPrivateKey) enterpriseKey.getPrivate()))))
        .setEncryptedTreeKey(ByteString.copyFrom(AutomatorTestServer.encryptTo(automatorKey, treeKey)))
        .build());
    // The email mapping names EMAIL_ATTRIBUTE, the attribute in which response puts the address.
    // The SSO entity id must match the Audience of later responses.
    return AutomatorTestServer.call("/api/rest/initialize", automatorId, Automator.InitializeRequest.newBuilder()
        .setAutomatorId(automatorId).setIdpMetadata(idpMetadata).setSsoEntityId(ssoEntityId(automatorId))
        .setEmailMapping(EMAIL_ATTRIBUTE).setPersistState(true).build());
  }
}

/*
 * Validates SAML 2.0 responses from an identity provider and turns them into a map of attribute
 * names to values, with helpers for encoding, signing and verifying SAML XML. The usual path is
 * parseSamlResponse, which can inflate raw DEFLATE bytes and parses with a DOM parser that refuses
 * DOCTYPEs and external entities, followed by getSamlAttributesAndValidateSamlResponse. That
 * method verifies the Response signature, decrypts and collects assertions, runs
 * checkForSamlHacking, checks status, destination, issue time and issuer, then filters each
 * assertion by signature, recipient, time window and audience. It writes the RESPONSE_SIGNED key
 * that endpointLevelValidation later requires alongside a matching email attribute. All shared
 * state is static: bootstrap flags and xmlSignatureFactory are set under one lock by the static
 * initializer and initializeOpenSAML, and CHECK_SAML_TIMES switches time-window checks for every
 * caller.
 */
package com.veltalix.automator.util.saml;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.automator.datatype.IDPType;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.rest.general.AutomatorServer;
import com.veltalix.automator.util.DSNamespaceContext;
import com.veltalix.automator.util.XPointerResourceResolver;
import com.veltalix.automator.util.exception.ResponseCode;
import com.veltalix.automator.util.exception.SAMLException;

import jakarta.xml.bind.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.json.JSONObject;
import org.keycloak.common.VerificationException;
import org.keycloak.dom.saml.v2.SAML2Object;
import org.keycloak.dom.saml.v2.assertion.AssertionType;
import org.keycloak.dom.saml.v2.assertion.AttributeStatementType;
import org.keycloak.dom.saml.v2.assertion.AttributeType;
import org.keycloak.dom.saml.v2.assertion.AudienceRestrictionType;
import org.keycloak.dom.saml.v2.assertion.AuthnStatementType;
import org.keycloak.dom.saml.v2.assertion.BaseIDAbstractType;
import org.keycloak.dom.saml.v2.assertion.ConditionAbstractType;
import org.keycloak.dom.saml.v2.assertion.ConditionsType;
import org.keycloak.dom.saml.v2.assertion.NameIDType;
import org.keycloak.dom.saml.v2.assertion.StatementAbstractType;
import org.keycloak.dom.saml.v2.assertion.SubjectConfirmationDataType;
import org.keycloak.dom.saml.v2.assertion.SubjectConfirmationType;
import org.keycloak.dom.saml.v2.assertion.SubjectType;
import org.keycloak.dom.saml.v2.metadata.EntityDescriptorType;
import org.keycloak.dom.saml.v2.protocol.ResponseType;
import org.keycloak.dom.saml.v2.protocol.StatusCodeType;
import org.keycloak.dom.saml.v2.protocol.StatusResponseType;
import org.keycloak.dom.saml.v2.protocol.StatusType;
import org.keycloak.rotation.HardcodedKeyLocator;
import org.keycloak.saml.common.constants.JBossSAMLConstants;
import org.keycloak.saml.common.constants.JBossSAMLURIConstants;
import org.keycloak.saml.common.util.DocumentUtil;
import org.keycloak.saml.processing.api.saml.v2.response.SAML2Response;
import org.keycloak.saml.processing.api.saml.v2.sig.SAML2Signature;
import org.keycloak.saml.processing.core.parsers.saml.SAMLParser;
import org.keycloak.saml.processing.core.parsers.saml.assertion.SAMLAssertionParser;
import org.keycloak.saml.processing.core.saml.v2.common.SAMLDocumentHolder;
import org.keycloak.saml.processing.core.saml.v2.util.AssertionUtil;
import org.keycloak.saml.processing.core.saml.v2.util.SAMLMetadataUtil;
import org.keycloak.saml.processing.core.util.XMLSignatureUtil;
import org.opensaml.core.config.ConfigurationService;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.config.GlobalParserPoolInitializer;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.common.SignableSAMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Singleton
public class Saml2Util {
    private static final Logger logger = LogManager.getLogger(Saml2Util.class);

    /**
     * When false, the notBefore and notOnOrAfter checks on subject confirmations and conditions
     * are skipped for every caller. The IssueInstant check in
     * getSamlAttributesAndValidateSamlResponse ignores this flag.
     */
    public static boolean CHECK_SAML_TIMES = true;

    /**
     * Serializes both one-time bootstrap paths, the OpenSAML one in initializeOpenSAML and the
     * XML-security one in the static block, so the flag tests and the library initialization they
     * guard cannot interleave across threads.
     */
    private static final Lock initializeLock = new ReentrantLock();

    /**
     * Set to true only after OpenSAML initialization and parser-pool setup finished without an
     * InitializationException. It stays false when SAML2 is disabled or initialization failed, so
     * a later call to initializeOpenSAML tries again.
     */
    public static boolean isOpenSamlBootstrapped = false;

    /**
     * Set to true before the XML-security steps run, so a RuntimeException thrown part-way through
     * still leaves it true and the static block never repeats those steps.
     */
    public static boolean isSamlXmlBootstrapped = false;

    /**
     * Maps a user-facing error message to the instruction text shown with it; filled once in the
     * static block with a single entry.
     */
    public static final Map<String, String> errorsAndInstructions;

    /**
     * DOM-based factory loaded during the static bootstrap; it stays null when Init.init() throws
     * first. The signing and verifying methods below obtain their own factory instance rather than
     * reading this field.
     */
    public static XMLSignatureFactory xmlSignatureFactory;

    /**
     * Runs once when the class loads. initializeOpenSAML takes and releases the lock on its own,
     * and only afterwards does this block take it for the XML-security bootstrap, so the two
     * phases never hold the lock together. A RuntimeException here is logged and swallowed, so the
     * class still loads even if bootstrap failed.
     */
    static
    {
        errorsAndInstructions = new HashMap<>();
        errorsAndInstructions.put("The IdP did not send a SAML Response as expected.", "Please forward the above message to your network administrator.");
    
        initializeOpenSAML();

        initializeLock.lock();
        try
        {
            if (!isSamlXmlBootstrapped)
            {
                isSamlXmlBootstrapped = true;

                logger.info("Bootstrapping Keycloak SAML2 and XML libraries.");

                // Initializes the Apache XML Security library, which signDocumentUsingEC and
                // verifySignatureUsingEC rely on through its org.apache.xml.security classes.
                Init.init();

                // Pre-load: We may need this to verify IdP signatures
                xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM");
                    
                // Probes the parser settings once at startup so a misconfigured XML stack shows up
                // in the log here; the probe throws into the catch below rather than stopping
                // class loading.
                ensureJavaXmlParserCanBeCreated();
            }
        }
        catch (RuntimeException ex)
        {
            logger.error("unable to perform SAML library bootstrap", ex);
        }
        finally 
        {
            initializeLock.unlock();
        }
    }

    /**
     * No instance state exists; every field is static, so one injected instance and direct static
     * calls see the same configuration.
     */
    @Inject
    public Saml2Util()
    {}

    /**
     * Bootstraps OpenSAML at most once successfully. When SAML2 is disabled it returns before
     * taking the lock and leaves isOpenSamlBootstrapped false; getMessageXML(SignableSAMLObject)
     * depends on the marshaller registry this step populates.
     */
    static public void initializeOpenSAML()
    {
        if (!AutomatorServer.ENABLE_SAML2)
        {
            // Do not bootstrap OpenSAML unless SAML is enabled.
            logger.info("SAML is not enabled, skipping SAML library bootstrap");
            return;
        }

        initializeLock.lock();

        try
        {
            if (isOpenSamlBootstrapped)
                return;

            logger.info("Bootstrapping OpenSAML library.");

            InitializationService.initialize();

            // A parser pool is only created when none is registered. If a
            // GlobalParserPoolInitializer is already registered but the pool is still null, this
            // block does nothing more.
            if (XMLObjectProviderRegistrySupport.getParserPool() == null)
            {
                logger.debug("GlobalParserPool did not exist, will be created");

                GlobalParserPoolInitializer gppiInitializer = ConfigurationService.get(GlobalParserPoolInitializer.class);
                if (gppiInitializer == null)
                {
                    logger.debug("GlobalParserPoolInitializer did not exist in ConfigurationService, will be created");

                    gppiInitializer = new GlobalParserPoolInitializer();

                    ConfigurationService.register(GlobalParserPoolInitializer.class, gppiInitializer);

                    // Building the initializer is not enough; init() is the call that creates and
                    // registers the global parser pool.
                    gppiInitializer.init();
                }
            }

            isOpenSamlBootstrapped = true;
        }
        catch (InitializationException ex)
        {
            logger.error("unable to perform SAML library bootstrap", ex);
        }
        finally 
        {
            initializeLock.unlock();
        }
    }

    /**
     * Discards the parser it creates; its only purpose is to turn a null from createJavaXmlParser
     * into an exception during bootstrap.
     */
    private static void ensureJavaXmlParserCanBeCreated()
        throws RuntimeException
    {
        if (createJavaXmlParser() == null)
            throw new RuntimeException("Unable to create a Java XML parser");
    }

    /**
     * Returns a new DocumentBuilder on every call, since a DocumentBuilder instance is not meant
     * to be shared between threads. On any configuration error it logs and returns null, so every
     * caller here checks for null before parsing.
     */
    public static DocumentBuilder createJavaXmlParser()
    {
        try 
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Coalescing merges CDATA sections into the surrounding text node, so attribute values
            // and NameIDs read back as a single text value.
            dbf.setCoalescing(true);
            dbf.setExpandEntityReferences(false);
            dbf.setIgnoringComments(true);    
            
            dbf.setIgnoringElementContentWhitespace(true);        
            // createJavaXmlParser stays namespace-aware because the getElementsByTagNameNS lookups
            // on Signature, Assertion and NameID elements match on namespace URI.
            dbf.setNamespaceAware(true);    // needed to look up the correct default types
            dbf.setXIncludeAware(false);

            // An implementation that does not recognise one of these feature names throws here;
            // the catch below turns that into a null parser rather than a parser with weaker
            // settings.
            dbf.setFeature("http://apache.org/xml/features/validation/schema/normalized-value", Boolean.FALSE);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);
            // With this feature any DOCTYPE makes parsing fail, which also rules out internal
            // entity declarations; the external-entity flags above cover parsers that honour only
            // those.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);

            return dbf.newDocumentBuilder();
        }
        catch (Exception ex)
        {
            logger.error("Unable to create a Java XML parser: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Passes X509Certificate instances through unchanged and re-parses any other certificate from
     * its encoded bytes. A single failing certificate, or a null list, makes the whole result an
     * empty list, because Stream.toList runs eagerly inside the try. The returned list cannot be
     * modified.
     */
    public static List<X509Certificate> convertToX509Certificates(List<Certificate> certificates)
    {
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");         
            return certificates.stream().map(c -> 
                            { 
                                if (c instanceof X509Certificate) 
                                    return (X509Certificate) c;
                                
                                try 
                                {
                                    return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(c.getEncoded()));
                                }
                                catch (CertificateException e)
                                {
                                    throw new RuntimeException(e);
                                }
                            
                            }).toList();
        }
        catch (Exception ex)
        {
            logger.error("Unable to convert Certificates to X509 certificates - returning empty list: {}", ex.getMessage(), ex);
            return Collections.emptyList();
        }
    }

    /**
     * Unlike the list version, a parse failure here propagates as a RuntimeException instead of
     * yielding an empty result. CertificateEncodingException from getEncoded is a
     * CertificateException, so it is wrapped the same way.
     */
    public static X509Certificate convertToX509Certificate(Certificate c)
    {
        if (c instanceof X509Certificate) 
            return (X509Certificate) c;
        
        try 
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");         
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(c.getEncoded()));
        }
        catch (CertificateException e)
        {
            throw new RuntimeException(e);
        }            
    }

    /**
     * Runs after getSamlAttributesAndValidateSamlResponse on the map that method returned. It
     * requires that method's RESPONSE_SIGNED marker and then an exact but case-insensitive match
     * of the email attribute, so values differing only in letter case pass, while a missing
     * attribute or a null emailAttribute name fails.
     */
    public void endpointLevelValidation(Map<String, String> samlAttributes, String userEmail, String emailAttribute)
        throws ValidationException
    {
        // parseBoolean(null) is false, so a map without the marker is treated exactly like an
        // explicitly unsigned response.
        if (!Boolean.parseBoolean(samlAttributes.get(Saml2MessageConstants.RESPONSE_SIGNED)))
        {
            logger.debug("SAML Response is not signed");
            throw new ValidationException(SamlStatusCodeInfo.getMessage(Saml2MessageConstants.RESPONSE_NOT_SIGNED));
        }

        String samlEmail = samlAttributes.get(emailAttribute);
        if ((samlEmail != null) && samlEmail.equalsIgnoreCase(userEmail))
            return;

        logger.debug("SAML Email ({}) does not match expected email ({})", samlEmail, userEmail);
        throw new ValidationException(SamlStatusCodeInfo.getMessage(Saml2MessageConstants.INVALID_USER_SESSION));
    }

    /**
     * Takes the bytes after Base64 decoding. Null or empty input yields null without an exception.
     * When inflate is set, the bytes are treated as raw DEFLATE data, as encodeResponse produces
     * with deflate set; an inflation failure surfaces as a RuntimeException, while parse errors
     * become a SAMLException with ResponseCode.bad_request in the caller's locale.
     */
    public SAMLDocumentHolder parseSamlResponse(byte[] samlResponseBytes, boolean inflate, Locale locale)
    {
        if ((samlResponseBytes == null) || (samlResponseBytes.length == 0))
            return null;
        
        if (inflate)
        {
            // nowrap set to true expects raw DEFLATE data with no zlib header or checksum,
            // matching the Deflater that encodeResponse builds.
            Inflater inflater = new Inflater(true);

            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(baos, inflater))
                {
                    inflaterOutputStream.write(samlResponseBytes);
                    // flush pushes all inflated bytes into baos so they can be read before the
                    // try-with-resources closes the streams.
                    inflaterOutputStream.flush();
                    samlResponseBytes = baos.toByteArray();
                }
                catch (IOException ex)
                {
                    throw new RuntimeException(ex);
                }
                finally
                {
                    // A caller-supplied Inflater is not ended when its stream closes, so end()
                    // here releases its native memory whether inflation succeeded or not.
                    inflater.end();
                }
        }

        try
        {
            DocumentBuilder javaXmlParser = createJavaXmlParser();

            Document samlDocument = null;

            // A null parser leaves samlDocument null and that null is handed to the Keycloak
            // conversion unchanged.
            if (javaXmlParser != null)
            {
                samlDocument = javaXmlParser.parse(new ByteArrayInputStream(samlResponseBytes));
            }

            return SAML2Response.getSAML2ObjectFromDocument(samlDocument);
        }
        catch (Exception ex)
        {
            logger.error("Error parsing SAML object: {}", ex.getMessage(), ex);
            throw new SAMLException(ResponseCode.bad_request, ex.getMessage(), locale, null, null);
        }
    }

    /**
     * Only the encoded public keys are compared byte for byte, so a reissued certificate with the
     * same key matches and other certificate fields play no part. Known certificates without a
     * public key are skipped, and an empty known list returns false.
     */
    public boolean validateCertificate(Certificate cert, List<Certificate> knownCertificates)
    {
        if ((cert == null) || 
                cert.getPublicKey() == null || 
                (knownCertificates == null))
        {
            logger.debug("Certificate not validated because the input certificate or known certificates are missing");            
            return false;
        }

        byte[] certBytes = cert.getPublicKey().getEncoded();

        for (Certificate knownCertificate : knownCertificates)
        {
            if (knownCertificate.getPublicKey() == null)
                continue;

            byte[] knownCertificateBytes = knownCertificate.getPublicKey().getEncoded();
            if (Arrays.equals(certBytes, knownCertificateBytes))
            {
                return true;
            }
        }

        logger.debug("Certificate was not validated");            

        return false;
    }

    /**
     * Verifies the assertion's own signature with each configured certificate in turn until one
     * both verifies it and covers the assertion element. A certificate that fails to verify, or
     * throws XMLSignatureException or MarshalException, moves on to the next one; an empty
     * certificate list reaches the final exception directly.
     */
    public void validateXMLSignature(AssertionType assertion, Element assertionElement, List<Certificate> signingCertificates)
            throws ValidationException
    {
        if (assertionElement == null)
        {
            // No element to validate the signature against
            logger.warn("Cannot validate signature for assertion {}: element not found in response document (may be a decrypted assertion)", assertion.getID());

            throw new ValidationException("Assertion signature cannot be validated: element not found in response document");
        }

        // Validate against the first signature node and then require that it actually
        // covers the Assertion, blocking signature-relocation (signature-wrapping) attacks.
        NodeList sigNodes = assertionElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        if (sigNodes.getLength() == 0)
        {
            throw new ValidationException("Assertion has a signature in the object model but none found in the response document");
        }
        Node signatureNode = sigNodes.item(0);

        // Registers ID as a DOM ID attribute so that a Reference URI such as "#abc" can be
        // resolved by getElementById; without a schema nothing else declares that attribute as an
        // ID.
        assertionElement.setIdAttribute("ID", true);

        for (Certificate signingCertificate : signingCertificates)
        {
            try 
            {
                // validateSingleNode fills this set with the nodes the verified References
                // resolved to; the coverage test below reads only this set.
                Set<Node> signedNodes = new HashSet<>();
                if (!XMLSignatureUtil.validateSingleNode(signatureNode, new HardcodedKeyLocator(signingCertificate.getPublicKey()), signedNodes))
                    continue;

                // The signature is valid, but it must also cover this exact Assertion
                // element. Otherwise an attacker could move a legitimate signed element
                // (e.g. the Response) in front of their own unsigned Assertion, and the
                // signature check alone would pass while the Assertion itself is unsigned.
                if (!signedNodes.contains(assertionElement))
                {
                    logger.warn("Assertion {} carries a cryptographically valid signature that does not cover the assertion itself (possible signature relocation attack)", assertion.getID());
                    throw new ValidationException("Assertion signature does not cover the assertion element");
                }
                return;
            }
            catch (ValidationException e)
            {
                // The covers-self check failed: do not keep trying other
                // certificates, that would not change the outcome.
                throw e;
            }
            catch (XMLSignatureException | MarshalException e)
            {
                logger.debug("Certificate {} could not evaluate assertion signature: {}", signingCertificate, e.getMessage()); // this is pretty much expected
            }
        }

        // At this point signing was detected but unable to verify => denial
        throw new ValidationException("Assertion signature is invalid: no configured certificate verified it");
    }

    /**
     * Validate the signature(s) in a Response document using the configured IdP signing
     * certificates and return whether a verified signature covers the Response element.
     * <p>
     * Returns <code>false</code> when no signature is present, when some
     * <code>Signature</code> element fails to verify against every configured certificate,
     * or when no verified signature covers the document element. Each
     * <code>Signature</code> element is validated individually.
     */
    private static boolean validateResponseSignature(Document signedDoc, List<Certificate> signingCertificates)
            throws MarshalException, XMLSignatureException
    {
        // This must run before any Signature is validated, so that same-document Reference URIs
        // can resolve by ID.
        SAML2Signature.configureIdAttribute(signedDoc);

        NodeList signatureNodes = signedDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        if (signatureNodes.getLength() == 0)
        {
            return false;
        }

        // One set collects the nodes referenced by every verified signature, so the final coverage
        // test asks whether any of them referenced the document element.
        Set<Node> signedNodes = new HashSet<>();
        // Every Signature in the document, including ones nested inside assertions, must verify
        // against some configured certificate. For example, a Response signed with certificate A
        // and an assertion signed with certificate B pass when both are configured, but an
        // assertion signature that no certificate verifies returns false even though the Response
        // signature verified.
        for (int i = 0; i < signatureNodes.getLength(); i++)
        {
            Node signatureNode = signatureNodes.item(i);
            
            boolean validated = false;

            for (Certificate signingCertificate : signingCertificates)
            {
                try 
                {        
                    if (!XMLSignatureUtil.validateSingleNode(signatureNode, new HardcodedKeyLocator(signingCertificate.getPublicKey()), signedNodes))
                        continue;    

                    validated = true;
                    break;
                }
                catch (XMLSignatureException | MarshalException e)
                {
                    // try the next certificate
                }
            }

            if (!validated)
            {
                return false;
            }
        }

        // A verified signature is only meaningful if it actually covers this document.
        // Otherwise an attacker could embed a different legitimately-signed element
        // (e.g. the Issuer) and a separate unsigned Response would be accepted.
        return signedNodes.contains(signedDoc.getDocumentElement());
    }
    
    /**
     * Produces standard Base64 (not URL-safe and not URL-encoded) of the UTF-8 bytes, optionally
     * after raw DEFLATE compression. Without deflate, "abc" (bytes 0x61 0x62 0x63) becomes "YWJj".
     * With deflate, the output is what parseSamlResponse accepts with inflate set, after Base64
     * decoding.
     */
    public String encodeResponse(String samlString, boolean deflate)
            throws IOException {

        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            if (deflate) {
                // nowrap set to true writes raw DEFLATE with no zlib header or checksum, the same
                // framing parseSamlResponse expects when inflating.
                Deflater deflater = new Deflater(Deflater.DEFLATED, true);
                try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream, deflater)) {
                    deflaterOutputStream.write(samlString.getBytes(StandardCharsets.UTF_8));
                } finally {
                    // A supplied Deflater is not ended when the DeflaterOutputStream closes, so
                    // end() frees its native memory here.
                    deflater.end();
                }
            } else {
                byteArrayOutputStream.write(samlString.getBytes(StandardCharsets.UTF_8));
            }
            // The inner try above has already closed the DeflaterOutputStream, which writes the
            // final compressed block. Reading the bytes before that close would lose the trailing
            // data.
            return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
        }
    }

    /**
     * A missing Status returns the fixed missing-status object. Otherwise the StatusMessage text
     * is looked up in preference to the StatusCode URI, and when both are absent null is passed
     * on.
     */
    public JSONObject statusToJson(StatusResponseType response) {
        StatusType status = response.getStatus();
        if (null == status) {
            return SamlStatusCodeInfo.getMissingStatusResponse();
        }
        StatusCodeType statusCode = status.getStatusCode();
        String statusCodeUri = statusCode != null ? statusCode.getValue().toASCIIString() : null;
        String statusMessageStr = status.getStatusMessage();

        // Return the status object with status code or with a status message.
        return SamlStatusCodeInfo.getStatus(statusMessageStr != null ? statusMessageStr : statusCodeUri);
    }

    /**
     * Returns the merged attributes of every accepted assertion plus a RESPONSE_SIGNED marker, or
     * throws ValidationException on the first response-level failure. Response-level checks reject
     * the whole message, while recipient, NameID type, time and audience failures only skip one
     * assertion. destinationUrl may be replaced by its IDPType.okta form part-way through, and
     * later comparisons use that replaced value.
     */
    public Map<String, String> getSamlAttributesAndValidateSamlResponse( SAMLDocumentHolder samlDocumentHolder, 
                                                                            String myEntityId, 
                                                                            String destinationUrl, 
                                                                            ConfigurationV3 configuration,
                                                                            boolean alreadyValidated ) 
        throws ValidationException, VerificationException
    {
        // With alreadyValidated true, the caller vouches for the Response signature. Attributes of
        // unsigned assertions are then kept, and the final signed-assertion check is bypassed.
        boolean isResponseSigned = alreadyValidated;

        // The object model drives status, issuer and assertion checks; the DOM from the same
        // holder is what signature validation and ID lookups run against.
        SAML2Object saml2Object = samlDocumentHolder.getSamlObject();
        Document saml2Document = samlDocumentHolder.getSamlDocument();

        if (saml2Object == null)
            throw new ValidationException("SAML object is null");
        
        ResponseType response = null;

        // Only a ResponseType is accepted here; any other StatusResponse, such as a logout
        // response, fails with the unknown-type message.
        if (saml2Object instanceof ResponseType)
        {
            response = (ResponseType) saml2Object;
        }
        if (response == null)
        {
            throw new ValidationException("SAML Response is not a known type of StatusResponse");
        }

        // Validate the global response signature if the caller has not already done so.
        // Note that the response can contain both signed content and encrypted content.
        if (!alreadyValidated && response.getSignature() != null)
        {
            try
            {
                // A signature that verifies but does not cover the Response returns false rather
                // than throwing, so isResponseSigned stays false and every accepted assertion must
                // then carry its own valid signature.
                isResponseSigned = validateResponseSignature(saml2Document, configuration.getIdpSigningCertificates());
            }
            catch (XMLSignatureException | MarshalException e)
            {
                // Response is not signed
                throw new ValidationException(SamlStatusCodeInfo.getMessage(Saml2MessageConstants.RESPONSE_NOT_SIGNED));
            }
        }

        // Get the assertion(s) and parse the subject details
        AssertionDecryptionResult decryptionResult = getAllAssertions(configuration, response);
        // Assertions are read only after decryption, so encrypted assertions that decrypted are
        // included alongside plain ones.
        List<AssertionType> allAssertions = decryptionResult.assertions();
        Map<String, Document> decryptedAssertionDocs = decryptionResult.decryptedAssertionDocs();

        try
        {
            // Structural checks come before any value is trusted: one Response element, no nested
            // Response, consistent NameIDs and unique assertion IDs. ValidationException passes
            // through unchanged, while any other exception becomes a ValidationException.
            checkForSamlHacking(samlDocumentHolder, allAssertions);
        }
        catch (ValidationException vex)
        {
            throw vex;
        }
        catch (Exception ex)
        {
            logger.error("Error while checking SAML object for hacks: {}", ex.getMessage(), ex);
            throw new ValidationException("Error while checking SAML object for hacks: {}", ex.getMessage());
        }

        StatusType status = response.getStatus();
        if (status == null) {
            throw new ValidationException("Status not found");
        }

        // Success and Requester are the only status codes let through; a Responder status, for
        // example, stops here with its URI in the message.
        StatusCodeType statusCode = status.getStatusCode();

        // Check if the status is success or requester
        if (statusCode.getValue().equals(JBossSAMLURIConstants.STATUS_SUCCESS.getUri()) == false &&
                statusCode.getValue().equals(JBossSAMLURIConstants.STATUS_REQUESTOR.getUri()) == false) {
                throw new ValidationException("StatusCode is not successful: " + statusCode.getValue());
        }  

        // A prefix match is enough, so a Destination carrying extra path or query after
        // destinationUrl passes. On a mismatch one retry is made with the form returned by
        // alterExpectedDestination.
        if (response.getDestination() == null || (!response.getDestination().startsWith(destinationUrl)))
        {
            // Retry the check with the destination form Okta uses.
            if (response.getDestination() == null)
                throw new ValidationException("SAML Destination invalid: " + response.getDestination());
            
            // destinationUrl is reassigned here, so from this point the recipient check and the
            // audience check below compare against the altered form, not the caller's value.
            destinationUrl = alterExpectedDestination("sso", destinationUrl, IDPType.okta);
            if (!response.getDestination().startsWith(destinationUrl))
            {
                logger.debug("Destination '{}' does not start with '{}'", response.getDestination(), destinationUrl);
                throw new ValidationException("SAML Destination invalid: " + response.getDestination());
            }           
        }      

        // Only the age of the message is limited: a Response issued more than
        // SAML_LIFETIME_IN_SECONDS ago is rejected, while one stamped in the future gives a
        // negative difference and passes. CHECK_SAML_TIMES does not affect this check.
        Instant issueInstant = response.getIssueInstant().toGregorianCalendar().toInstant();
        if (issueInstant != null)
        {
            long seconds = Duration.between(issueInstant, Instant.now()).getSeconds();
            if (seconds > Saml2MessageConstants.SAML_LIFETIME_IN_SECONDS)
            {
                throw new ValidationException("System time differs from IdP time by more than " + Saml2MessageConstants.SAML_LIFETIME_IN_SECONDS + " seconds");
            }           
        }

        NameIDType issuer = response.getIssuer();

        // The issuer is compared only when present with a value, so a Response without an Issuer
        // passes this step. When the configuration holds no IdP entity ID, orElse(null) makes any
        // issuer value unequal and the response is rejected.
        if (issuer != null && 
            (issuer.getValue() != null &&
             (!issuer.getValue().equals(configuration.getIdpEntityId().orElse(null)))))          
        {
            throw new ValidationException("Issuer is invalid");
        }

        // Indexes every Assertion element in the outer document, nested ones included, by its ID.
        // Elements without an ID are not indexed, and getAttribute returns an empty string for a
        // missing attribute, hence the isEmpty test.
        Map<String, Element> assertionElementsById = new HashMap<>();
        if (saml2Document != null)
        {
            NodeList assertionNodes = saml2Document.getElementsByTagNameNS(
                    JBossSAMLURIConstants.ASSERTION_NSURI.get(), JBossSAMLConstants.ASSERTION.get());

            for (int i = 0; i < assertionNodes.getLength(); i++)
            {
                Element el = (Element) assertionNodes.item(i);
                String id = el.getAttribute(JBossSAMLConstants.ID.get());
                if (id != null && !id.isEmpty()
                        && assertionElementsById.put(id, el) != null)
                {
                    // A second Assertion element with the same ID could be used to
                    // confuse ID-based signature/element lookups (signature wrapping).
                    // Reject the response outright.
                    logger.warn("Rejecting SAML response: multiple Assertion elements share ID {} (possible signature-wrapping attack)", id);
                    throw new ValidationException("Malformed SAML response: multiple Assertion elements share ID " + id);
                }
            }
        }

        // Decrypted assertions live in their own document, so their IDs will not
        // surface in the outer document scan above. Ensure no decrypted assertion
        // shares an ID with an outer-document assertion either.
        for (String decryptedId : decryptedAssertionDocs.keySet())
        {
            if (assertionElementsById.containsKey(decryptedId))
            {
                logger.warn("Rejecting SAML response: decrypted assertion ID {} also present in the outer document (possible signature-wrapping attack)", decryptedId);
                throw new ValidationException("Malformed SAML response: decrypted assertion ID " + decryptedId + " also present in the outer document");
            }
        }
        
        Map<String, String> attributes = new HashMap<>();
        // numValidAssertions counts assertions that passed every per-assertion filter;
        // numValidAssertionsSigned counts those among them whose own signature verified. The final
        // signing rule compares the two.
        int numValidAssertions = 0;
        int numValidAssertionsSigned = 0;

        // Go through each assertion
        for (AssertionType assertion : allAssertions)
        {
            // Becomes true only after validateXMLSignature returns normally for this assertion.
            boolean isSigned = false;
            Map<String, String> assertionAttributes = new HashMap<>();

            // Only assertions whose object model carries a signature are verified here; an
            // unsigned assertion goes on with isSigned false and its attributes survive only if
            // the Response was verified.
            if (assertion.getSignature() != null)
            {
                try
                {
                    // Prefer the XML element from the main document (resolved by
                    // ID). Fall back to the decrypted document element
                    // for encrypted assertions that have no entry in the main document.
                    Element assertionElement = assertionElementsById.get(assertion.getID());
                    // A decrypted assertion has no element in the outer document, so its own
                    // decrypted document element is used instead. A decrypted assertion without an
                    // ID has no entry in either map, so its element stays null and
                    // validateXMLSignature throws.
                    if (assertionElement == null)
                    {
                        Document decryptedDoc = decryptedAssertionDocs.get(assertion.getID());
                        if (decryptedDoc != null)
                        {
                            assertionElement = decryptedDoc.getDocumentElement();
                        }
                    }
                    // A failure here rejects the whole response rather than skipping this one
                    // assertion, and the specific reason is replaced by a generic message.
                    validateXMLSignature(assertion, assertionElement, configuration.getIdpSigningCertificates());
                    isSigned = true;
                }
                catch (ValidationException e)
                {
                    // Logs the whole response XML at debug level, including every attribute value
                    // it carries.
                    logger.debug("Response or assertion signature was not verified.  XML = \n{}\n", getMessageXML(samlDocumentHolder));
                    // assertion signature is invalid
                    throw new ValidationException("Assertion signature is invalid");
                }
                
            }

            // Check the subject confirmation data
            SubjectType subject = assertion.getSubject();
            // Recipient, NameID and session index handling happen only when a Subject with at
            // least one SubjectConfirmation exists; an assertion without one skips all of them and
            // goes straight to the Conditions checks.
            if (subject != null && !subject.getConfirmation().isEmpty()) {

                // Iterate through subject confirmations to find one that validates the destination
                boolean recipientFound = false;

                // The first confirmation that passes its time window and names this endpoint wins.
                // The recipient must equal destinationUrl (possibly in its altered form) or
                // myEntityId exactly, not by prefix, and a confirmation without a Recipient never
                // matches.
                for (SubjectConfirmationType sc : subject.getConfirmation()) {
                    SubjectConfirmationDataType scd = sc.getSubjectConfirmationData();

                    // If no subject confirmation data, skip this confirmation
                    if (scd == null) {
                        continue;
                    }

                    // If subject confirmation is not yet valid or expired, skip this confirmation
                    if (scd.getNotBefore() != null) {
                        Instant dt = scd.getNotBefore().toGregorianCalendar().toInstant();
                        if (dt != null && CHECK_SAML_TIMES) {
                            // The lifetime is used as a clock-skew allowance: if it were 300
                            // seconds, a notBefore of 10:05:00 would already be accepted from
                            // 10:00:00.
                            dt = dt.minusSeconds(Saml2MessageConstants.SAML_LIFETIME_IN_SECONDS);
                            if (dt.isAfter(Instant.now()))
                            {
                                // The logged notBefore is the shifted value, earlier than the one
                                // in the XML by the lifetime.
                                logger.info("Assertion Ignored: SubjectConfirmation is not valid yet (notBefore = {}, now = {})", dt, Instant.now());
                                continue;
                            }
                        }
                    }

                    if (scd.getNotOnOrAfter() != null) {
                        Instant dt = scd.getNotOnOrAfter().toGregorianCalendar().toInstant();
                        if (dt != null && CHECK_SAML_TIMES) {
                            // The same allowance extends the end: with a 300-second lifetime, a
                            // notOnOrAfter of 10:05:00 still passes until 10:10:00.
                            dt = dt.plusSeconds(Saml2MessageConstants.SAML_LIFETIME_IN_SECONDS);
                            if (dt.isBefore(Instant.now()))
                            {
                                logger.info("Assertion Ignored: SubjectConfirmation expired (notOnOrAfter = {}, now = {})", dt, Instant.now());
                                continue;
                            }
                        }
                    }

                    // Accept the confirmation only if the recipient is this endpoint
                    if (destinationUrl.equals(scd.getRecipient()) || myEntityId.equals(scd.getRecipient())) {
                        recipientFound = true;
                        break;
                    }
                }

                // Skipping here means the assertion is neither rejected nor counted, and none of
                // its attributes are kept.
                if (!recipientFound)
                {
                    logger.error("Assertion Ignored: SubjectConfirmation: Recipient was not this endPoint");                    
                    continue;
                }

                // We need to have a subject name ID
                BaseIDAbstractType nameIdElement = subject.getSubType().getBaseID();
                // A missing BaseID leaves no NameID entry but the assertion stays eligible; any
                // BaseID type other than NameID skips the assertion.
                if (nameIdElement != null)
                {
                    if (nameIdElement instanceof NameIDType nameId)
                    {
                        String value = nameId.getValue();
                        if (!StringUtils.isBlank(value))
                            assertionAttributes.put(Saml2MessageConstants.SAMLNameID, value);
                    }
                    else 
                    {
                        logger.info("Assertion Ignored: SubjectConfirmation: BaseID is not a NameID type.  Expecting NameId");                    
                        continue;
                    }
                }


                // grab sessionIndex
                for (StatementAbstractType stmt : assertion.getStatements())
                {
                    // When several AuthnStatements carry a SessionIndex, the last non-blank one is
                    // kept.
                    if (stmt instanceof AuthnStatementType authnStatement)
                    {
                        String sessionIndex = authnStatement.getSessionIndex();
                        if (!StringUtils.isBlank(sessionIndex)) {
                            assertionAttributes.put(Saml2MessageConstants.SAMLSessionIndex, sessionIndex);
                        }
                    }
                }
            }
            ConditionsType assertionConditions = assertion.getConditions();
            // Without a Conditions element no time window or audience check applies. With
            // Conditions present but no AudienceRestriction, audienceFound stays false and the
            // assertion is skipped.
            if (assertionConditions != null) {
                // Check the time validity if present
                if (assertionConditions.getNotBefore() != null) 
                {
                    Instant dt = assertionConditions.getNotBefore().toGregorianCalendar().toInstant();
                    if (dt != null && CHECK_SAML_TIMES) {
                        // The Conditions window uses the same skew allowance as the subject
                        // confirmation window above.
                        dt = dt.minusSeconds(Saml2MessageConstants.SAML_LIFETIME_IN_SECONDS);
                        if (dt.isAfter(Instant.now())) {
                            logger.info("Assertion was ignored: Conditions expired (check notBefore)");                    
                            continue;
                        }
                    }
                }
                
                if (assertionConditions.getNotOnOrAfter() != null) 
                {
                    Instant dt = assertionConditions.getNotOnOrAfter().toGregorianCalendar().toInstant();
                    if (dt != null && CHECK_SAML_TIMES) {
                        dt = dt.plusSeconds(Saml2MessageConstants.SAML_LIFETIME_IN_SECONDS);
                        if (dt.isBefore(Instant.now())) {
                            logger.info("Assertion was ignored: Conditions expired (check notOnOrAfter)r");                    
                            continue;
                        }
                    }
                }
                
                // All conditions are met at this point. Check for audience restriction
                boolean audienceFound = false;
                for (ConditionAbstractType cat : assertionConditions.getConditions())
                {
                    if (cat instanceof AudienceRestrictionType)
                    {
                        AudienceRestrictionType audienceRestrictionType = (AudienceRestrictionType) cat;
                        for (URI art : audienceRestrictionType.getAudience())
                        {
                            // Audiences match by prefix against either identifier: with myEntityId
                            // "urn:x", an audience "urn:x:app" is accepted. The warning below
                            // mentions only myEntityId even though destinationUrl is also tried.
                            if (art.toString().startsWith(myEntityId) || art.toString().startsWith(destinationUrl)) {   
                                audienceFound = true;                     
                                break;
                            }
                            else
                            {
                                logger.info("WARNING: Assertion audience {} doesn't start with {}", art.toString(), myEntityId);
                            }
                        }
                        
                        if (audienceFound)
                            break;
                    }
                }
                if (!audienceFound)
                {
                    logger.info("Assertion Ignored: Conditions: Audience URI not found.  Expecting {}", myEntityId);
                    continue;
                }
                
            }

            // Gather the attributes
            for (AttributeStatementType stmt : assertion.getAttributeStatements())
            {
                // Name is preferred over FriendlyName, and attributes with neither are dropped.
                // For a multi-valued attribute only the last non-blank value survives, and in putAll
                // a later assertion overwrites the same key from an earlier one.
                for (AttributeStatementType.ASTChoiceType attr: stmt.getAttributes())
                {
                    AttributeType attribute = attr.getAttribute();
                    String name = attribute.getName();
                    if (name == null)
                    {
                        name = attribute.getFriendlyName();
                    }

                    if (name != null)
                    {
                        // Each value goes through convertXmlValueToString, so DOM nodes and typed
                        // values end up as text before the blank check.
                        for (Object value : attribute.getAttributeValue())
                        {
                            String attrValue = convertXmlValueToString(value);
                            if (!StringUtils.isBlank(attrValue))
                            {
                                assertionAttributes.put(name, attrValue);
                            }                                   
                        }
                    }
                }

            }

            // Only keep the attributes if the assertion or the enclosing response is signed
            if (isSigned || isResponseSigned)
            {
                attributes.putAll(assertionAttributes);
            }

            // Only reached by assertions that passed the recipient, NameID type, time and audience
            // checks. The skipped ones count neither here nor in numValidAssertionsSigned.
            numValidAssertions++;

            // Only signatures that verified count; an unsigned assertion accepted under a signed
            // Response adds to numValidAssertions alone.
            if (isSigned)
                numValidAssertionsSigned++;
        }

        // Ensure that each assertion is signed OR the entire response is signed. Verify
        // that we had at least one assertion or an entire response.
        if (!isResponseSigned && ((numValidAssertions != numValidAssertionsSigned) || (numValidAssertionsSigned == 0)))
        {
            // With an unverified Response, two accepted assertions of which one is signed give 1
            // != 2 and fail here; zero accepted assertions also fail. With a verified Response the
            // method returns even when no assertion passed, in which case the map holds only the
            // RESPONSE_SIGNED entry.
            throw new ValidationException(SamlStatusCodeInfo.getMessage(Saml2MessageConstants.RESPONSE_NOT_SIGNED));
        }

        // This runs after every putAll above, so an IdP attribute named "responseSigned" can
        // never supply this value. endpointLevelValidation reads this key and treats a missing key
        // as unsigned.
        attributes.put(Saml2MessageConstants.RESPONSE_SIGNED, "true");

        return attributes;
    }

    /**
     * The assertions of a SAML response, together with the documents of the decrypted ones.
     *
     * @param assertions           the assertion objects of the response
     * @param decryptedAssertionDocs map of assertion ID &rarr; owning {@link Document} for each
     *                             assertion that was successfully decrypted. Used to validate
     *                             the XML signature on encrypted assertions (the assertion
     *                             element lives in this separate document, not in the main
     *                             response document).
     */
    public record AssertionDecryptionResult(
            List<AssertionType> assertions,
            Map<String, Document> decryptedAssertionDocs) {}

    /**
     * Decrypts encrypted assertions one call at a time until a call throws, recording each
     * decrypted assertion's owning document by ID, and then collects the assertion objects from
     * the response. A null response yields empty results. Without a configured private key the
     * loop still runs with a null key.
     */
    public AssertionDecryptionResult getAllAssertions(
            ConfigurationV3 configuration,
            ResponseType saml)
    {
        Map<String, Document> decryptedAssertionDocs = new HashMap<>();
        List<AssertionType> allAssertions = new ArrayList<>();
        
        if (saml == null)
        {
            return new AssertionDecryptionResult(allAssertions, decryptedAssertionDocs);
        }

        // Try to decrypt the assertions. If we encounter an error, we assume that no more
        // encrypted assertions remain.
        PrivateKey privateKey = null;
        if (configuration.getDigitalCertificate() == null || 
                configuration.getDigitalCertificate().isEmpty() ||
                configuration.getDigitalCertificate().getPrivateKeys().isEmpty()) {

            logger.info("Encrypted assertions cannot be decrypted because our encryption information is not present in the configuration");
        } else {
            // Only the first configured private key is tried; assertions encrypted for any other
            // key end the decryption loop.
            privateKey = (PrivateKey) configuration.getDigitalCertificate().getPrivateKeys().get(0);
        }

        boolean done = false;
        // Caps the loop at 1000 decryption attempts so a call that keeps returning without
        // throwing cannot spin forever.
        int count = 1000;
        while (!done && count > 0)
        {
            try
            {
                count--;

                // Decrypt the next encrypted assertion of the response and keep
                // its document so XML-signature validation can use it.
                Element decryptedElement = AssertionUtil.decryptAssertion(saml, privateKey);
                if (decryptedElement != null)
                {
                    // Decrypted elements without an ID are not recorded, so a signed one among
                    // them cannot be located later for signature checking.
                    String id = decryptedElement.getAttribute(JBossSAMLConstants.ID.get());
                    if (id != null && !id.isEmpty())
                    {
                        decryptedAssertionDocs.put(id, decryptedElement.getOwnerDocument());
                    }
                }
            }
            catch (Exception ignore)
            {
                // There are no more encrypted assertions to be decrypted.
                done = true;
            }
        }

        if (!done) 
            logger.warn("Encountered a SAML response with more than {} assertions, or an infinite loop.", count);

        // Read after the loop, so the list reflects whatever the decryption calls left in the
        // response. Entries with no plain AssertionType, such as encrypted assertions that were
        // not decrypted, are dropped.
        List<ResponseType.RTChoiceType> assertions = saml.getAssertions();
        if (assertions != null && assertions.isEmpty() == false) 
        {
            for (ResponseType.RTChoiceType assertion : assertions) 
            {
                AssertionType assertionInstance = assertion.getAssertion();
                if (assertionInstance != null) 
                {
                    allAssertions.add(assertionInstance);
                }
            }
        }

        return new AssertionDecryptionResult(allAssertions, decryptedAssertionDocs);
    }

    /**
     * Plain strings are returned as they are. Otherwise a public no-argument getTextContent, then
     * getValue, is tried by reflection, which covers DOM nodes and typed value wrappers; when
     * neither exists or invoking it fails, String.valueOf gives the fallback text.
     */
    private String convertXmlValueToString(Object value)
    {
        if (value == null) 
            return null;

        if (value instanceof String)
        {
            return (String) value;
        }

        for (String methodName : List.of("getTextContent", "getValue"))
        {
            try
            {
                Method getValueMethod = value.getClass().getMethod(methodName);
                return (String) getValueMethod.invoke(value);
            } 
            catch (NoSuchMethodException | InvocationTargetException | 
                    IllegalAccessException e)
            {
            }
        }

        return String.valueOf(value);
    }

    /**
     * Linear scan over every element with the given namespace and local name, returning the first
     * whose ID attribute equals elementId, or null when none matches.
     */
    static public Element findElementById(Document doc, String namespace, String tag, String elementId) {
        NodeList elements = doc.getElementsByTagNameNS(namespace, tag);
        for (int i = 0; i < elements.getLength(); i++) {
            Node n = elements.item(i);
            if (n instanceof Element) {
                Element element = (Element) n;
                if (elementId.equals(element.getAttribute("ID"))) {
                    return element;
                }
            }
        }

        return null;
    }

    /**
     * For IDPType.okta, a trailing "sso/saml/<sso_or_slo>" is first collapsed to "sso/saml" and
     * then "/saml/<sso_or_slo>" is appended. For example, "/a/sso" with "sso" becomes
     * "/a/sso/saml/sso", while "/a/sso/saml/sso" becomes "/a/sso/saml/saml/sso". Other IdP types
     * return the input unchanged.
     */
    public String alterExpectedDestination(String sso_or_slo, String destinationUrl, IDPType nonStandardIdp)
    {
        if (nonStandardIdp.equals(IDPType.okta))
        {
            // Okta expects an extra "/saml/<sso|slo>" suffix on the endpoint.
            destinationUrl = destinationUrl.replace("sso/saml/" + sso_or_slo, "sso/saml");
            destinationUrl = destinationUrl + "/saml/" + sso_or_slo; 
        }
        return destinationUrl;
    }

    /**
     * Verifies a redirect-binding signature over a query string rebuilt in the fixed order type,
     * RelayState, SigAlg. Values are expected already URL-decoded, since each is encoded again
     * here with form encoding (a space becomes '+'), so verification succeeds only when the
     * sender's encoding matches. RelayState is always part of the signed string. The method
     * returns true on the first certificate that verifies and false for an empty list.
     */
    public boolean validateDetachedSignature(
        boolean isResponse, String samlContent, String relayStateString, String sigAlgString, String signature,
        List<X509Certificate> signingCertificates 
    )
        throws Exception
    {
        String type = isResponse ? "SAMLResponse" : "SAMLRequest";

        String query = String.format(
            "%s=%s&RelayState=%s&SigAlg=%s",
            type,
            URLEncoder.encode(samlContent, StandardCharsets.UTF_8),
            URLEncoder.encode(relayStateString,StandardCharsets.UTF_8),
            URLEncoder.encode(sigAlgString,StandardCharsets.UTF_8)
        );

        String javaSigAlgName;
    
        // The algorithm is chosen by the URI suffix: a SigAlg ending in "#rsa-sha256" maps to
        // SHA256withRSA, and any suffix not listed throws before a signature is decoded.
        if (sigAlgString.endsWith("#rsa-sha256"))
        {
            javaSigAlgName = "SHA256withRSA";
        }
        else if (sigAlgString.endsWith("#rsa-sha1"))
        {
            javaSigAlgName = "SHA1withRSA";
        }
        else if (sigAlgString.endsWith("#ecdsa-sha256"))
        {
            javaSigAlgName = "SHA256withECDSA";
        }
        else if (sigAlgString.endsWith("#dsa-sha1"))
        {
            javaSigAlgName = "SHA1withDSA";
        }
        else 
        {
            throw new Exception("signature: " + sigAlgString + " not supported by Cloud SSO"); 
        }


        // Standard Base64 decoding; malformed input throws IllegalArgumentException out of this
        // method.
        byte[] signatureBytes = Base64.getDecoder().decode(signature);
    
        for (Certificate certificate : signingCertificates)
        {
            // A fresh Signature per certificate, each initialized with that key and fed the same
            // query bytes; a key of the wrong type for the algorithm throws out of the loop
            // instead of moving on.
            Signature sig = Signature.getInstance(javaSigAlgName);
            sig.initVerify(certificate.getPublicKey());
            sig.update(query.getBytes(StandardCharsets.UTF_8));
        
            boolean valid = sig.verify(signatureBytes);
            if (valid)
                return true;
        }

        return false;
    }

    /**
     * Structural checks on the DOM before any value is trusted. When the holder carries no
     * document, a rebuild through recreateSaml2ObjectFromDOM is attempted and the document is read
     * again; a still-missing document is rejected.
     */
    private void checkForSamlHacking(SAMLDocumentHolder generalResponse,
                List<AssertionType> allAssertions) 
        throws ValidationException
    {
        Document responseDocument = generalResponse.getSamlDocument();
        if (responseDocument == null)
        {
            // Try to rebuild the SAML object before giving up
            recreateSaml2ObjectFromDOM(generalResponse);
            responseDocument = generalResponse.getSamlDocument();
        }
        if (responseDocument == null)
        {
            throw new ValidationException("Unable to build DOM from SAML input");
        }

        // Guard against SAML signature wrapping: only one Response element may be present in the document
        NodeList responseNodes = responseDocument.getElementsByTagNameNS("*", "Response");

        if (responseNodes.getLength() == 0) // looks for logoutresponse
        {
            responseNodes = responseDocument.getElementsByTagNameNS("*", "LogoutResponse");
        }

        if (responseNodes.getLength() != 1)
        {
            throw new ValidationException("Incorrect number of top-level Response elements in the SAML response");
        }

        Node responseNode = responseNodes.item(0);

        if (responseNode instanceof Element responseElement)
        {
            // Descendants only, so the top element itself is not counted. With exactly one
            // Response in the document the first search here finds nothing, and the LogoutResponse
            // search then catches a logout response nested inside it.
            NodeList embeddedResponseNodes = responseElement.getElementsByTagNameNS("*", "Response");
            if (embeddedResponseNodes.getLength() == 0)
            {
                embeddedResponseNodes = responseElement.getElementsByTagNameNS("*", "LogoutResponse");
            }

            if (embeddedResponseNodes.getLength() > 0)
            {
                throw new ValidationException("Response elements cannot be embedded inside the top-level Response element");
            }

            // All NameID elements in the document must carry the same name
            NodeList nameIdElements = responseElement.getElementsByTagNameNS("*", "NameID");
            Set<String> names = new HashSet<>();
            if (nameIdElements.getLength() > 1)
            {
                for (int i = 0; i < nameIdElements.getLength(); i++)
                {
                    Node nameElt = nameIdElements.item(i);
                    names.add(nameElt.getTextContent());
                }

                if (names.size() > 1)
                {
                    throw new ValidationException("Conflicting NameID elements in SAML");
                }
            }

            // Assertion IDs must be unique

            SAML2Object saml2Object = generalResponse.getSamlObject();

            // Duplicate IDs shrink the set: IDs "a" and "a" give a set of 1 against a list of 2
            // and are rejected. Two assertions with null IDs likewise collapse to one set entry.
            if (saml2Object instanceof ResponseType)
            {
                Set<String> assertionIds = new HashSet<>();
                for (AssertionType assertion : allAssertions)
                {
                    assertionIds.add(assertion.getID());
                }

                if (assertionIds.size() != allAssertions.size())
                {
                    logger.debug("Unacceptable SAML: encountered {} Assertions but {} Assertion IDs.", allAssertions.size(), assertionIds.size());
                    throw new ValidationException("Malformed SAML assertions");                
                }
            }
        }
        else
        {
            throw new ValidationException("Top-level Response element is not an Element");
        }
    }

    /**
     * Reparses the holder's own DOM into a fresh SAML2Object and stores it in the holder. A parse
     * failure or a result that is not a SAML2Object leaves the holder unchanged and is only
     * logged.
     */
    public void recreateSaml2ObjectFromDOM(SAMLDocumentHolder samlDocumentHolder)
    {
        try
        {
            SAMLParser parser = SAMLParser.getInstance();
            Object parsedObj = parser.parse(DocumentUtil.getNodeAsStream(samlDocumentHolder.getSamlDocument()));
            if (parsedObj instanceof SAML2Object)
            {
                samlDocumentHolder.setSamlObject((SAML2Object) parsedObj);
            }
        }
        catch (Exception ex)
        {
            logger.error("Unable to recreate the SAML2 Object from its DOM");
        }
    }

    /**
     * Build the DOM for the SAML response object
     *
     * @param samlResponse the response to convert
     * @return the DOM, or <code>null</code> if it could not be built
     */
    public Document createDOMForResponse(StatusResponseType samlResponse)
    {
        try
        {
            return SAML2Response.convert(samlResponse);
        }
        catch (Exception ex)
        {
            logger.debug("Unable to create the DOM for the SAML object of type {}: {}", samlResponse.getClass().getCanonicalName(), ex.getMessage());
            return null;
        }       
    }

    /**
     * Serializes the metadata to a string and reparses it with createJavaXmlParser's settings.
     * Returns null on any failure, and also when no parser could be created.
     */
    public Document createDOMForEntityDescriptor(EntityDescriptorType entityDescriptor)
    {
        try
        {
            String entityDescriptorString = SAMLMetadataUtil.writeEntityDescriptorType(entityDescriptor);
            DocumentBuilder javaXmlParser = createJavaXmlParser();

            Document samlDocument = null;

            if (javaXmlParser != null)
            {
                samlDocument = javaXmlParser.parse(new ByteArrayInputStream(entityDescriptorString.getBytes(StandardCharsets.UTF_8)));
            }

            return samlDocument;
        }
        catch (Exception ex)
        {
            logger.debug("Unable to create the DOM for the SAML object of type {}: {}", entityDescriptor.getClass().getCanonicalName(), ex.getMessage());
            return null;
        }       
    }

    /**
     * Serializes the holder's DOM as it stands; the signature-failure debug log in the validation
     * method uses it.
     */
    public static String getMessageXML(SAMLDocumentHolder samlDocumentHolder)
    {
        return SerializeSupport.nodeToString(samlDocumentHolder.getSamlDocument());
    }

    /**
     * The marshaller comes from the OpenSAML registry, which initializeOpenSAML populates. An
     * object type with no registered marshaller throws MarshallingException rather than returning
     * null.
     */
    public static String getMessageXML(SignableSAMLObject samlObject)
        throws SecurityException, MarshallingException
    {
        MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
        Marshaller marshaller = marshallerFactory.getMarshaller(samlObject);

        if (marshaller == null) 
        {
            throw new MarshallingException("No marshaller found for SAML object of type: " + samlObject.getElementQName());
        }

        Element root = marshaller.marshall(samlObject);
        return SerializeSupport.nodeToString(root);
    }

    /**
     * Parses one assertion with a StAX reader that has DTD support and external entities disabled.
     * Any error is logged and turns into a null return.
     */
    public AssertionType convertXMLStringToAssertion(String assertionString)
    {
        try
        {
            XMLInputFactory factory = XMLInputFactory.newFactory();
            // Do not resolve DTDs or external entities from untrusted input
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLEventReader reader = factory.createXMLEventReader(new StringReader(assertionString));

            return SAMLAssertionParser.getInstance().parse(reader);
        }
        catch (Exception e)
        {
            logger.error("Error converting XML string to Assertion: {}", e.getMessage(), e);
            return null;
        }
    }

    public String convertNodeToXmlString(Node node)
    {
        try
        {
            try (StringWriter writer = new StringWriter())
            {
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer trans = tf.newTransformer();
                // Indentation adds whitespace text nodes, so the string suits display; a signed
                // document reparsed from it would no longer match its digests.
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
                trans.transform(new DOMSource(node), new StreamResult(writer));
                return writer.toString();
            }
        }
        catch (IOException | TransformerException ex)
        {
            logger.error("Error converting Document to XML string: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Creates an enveloped RSA-SHA256 signature over the whole document using inclusive
     * canonicalization and a SHA-256 digest. The Signature element is appended as the last child
     * of the document element, so doc is modified in place and returned. With includeKeyInfo the
     * raw public key goes in as a KeyValue, not as a certificate.
     */
    public Document signDocumentUsingRSA(Document doc, KeyPair keypair, boolean includeKeyInfo)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyException, MarshalException, XMLSignatureException
    {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        // Reference URI "" covers the whole document; the enveloped-signature transform removes
        // the Signature element before digesting, otherwise the digest would include the signature
        // being created.
        Reference ref = fac.newReference(
                "", fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),
                            Collections.singletonList
                                    (fac.newTransform
                                            ("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                                                    (TransformParameterSpec) null)),
                null, null);

        // Create the SignedInfo
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                        (C14NMethodParameterSpec) null),
                fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Collections.singletonList(ref));

        KeyInfo ki = null;
        if (includeKeyInfo)
        {
            KeyInfoFactory kif = fac.getKeyInfoFactory();        
            KeyValue kv = kif.newKeyValue(keypair.getPublic());

            // Create a KeyInfo and add the KeyValue to it
            ki = kif.newKeyInfo(Collections.singletonList(kv));
        }

        // A null KeyInfo, when includeKeyInfo is false, produces a signature with no KeyInfo
        // element.
        XMLSignature signature = fac.newXMLSignature(si, ki);

        // Create a DOMSignContext and specify the RSA PrivateKey and
        // location of the resulting XMLSignature's parent element
        DOMSignContext dsc = new DOMSignContext
             (keypair.getPrivate(), doc.getDocumentElement());

        // Marshal, generate (and sign) the enveloped signature
        signature.sign(dsc);

        return doc;
    }

    /**
     * Same enveloped shape as the RSA method, but built through the Apache XML Security API with
     * exclusive canonicalization and ECDSA-SHA256. It relies on Init.init() from the static block
     * having run.
     */
    public Document signDocumentUsingEC(Document doc, KeyPair keypair, boolean includeKeyInfo)
        throws Exception
    {
        PrivateKey privateKey = keypair.getPrivate();

        // CanonicalizationMethod
        Element canonicalElem =
            XMLUtils.createElementInSignatureSpace(doc, Constants._TAG_CANONICALIZATIONMETHOD);
        canonicalElem.setAttributeNS(null, Constants._ATT_ALGORITHM, "http://www.w3.org/2001/10/xml-exc-c14n#");

        SignatureAlgorithm signatureAlgorithm = new SignatureAlgorithm(doc, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
         org.apache.xml.security.signature.XMLSignature sig =
            new org.apache.xml.security.signature.XMLSignature(
                doc, null, signatureAlgorithm.getElement(), canonicalElem
            );

        // The Signature element must be in the document before sign() runs, so that the enveloped
        // transform finds it and leaves it out of the digest.
        doc.getDocumentElement().appendChild(sig.getElement());

        Transforms transforms = new Transforms(doc);
        transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        // Reference URI "" again covers the whole document, with the enveloped transform and a
        // SHA-256 digest.
        sig.addDocument("", transforms, "http://www.w3.org/2001/04/xmlenc#sha256");

        if (includeKeyInfo)
        {
            // Adds the public key as a KeyValue, so a verifier can take the key from the document
            // itself.
            sig.addKeyInfo(keypair.getPublic());
        }
        
        sig.sign(privateKey);

        return doc;
    }

    /**
     * Validates the first Signature in document order with the given key. The algorithm comes from
     * the signature's SignatureMethod, so any key type matching it works despite the method name.
     * A missing Signature, an unmarshalling error or a failed check all end in false, with
     * exceptions logged.
     */
    public boolean verifySignatureUsingRSA(Document doc, PublicKey publicKey)
    {
        try 
        {
            // Find Signature element
            NodeList nl =
                doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            if (nl.getLength() == 0)
            {
                throw new Exception("No XML Digital Signature Found");
            }

            // Create a DOMValidateContext with the public key and the signature node
            DOMValidateContext valContext = new DOMValidateContext(publicKey, nl.item(0));

            // Unmarshal the XMLSignature
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // validate checks both the SignedInfo signature value and every Reference digest.
            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
        
            // Validate the XMLSignature
            return signature.validate(valContext);
        }
        catch (Exception ex)
        {
            logger.error("Error verifying Signature: {}", ex.getMessage(), ex);
            return false;
        }        
    }

    /**
     * Verifies the first Signature found, choosing the key described below, and returns false on
     * any error or missing element.
     */
    public boolean verifySignatureUsingEC(Document doc, PublicKey publicKey)
    {
        try 
        {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xpath = xpf.newXPath();

            // Supplies the namespace for the ds prefix used in the expression; without it the
            // XPath cannot match the namespaced element.
            xpath.setNamespaceContext(new DSNamespaceContext());

            String expression = "//ds:Signature[1]";
            // "//ds:Signature[1]" selects Signature elements that are first among their siblings,
            // and NODE evaluation returns the earliest of them in document order.
            Element sigElement = (Element) xpath.evaluate(expression, doc, XPathConstants.NODE);

            if (sigElement == null)
            {
                logger.debug("Unable to verify Signature; no signature element in the XML");
                return false;
            }

            org.apache.xml.security.signature.XMLSignature signature = 
                new org.apache.xml.security.signature.XMLSignature(sigElement, "");

            signature.addResourceResolver(new XPointerResourceResolver(sigElement));

            org.apache.xml.security.keys.KeyInfo keyInfo = signature.getKeyInfo();

            // Key choice: a given key is used and also added to an existing KeyInfo, a given key
            // with no KeyInfo is used directly, and with no given key the key embedded in the
            // document's KeyInfo is used. With neither, the RuntimeException is logged and false
            // is returned.
            if ((publicKey != null) && (keyInfo != null))
                signature.addKeyInfo(publicKey);
            else if (publicKey == null)
            {
                if (keyInfo == null)
                    throw new RuntimeException("Unable to verify Signature; no public key or KeyInfo supplied");
                
                publicKey = keyInfo.getPublicKey();
            }

            if (publicKey == null)
            {
                throw new RuntimeException("Unable to verify Signature because no public key or KeyInfo was supplied");
            } 

            return signature.checkSignatureValue(publicKey);
        }
        catch (Exception ex)
        {
            logger.error("Error verifying Signature: {}", ex.getMessage(), ex);
            return false;
        }        
    }

    /**
     * Pretty-prints with two-space indentation. Unlike convertNodeToXmlString, failures propagate
     * to the caller instead of returning null.
     */
    public String xmlDocumentToString(Document doc)
        throws Exception
    {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This property key is understood by Xalan-based transformers, which include the JDK's
        // built-in one.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    public static Document xmlDocumentFromString(String xml)
        throws ParserConfigurationException, IOException, SAXException
    {

        // This factory stays at the default, which is not namespace-aware, so namespace-based
        // lookups such as getElementsByTagNameNS do not match elements in the resulting document.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);
        factory.setIgnoringComments(true);
        factory.setIgnoringElementContentWhitespace(true);
        DocumentBuilder builder = factory.newDocumentBuilder();

        // The reader is closed once parsing completes or fails; parse errors propagate as
        // SAXException or IOException.
        try (StringReader reader = new StringReader(xml)) 
        {
            InputSource is = new InputSource(reader);
            return builder.parse(is);
        }
    }
}

package com.veltalix.automator.deviceapproval.saml;

import com.veltalix.automator.datatype.SSLConfigType;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.util.TextUtil;
import com.veltalix.automator.util.crypto.EncryptionUtil;
import com.veltalix.automator.util.exception.ExceptionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.io.Serializable;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.keycloak.broker.saml.SAMLIdentityProviderConfig;
import org.keycloak.broker.saml.SAMLIdentityProviderFactory;
import org.keycloak.dom.saml.v2.metadata.EntityDescriptorType;
import org.keycloak.dom.saml.v2.metadata.IDPSSODescriptorType;
import org.keycloak.dom.saml.v2.metadata.KeyDescriptorType;
import org.keycloak.dom.saml.v2.metadata.KeyTypes;
import org.keycloak.dom.xmlsec.w3.xmlenc.EncryptionMethodType;
import org.keycloak.protocol.saml.SamlPrincipalType;
import org.keycloak.rotation.HardcodedKeyLocator;
import org.keycloak.rotation.KeyLocator;
import org.keycloak.saml.common.constants.JBossSAMLURIConstants;
import org.keycloak.saml.common.exceptions.ParsingException;
import org.keycloak.saml.common.exceptions.ProcessingException;
import org.keycloak.saml.common.util.DocumentUtil;
import org.keycloak.saml.processing.core.saml.v2.util.SAMLMetadataUtil;
import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.encryption.EncryptionMethod;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.X509Data;
import org.w3c.dom.Element;

/**
 * <b>IdentityProviderMetadataForKeycloak</b> is used to keep IdP metadata for updating SP Identity Provider record in Keycloak
 */
public class IdentityProviderMetadataForKeycloak implements Serializable, Comparable<IdentityProviderMetadataForKeycloak> {
    @Serial
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger(IdentityProviderMetadataForKeycloak.class);

    private SAMLIdentityProviderConfig idpSamlConfiguration;
    /**
     * Stays null until a load succeeds. After a failed parse it holds the raw input.
     */
    private String metadataXmlString = null;

    // The SP which this IdP configuration is for
    private long ssoServiceProviderId = 0;

    /**
     * Null until certificates are processed, and "" when none of them is X.509.
     */
    private String  idpCertificateDescription = null; // Date time certificate expires
    private boolean idpCertificateIsExpiring = false; // True when certificate about to expire
    /**
     * Certificates and the locator are not part of the serialized form; readObject starts the
     * certificate list empty.
     */
    private transient List<Certificate> signatureVerificationCerts;
    private transient KeyLocator signingKeyLocator = null;
   
    /**
    *   Constructor
    */
    public IdentityProviderMetadataForKeycloak() {
        // Start with blank Identity Provider settings
        signatureVerificationCerts = new ArrayList<>();
        idpSamlConfiguration = new SAMLIdentityProviderConfig();
    }

    @Serial
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        signatureVerificationCerts = new ArrayList<>();
    }

    /**
    *   Constructor
    */
    public IdentityProviderMetadataForKeycloak(IDPSSODescriptorType idpSsoDescriptor, EntityDescriptorType entityDescriptor, long ssoServiceProviderId) {
        // Sets up the empty certificate list and a blank configuration. With a null descriptor,
        // the object stays blank and the SP ID stays 0.
        this();

        try {
            if (idpSsoDescriptor != null) {
                this.idpSamlConfiguration = new SAMLIdentityProviderConfig();
                this.idpSamlConfiguration.setIdpEntityId(entityDescriptor.getEntityID());
                this.idpSamlConfiguration.setEntityId(entityDescriptor.getEntityID());
                // Only an https entity ID may serve as the metadata URL; a URN or http one fails isValid.
                if (StringUtils.startsWith(entityDescriptor.getEntityID(), "https://")) {
                    this.idpSamlConfiguration.setMetadataDescriptorUrl(entityDescriptor.getEntityID());
                }
                // Uses the first NameID format the IdP lists, or transient when it lists none.
                this.idpSamlConfiguration.setNameIDPolicyFormat(idpSsoDescriptor.getNameIDFormat().stream().findFirst().orElse(JBossSAMLURIConstants.NAMEID_FORMAT_TRANSIENT.get()));
                this.idpSamlConfiguration.setPostBindingAuthnRequest(true);
                this.idpSamlConfiguration.setPostBindingLogout(true);
                this.idpSamlConfiguration.setPostBindingResponse(true);
                // Uses the first ENCRYPTION key descriptor and its first encryption method. The
                // result is null when there is none.
                this.idpSamlConfiguration.setEncryptionAlgorithm(idpSsoDescriptor.getKeyDescriptor().stream().filter(kdt -> KeyTypes.ENCRYPTION.equals(kdt.getUse())).findFirst().map(KeyDescriptorType::getEncryptionMethod).stream().flatMap(List::stream).findFirst().map(EncryptionMethodType::getAlgorithm).orElse(null));
                this.idpSamlConfiguration.setEncryptionPublicKey(idpSsoDescriptor.getKeyDescriptor().stream().filter(kdt -> KeyTypes.ENCRYPTION.equals(kdt.getUse())).findFirst().map(kdt -> kdt.getKeyInfo().getTextContent()).orElse(null));
                this.idpSamlConfiguration.setArtifactResolutionServiceUrl(idpSsoDescriptor.getArtifactResolutionService().stream().findFirst().map(art -> art.getLocation().toString()).orElse(null));
                this.idpSamlConfiguration.setSingleLogoutServiceUrl(idpSsoDescriptor.getSingleLogoutService().stream().findFirst().map(et -> et.getLocation().toString()).orElse(null));
                this.idpSamlConfiguration.setSingleSignOnServiceUrl(idpSsoDescriptor.getSingleSignOnService().stream().findFirst().map(et -> et.getLocation().toString()).orElse(null));
                this.idpSamlConfiguration.setWantAuthnRequestsSigned(idpSsoDescriptor.isWantAuthnRequestsSigned());
                // Assertion encryption is always requested, whatever the metadata says.
                this.idpSamlConfiguration.setWantAssertionsEncrypted(true);

                // Use the certs in the signing section in the KeyDescriptor
                List<KeyDescriptorType> keyDescriptor = idpSsoDescriptor.getKeyDescriptor();
                String defaultCertificate = null;
                if (keyDescriptor != null) {
                    Element x509KeyInfo;
                    for (KeyDescriptorType keyDescriptorType : keyDescriptor) {
                        final Element keyInfo = keyDescriptorType.getKeyInfo();
                        x509KeyInfo = DocumentUtil.getChildElement(keyInfo, new QName("dsig", "X509Certificate"));
                        if (KeyTypes.SIGNING.equals(keyDescriptorType.getUse())) {
                            this.idpSamlConfiguration.addSigningCertificate(x509KeyInfo.getTextContent());
                        } else if (KeyTypes.ENCRYPTION.equals(keyDescriptorType.getUse())) {
                            // Overwrites the value set from the whole KeyInfo text a few lines up,
                            // so the encryption key ends up as just the X509Certificate element's
                            // text.
                            this.idpSamlConfiguration.setEncryptionPublicKey(x509KeyInfo.getTextContent());
                        } else if (keyDescriptorType.getUse() == null) {
                            defaultCertificate = x509KeyInfo.getTextContent();
                        }
                    }   // end for loop
                }
                // Runs after the loop above. The signing list therefore holds the raw certificate
                // text from the loop followed by the Base64 DER of each certificate, which takes
                // the KeyDescriptor without a use attribute too. It also fills
                // signatureVerificationCerts, which postProcessIdpMetadata and isValid read.
                extractAndAddSigningCertificates(idpSsoDescriptor, this.idpSamlConfiguration);

                // The raw text of the KeyDescriptor without a use attribute is a fallback only. It
                // becomes the signing certificate when neither pass above added one, and the
                // encryption key when none was set.
                if (defaultCertificate != null) {
                    if (this.idpSamlConfiguration.getSigningCertificates().length == 0) {
                        this.idpSamlConfiguration.addSigningCertificate(defaultCertificate);
                    }
                    if (this.idpSamlConfiguration.getEncryptionPublicKey() == null) {
                        this.idpSamlConfiguration.setEncryptionPublicKey(defaultCertificate);
                    }
                }


                this.ssoServiceProviderId = ssoServiceProviderId;
                postProcessIdpMetadata();
                // Written only after every step above succeeds, so toXml stays null if the
                // constructor throws.
                metadataXmlString = SAMLMetadataUtil.writeEntityDescriptorType(entityDescriptor);
            }
        } catch (Exception ex) {
            logger.error("Error loading IdP metadata: {}", ex.getMessage(), ex);
            // Every failure is rethrown as IllegalArgumentException with the cause attached, so
            // callers deal with a single exception type.
            throw new IllegalArgumentException("Unable to load IdP metadata from EntityDescriptorType: " + ex.getMessage(), ex);
        }
    }

    /**
    *   Creates a copy by re-parsing the metadata XML of the given IdP metadata.
     *  @param idpMetadata The IdP metadata to copy
    */
    public static IdentityProviderMetadataForKeycloak copyFromViaXML(IdentityProviderMetadataForKeycloak idpMetadata) {
        // The order matters: parseMetadataDocument replaces the configuration, so the entity ID
        // and the carried-over settings must be applied after it or they would be overwritten.
        IdentityProviderMetadataForKeycloak newIdpMetadata = new IdentityProviderMetadataForKeycloak();
        String idpMetadataXml = idpMetadata.toXml();
        newIdpMetadata.parseMetadataDocument(idpMetadataXml);
        newIdpMetadata.setSsoServiceProviderId(idpMetadata.getSsoServiceProviderId());
        newIdpMetadata.setEntityId(idpMetadata.getEntityId());

        SAMLIdentityProviderConfig oldConfig = idpMetadata.getIdpSamlConfiguration();
        SAMLIdentityProviderConfig newConfig = newIdpMetadata.getIdpSamlConfiguration();
        // Carry over settings that are not taken from the metadata XML
        newConfig.setEncryptionAlgorithm(oldConfig.getEncryptionAlgorithm());
        newConfig.setEncryptionPublicKey(oldConfig.getEncryptionPublicKey());
        newConfig.setUseMetadataDescriptorUrl(oldConfig.isUseMetadataDescriptorUrl());
        newConfig.setMetadataDescriptorUrl(oldConfig.getMetadataDescriptorUrl());
        newConfig.setWantAssertionsEncrypted(oldConfig.isWantAssertionsEncrypted());

        return newIdpMetadata;
    }

    public SAMLIdentityProviderConfig getIdpSamlConfiguration() {
        return idpSamlConfiguration;
    }

    /**
     * Convert from a previous IdentityProviderMetadata configuration to the current IdentityProviderMetadataForKeycloak
     * configuration for use in save as IdP metadata for Keycloak sites.
     * @param oldIdpMetadata The previous IdP metadata configuration
     * @return The current IdentityProviderMetadataForKeycloak configuration
     */
    public static IdentityProviderMetadataForKeycloak convertFromPreviousVersion(IdentityProviderMetadata oldIdpMetadata) {
        // Returns a blank object on null input, on a missing descriptor, or on any exception. A
        // half-filled object is never returned. The certificates go only into the configuration
        // and not into signatureVerificationCerts, so isValid returns false for the result until
        // certificates are added.
        IdentityProviderMetadataForKeycloak idpMetadataForKeycloak = new IdentityProviderMetadataForKeycloak();
        if (oldIdpMetadata == null) {
            return idpMetadataForKeycloak;
        }
        try {
            final EntityDescriptor oldEntityDescriptor = oldIdpMetadata.getEntityDescriptor();
            if (oldEntityDescriptor == null) {
                logger.warn("Cannot convert from previous IdP metadata version: entity descriptor is null");
                return idpMetadataForKeycloak;
            }
            // Selects the descriptor that declares support for the SAML 2.0 protocol. Without one,
            // the conversion stops and returns a blank object.
            final IDPSSODescriptor oldIdpssoDescriptor = oldEntityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
            if (oldIdpssoDescriptor == null) {
                logger.warn("Cannot convert from previous IdP metadata version: IDP SSO descriptor is null");
                return idpMetadataForKeycloak;
            }
            SAMLIdentityProviderConfig idpSamlConfiguration = idpMetadataForKeycloak.getIdpSamlConfiguration();
            idpMetadataForKeycloak.setEntityId(oldIdpMetadata.getEntityId());
            if (StringUtils.startsWith(oldEntityDescriptor.getEntityID(), "https://")) {
                idpSamlConfiguration.setMetadataDescriptorUrl(oldEntityDescriptor.getEntityID());
            }
            idpSamlConfiguration.setNameIDPolicyFormat(oldIdpssoDescriptor.getNameIDFormats().stream().findFirst().map(XSURI::getURI).orElse(JBossSAMLURIConstants.NAMEID_FORMAT_TRANSIENT.get()));
            idpSamlConfiguration.setPostBindingAuthnRequest(true);
            idpSamlConfiguration.setPostBindingLogout(true);
            idpSamlConfiguration.setPostBindingResponse(true);
            idpSamlConfiguration.setEncryptionAlgorithm(extractEncryptionAlgorithm(oldIdpssoDescriptor));
            idpSamlConfiguration.setEncryptionPublicKey(extractEncryptionPublicKey(oldIdpssoDescriptor));
            idpSamlConfiguration.setArtifactResolutionServiceUrl(oldIdpssoDescriptor.getArtifactResolutionServices().stream().findFirst().map(Endpoint::getLocation).orElse(null));
            idpSamlConfiguration.setSingleLogoutServiceUrl(oldIdpssoDescriptor.getSingleLogoutServices().stream().findFirst().map(Endpoint::getLocation).orElse(null));
            idpSamlConfiguration.setSingleSignOnServiceUrl(oldIdpssoDescriptor.getSingleSignOnServices().stream().findFirst().map(Endpoint::getLocation).orElse(null));
            // postProcessIdpMetadata is not called on this path, so this value from the old
            // metadata is kept.
            idpSamlConfiguration.setWantAuthnRequestsSigned(oldIdpssoDescriptor.getWantAuthnRequestsSigned());
            idpSamlConfiguration.setWantAssertionsEncrypted(true);

            String defaultCertificate = null;

            // Extract and add signing certificates from the old metadata to the new configuration
            extractAndAddSigningCertificatesV2(oldIdpssoDescriptor, idpSamlConfiguration);

            if (idpSamlConfiguration.getSigningCertificates() != null && idpSamlConfiguration.getSigningCertificates().length > 0) {
                // The first encoded signing certificate doubles as the encryption key when the metadata
                // has no encryption certificate.
                defaultCertificate = idpSamlConfiguration.getSigningCertificates()[0];
            }

            if (defaultCertificate != null) {
                // Always set the encryption public key to the default signing certificate if one doesn't already exist
                if (idpSamlConfiguration.getEncryptionPublicKey() == null) {
                    idpSamlConfiguration.setEncryptionPublicKey(defaultCertificate);
                }
            }
        } catch (Exception exception) {
            logger.error("Error converting from previous IdentityProviderMetadata: {}", exception.getMessage(), exception);
            // If an exception occurs, return an empty configuration
            return new IdentityProviderMetadataForKeycloak();
        }
        return idpMetadataForKeycloak;
    }

    /**
     * Extract the supported algorithm for Encryption found in KeyDescriptor KeyInfo for Encryption
     * @param descriptor The IDPSSODescriptor from which to extract the encryption algorithm
     * @return The extracted and supported encryption algorithm from the KeyDescriptor KeyInfo for Encryption, or null if not found
     */
    private static String extractEncryptionAlgorithm(IDPSSODescriptor descriptor) {
        // Uses only the first ENCRYPTION key descriptor and only its first EncryptionMethod, so
        // later algorithms are ignored.
        return descriptor.getKeyDescriptors()
                .stream()
                .filter(kdt -> kdt.getUse().equals(UsageType.ENCRYPTION))
                .findFirst()
                .flatMap(kd -> kd.getEncryptionMethods().stream().findFirst())
                .map(EncryptionMethod::getAlgorithm)
                .orElse(null);
    }

    /**
     * Extract the Public Key certificate found in KeyDescriptor KeyInfo for Encryption
     * @param descriptor The IDPSSODescriptor from which to extract the encryption public key
     * @return The extracted Public Key certificate from the KeyDescriptor KeyInfo for Encryption, or null if not found
     */
    private static String extractEncryptionPublicKey(IDPSSODescriptor descriptor) {
        // Uses the first X509Data of the first ENCRYPTION key descriptor, and within it the first
        // certificate.
        return descriptor
                .getKeyDescriptors()
                .stream()
                .filter(kdt -> kdt.getUse().equals(UsageType.ENCRYPTION))
                .findFirst()
                .flatMap(kdt -> kdt.getKeyInfo().getX509Datas().stream().findFirst())
                .flatMap(x509Data -> x509Data.getX509Certificates().stream().findFirst())
                .map(IdentityProviderMetadataForKeycloak::encodeCertificatePublicKey)
                .orElse(null);
    }

    /**
     * Encode a certificate to base64, the form of the X509Certificate text in metadata that the
     * configuration keeps for signing certificates and the encryption key
     * @param certificate The certificate, a Java certificate or an OpenSAML X509Certificate
     * @return The base64 encoded DER certificate, or null if the certificate is invalid
     */
    private static String encodeCertificatePublicKey(Object certificate) {
        try {
            if (certificate instanceof org.opensaml.xmlsec.signature.X509Certificate xmlCertificate) {
                certificate = KeyInfoSupport.getCertificate(xmlCertificate);
            }
            if (!(certificate instanceof Certificate cert)) {
                return null;
            }
            // Encodes the whole DER certificate with the standard alphabet. Any other input gives
            // null.
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (Exception ex) {
            logger.warn("Failed to encode certificate: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Extract signing certificates from old IdP metadata and add them to the new configuration
     * @param descriptor The IDPSSODescriptor containing the old metadata
     * @param config The new SAMLIdentityProviderConfig to which signing certificates should be added
     */
    private static void extractAndAddSigningCertificatesV2(IDPSSODescriptor descriptor, SAMLIdentityProviderConfig config) {
        descriptor
                .getKeyDescriptors()
                .stream()
                .filter(kdt -> kdt.getUse().equals(UsageType.SIGNING))
                .map(kdt -> kdt.getKeyInfo().getX509Datas())
                .flatMap(List::stream)
                .map(X509Data::getX509Certificates)
                .flatMap(List::stream)
                .forEach(certificate -> {
                    String encodedCert = encodeCertificatePublicKey(certificate);
                    if (encodedCert != null) {
                        config.addSigningCertificate(encodedCert);
                    }
                });
    }

    /**
     * Extract signing certificates from the IdP SSO descriptor, keep them for signature verification and add them
     * to the configuration
     * @param descriptor The IDPSSODescriptorType containing the signing key descriptors
     * @param config The SAMLIdentityProviderConfig to which signing certificates should be added
     */
    private void extractAndAddSigningCertificates(IDPSSODescriptorType descriptor, SAMLIdentityProviderConfig config) {
        try {
            List<Element> keyInfos = descriptor
                    .getKeyDescriptor()
                    .stream()
                    .filter(kdt -> kdt.getUse() == null || kdt.getUse().equals(KeyTypes.SIGNING))
                    .map(KeyDescriptorType::getKeyInfo)
                    .toList();

            keyInfos
                    .stream()
                    .flatMap(keyInfo -> {
                        try {
                            return EncryptionUtil.createX509CertificatesFromKeyInfo(keyInfo).stream();
                        } catch (Exception e) {
                            logger.warn("Unexpected error extracting certificate from KeyInfo: {}", e.getMessage());
                            // A KeyInfo that yields no certificate is skipped with a warning, so
                            // the other signing keys are still used.
                            return Stream.empty();
                        }
                    })
                    .forEach(cert -> {
                        // Each certificate goes both to the verification list, used by the key
                        // locator and isValid, and, as an encoded certificate, to the Keycloak
                        // configuration.
                        addSigningCertificate(cert);
                        String encodedCert = encodeCertificatePublicKey(cert);
                        if (encodedCert != null) {
                            config.addSigningCertificate(encodedCert);
                        }
                    });
        } catch(Exception ex) {
            // Logged and swallowed, so the constructor and parseMetadataDocument carry on with
            // whatever certificates were added before the failure.
            logger.error("Exception while extracting signing certificates: {}", ex.getMessage(), ex);
        }
    }

    public IdentityProviderMetadataForKeycloak setSsoServiceProviderId(long spId) {
        ssoServiceProviderId = spId;
        return this;
    }

    public long getSsoServiceProviderId() {
        return ssoServiceProviderId;
    }

    /**
     * Do some basic validation of the IdP metadata
     * @return True if valid, false otherwise
     */
    public boolean isValid(ConfigurationV3 configuration) {
        try {
            String idpSsoUrl = idpSamlConfiguration.getSingleSignOnServiceUrl();
            String idpEntityId = getEntityId();

            // Any mode other than SSL_NONE makes the URL checks require secure URLs.
            boolean sslRequired = !configuration.getSslMode().equals(SSLConfigType.SSL_NONE);
            // The logout and sign-on URLs are always checked. The metadata and artifact URLs below
            // are checked only when they are not blank.
            TextUtil.checkUrl(sslRequired, idpSamlConfiguration.getSingleLogoutServiceUrl(), "singleLogoutServiceUrl");
            TextUtil.checkUrl(sslRequired, idpSamlConfiguration.getSingleSignOnServiceUrl(), "singleSignOnServiceUrl");
            if (StringUtils.isNotBlank(idpSamlConfiguration.getMetadataDescriptorUrl())) {
                // If the metadata descriptor URL is not blank, check it
                TextUtil.checkUrl(sslRequired, idpSamlConfiguration.getMetadataDescriptorUrl(), "metadataDescriptorUrl");
            }
            if (idpSamlConfiguration.isUseMetadataDescriptorUrl() && StringUtils.isBlank(idpSamlConfiguration.getMetadataDescriptorUrl())) {
                // If useMetadataDescriptorUrl is true, we must have a metadataDescriptorUrl
                throw new IllegalArgumentException("useMetadataDescriptorUrl needs a non-empty URL for metadataDescriptorUrl");
            }
            if (StringUtils.isNotBlank(idpSamlConfiguration.getArtifactResolutionServiceUrl())) {
                // If the artifact resolution service URL is not blank, check it
                TextUtil.checkUrl(sslRequired, idpSamlConfiguration.getArtifactResolutionServiceUrl(), "artifactResolutionServiceUrl");
            }
            if (JBossSAMLURIConstants.NAMEID_FORMAT_TRANSIENT.get().equals(idpSamlConfiguration.getNameIDPolicyFormat()) && SamlPrincipalType.SUBJECT == idpSamlConfiguration.getPrincipalType()) {
                // If we have a transient NameID Policy Format and a SUBJECT Principal Type, throw an error
                throw new IllegalArgumentException("Can not have Transient NameID Policy Format together with SUBJECT Principal Type");
            }
            // The checks run in this order: SSO URL null, SSO URL empty, no verification
            // certificates, entity ID null. The message names the first one that fails.
            if (idpSsoUrl == null || signatureVerificationCerts.isEmpty() || idpEntityId == null || idpSsoUrl.isEmpty()) {
                // Report the first missing item
                final String message;
                if (idpSsoUrl == null) {
                    message = "IdP SSO URL is null";
                } else if (idpSsoUrl.isEmpty()) {
                    message = "IdP SSO URL is empty";
                } else if (signatureVerificationCerts.isEmpty()) {
                    message = "IdP metadata doesn't have any signature verification certificates";
                } else {
                    message = "IdP entity ID is null or empty";
                }
                throw new IllegalArgumentException(message);
            }
        } catch(IllegalArgumentException ex) {
            logger.error("Error validating IdP metadata: {}", ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * loads the idp metadata file passed as parameter
     *
     * @param fileName Metadata XML path
     */
    public void load(String fileName) {
        // The name is resolved through the system class loader, not as a filesystem path. A
        // missing resource only logs a warning.
        try (InputStream is = ClassLoader.getSystemResourceAsStream(fileName)) {
            if (is != null) {
                loadFromStream(is, fileName);
            } else {
                logger.warn("Unable to read IdP metadata file at {}", fileName);
            }
        } catch (Exception ex) {
            ExceptionUtil.handleError("Error loading IdP Metadata file from: " + fileName, ex);
        }
    }

    /**
     * loads the idp metadata from the given input stream.
     * For example to load up from a classpath resource.
     *
     * @param is the input stream of some real IdP metadata.
     * @param filename just here for warning messages if a failure occurs.
     */
    public void loadFromStream(InputStream is, String filename) {
        // The "\\A" delimiter reads the whole stream as one token. An empty stream gives "" and
        // only a warning. Closing the scanner also closes the stream.
        Scanner scanner = new Scanner(is).useDelimiter("\\A");
        String fileContent = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        if (fileContent != null && !fileContent.isEmpty()) {
            parseMetadataDocument(fileContent);
        } else {
            logger.warn("Unable to read contents of IdP metadata file at {}", filename);
        }
    }

    /**
     * Parse the given IdP metadata document for data required for configuring Keycloak
     * @param metadataXml The IdP metadata document in XML format
     */
    public void parseMetadataDocument(String metadataXml) {
        final SAMLIdentityProviderFactory idpFactory = new SAMLIdentityProviderFactory();
        // Replaces the whole configuration before parsing. Settings set earlier on this object are
        // lost, which is why copyFromViaXML sets its carried-over values after calling this.
        // signatureVerificationCerts is not cleared here, so certificates from earlier loads stay
        // until resetSigningCertificates.
        idpSamlConfiguration = new SAMLIdentityProviderConfig();
        try {
            EntityDescriptorType entityDescriptor = SAMLMetadataUtil.parseEntityDescriptorType(metadataXml);
            idpSamlConfiguration.setMetadataDescriptorUrl(entityDescriptor.getEntityID());
            idpSamlConfiguration.setConfig(idpFactory.parseConfig(null, metadataXml));
            extractAndAddSigningCertificates(SAMLMetadataUtil.locateIDPSSODescriptorType(entityDescriptor), idpSamlConfiguration);
            postProcessIdpMetadata();
            metadataXmlString = SAMLMetadataUtil.writeEntityDescriptorType(entityDescriptor);
        } catch (ParsingException|ProcessingException ex) {
            // Keeps the raw input so toXml still returns it after a failed parse. The
            // configuration was already replaced above, so the object is left with a fresh, empty
            // configuration.
            metadataXmlString = metadataXml;
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs after the signing certificates are collected, since the expiry fields come from
     * signatureVerificationCerts. With no certificates held, the expiry description and flag keep
     * their earlier values. The fixed settings below run last and overwrite what came from
     * metadata, so a wantAuthnRequestsSigned of false read from the descriptor ends up true.
     */
    private void postProcessIdpMetadata() {
        if (!signatureVerificationCerts.isEmpty()) {
            Optional<Date> expires = signatureVerificationCerts.stream()
                    .filter(certificate -> certificate instanceof X509Certificate)
                    .map(cert -> (X509Certificate)cert)
                    .map(X509Certificate::getNotAfter)
                    .max(Date::compareTo);

            // The latest notAfter among the X.509 certificates, so a rolled-over certificate gives
            // the later date. If none of the held certificates is X.509, the description is "" and
            // the flag is false.
            idpCertificateDescription = expires.map(Date::toString).orElse("");
            // Expiring means the latest notAfter is less than 30 days from now. For example, a
            // certificate that ends in 20 days sets the flag, and one that ends in 45 days does
            // not. Only the latest expiry counts, so an older certificate expiring tomorrow does
            // not set the flag while a newer one lasts longer.
            idpCertificateIsExpiring = expires.map(date -> date.before(Date.from(Instant.now().plus(Period.ofDays(30))))).orElse(false);
        }

        // Fixed Keycloak settings applied to every IdP configuration
        idpSamlConfiguration.setWantAuthnRequestsSigned(true);
        idpSamlConfiguration.setValidateSignature(true);
        idpSamlConfiguration.setLoginHint(false);
        idpSamlConfiguration.setEnabledFromMetadata(true);
        idpSamlConfiguration.setAddExtensionsElementWithKeyInfo(false);
        idpSamlConfiguration.setArtifactBindingResponse(false);
    }

    /**
     * Returns the redirect binding Single Logout Service URL
     * @return URL redirection destination for SLO or ""
     */
    public String getRedirectSloUrl() {
        if (idpSamlConfiguration == null) {
            return "";
        }
        // Exactly one of the redirect and POST getters returns the URL, depending on the binding
        // flag. The others return "", and the result is never null.
        if (idpSamlConfiguration.isPostBindingLogout()) {
            return "";
        }
        String sloUrl = idpSamlConfiguration.getSingleLogoutServiceUrl();
        return Objects.requireNonNullElse(sloUrl, "");
    }

    /**
     * Returns the POST binding Single Logout Service URL
     * @return URL redirection destination for SLO or ""
     */
    public String getPostSloUrl() {
        if (idpSamlConfiguration == null) {
            return "";
        }
        if (!idpSamlConfiguration.isPostBindingLogout()) {
            return "";
        }
        String sloUrl = idpSamlConfiguration.getSingleLogoutServiceUrl();
        return Objects.requireNonNullElse(sloUrl, "");
    }

    /**
     * Returns the redirect binding Single Sign On Service URL
     * @return The URL for the binding or ""
     */
    public String getRedirectSsoUrl() {
        if (idpSamlConfiguration == null) {
            return "";
        }
        if (idpSamlConfiguration.isPostBindingAuthnRequest()) {
            return "";
        }
        String ssoUrl = idpSamlConfiguration.getSingleSignOnServiceUrl();
        return Objects.requireNonNullElse(ssoUrl, "");
    }

    /**
     * Returns the POST binding Single Sign On Service URL. Note this is a pure URL string to which SSO Authentication
     * requests are posted.
     * @return The URL for the binding or ""
     */
    public String getPostSsoUrl() {
        if (idpSamlConfiguration == null) {
            return "";
        }
        if (!idpSamlConfiguration.isPostBindingAuthnRequest()) {
            return "";
        }
        String ssoUrl = idpSamlConfiguration.getSingleSignOnServiceUrl();
        return Objects.requireNonNullElse(ssoUrl, "");
    }

    /**
     * Uses the IdpEntityId and falls back to the EntityId when it is not set.
     *
     * @return The unique IdP identifier as stated in the metadata XML
     */
    public String getEntityId() {
        // Null only when neither ID is set.
        String id = idpSamlConfiguration.getIdpEntityId();
        if (id == null) {
            id = idpSamlConfiguration.getEntityId();
        }
        return id;
    }

    /**
     * Sets both the EntityId and the IdpEntityId attributes
     * @param entityId The entity ID to set
     */
    public void setEntityId(String entityId) {
        idpSamlConfiguration.setEntityId(entityId);
        idpSamlConfiguration.setIdpEntityId(entityId);
    }

    /**
     * Check if we are using the Encryption Public Key as an separate certificate in metadata
     * @return True if we are using a separate certificate for encryption, false otherwise
     */
    public boolean getUsingSeparateCerts() {
        // Also true when the fallback certificate was copied into the encryption key. This only
        // checks that a key is set.
        return idpSamlConfiguration.getEncryptionPublicKey() != null;
    }

    /**
     * Get the list of X.509 certificate(s) that are used to verify signatures
     * of SAML responses
     *
     * @return the signatureVerificationCerts List of X.509 certificates
     */
    public List<Certificate> getSigningCertificates() {
        // Returns the live list, so changes made by the caller affect validation and the next
        // rebuild of the key locator.
        return signatureVerificationCerts;
    }

    /**
     * Resolve how the NameID format should be sent by the SP
     * @return the resolved value from IdP metadata
     */
    public String resolveNameIdFormat() {
        // TODO: Investigate if this is necessary
        return getRedirectSsoUrl() != null && getRedirectSsoUrl().contains("/adfs/ls/")
                ? JBossSAMLURIConstants.NAMEID_FORMAT_TRANSIENT.get()
                : JBossSAMLURIConstants.NAMEID_FORMAT_UNSPECIFIED.get();
    }

    /**
     * Get description of IdP signing certificate(s) expiry date
     * @return The certificate description/expiry date information
     */
    public String getIdpCertificateDescription() {
        return idpCertificateDescription;
    }

    /**
     * Check if about to expire IdP signing certificate
     * @return True when certificate is expiring within 30 days, false otherwise
     */
    public boolean getIdpCertificateIsExpiring() {
        return idpCertificateIsExpiring;
    }

    public void resetSigningCertificates() {
        this.signatureVerificationCerts.clear();
        this.signingKeyLocator = null;
    }

    /**
     * Create a signing key locator using the signature verification certificates
     * @return The signing key locator for this IdP certificate
     */
    public KeyLocator getSigningKeyLocator() {
        // The locator is cached and is rebuilt only when it is missing or holds no keys. A
        // certificate added later, or one that expires after the build, does not change a
        // non-empty cached locator until resetSigningCertificates clears it.
        if (signingKeyLocator == null || !signingKeyLocator.iterator().hasNext()) {
            // We recreate this if locator is not initialised, or holds no keys
            List<Key> keys = new LinkedList<>();
            final List<Certificate> signingCertificates = getSigningCertificates();
            // One-based position, used only in the log messages.
            int index = 1;
            for (Certificate signingCertificate : signingCertificates) {
                if (signingCertificate instanceof X509Certificate x509Certificate) {
                    try {
                        // Certificates outside their validity window at build time are left out of
                        // the locator. They stay in signatureVerificationCerts, so isValid still
                        // counts them.
                        x509Certificate.checkValidity();
                        keys.add(x509Certificate.getPublicKey());
                    } catch (CertificateException e) {
                        logger.warn("Ignoring invalid certificate #{} of {}", index, signingCertificates.size());
                    }
                } else {
                    logger.warn("Ignoring certificate #{} of {} because it is not an X.509 certificate", index, signingCertificates.size());
                }
                index++;
            }
            signingKeyLocator = new HardcodedKeyLocator(keys);
        }

        return signingKeyLocator;
    }

    /**
     * Add the Certificate for validating messages returned by the IdP for the SP. Note, each certificate used to sign SAML messages sent to the
     * SP must be added.
     *
     * @param newCertificate A Certificate object to use for extracting the certificate to validate messages
     */
    public void addSigningCertificate(@Nonnull X509Certificate newCertificate) {
        // Does not reset a non-empty cached key locator, so call resetSigningCertificates first
        // when the locator must pick this certificate up.
        signatureVerificationCerts.add(newCertificate);
    }

    /**
     * Get the XML string representation of the IdP metadata
     * @return XML string of the IdP metadata in XML format
     */
    public String toXml() {
        return metadataXmlString;
    }

    public Map<String, String> getMetadataSettings() {
        return idpSamlConfiguration.getConfig();
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        if (otherObject == null) {
            return false;
        }
        if (otherObject instanceof IdentityProviderMetadataForKeycloak other) {
            // Certificates are compared only by count, not by content. Settings are compared after
            // trimming surrounding whitespace.
            return  Objects.equals(this.getEntityId(),                  other.getEntityId())                        &&
                    Objects.equals(this.idpCertificateDescription,      other.idpCertificateDescription)            &&
                    this.idpCertificateIsExpiring ==                    other.idpCertificateIsExpiring              &&
                    this.ssoServiceProviderId ==                        other.ssoServiceProviderId                  &&
                    this.getUsingSeparateCerts() ==                     other.getUsingSeparateCerts()               &&
                    this.signatureVerificationCerts.size() ==           other.signatureVerificationCerts.size()     &&
                    metaDataSettingsEquals(this.getMetadataSettings(), other.getMetadataSettings() );
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(@Nonnull IdentityProviderMetadataForKeycloak other) {
        // Non-equal objects are ordered by entity ID.
        if (equals(other)) {
            return 0;
        } else {
            return this.getEntityId().compareTo(other.getEntityId());
        }
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields in equals, so equal objects always have the same hash.
        return Objects.hash(getEntityId(), idpCertificateDescription, ssoServiceProviderId);
    }

    /**
     * Writes only at debug level and changes nothing.
     */
    public void showDiff(IdentityProviderMetadataForKeycloak other) {
        if (!Objects.equals(this.getEntityId(), other.getEntityId())) {
            logger.debug("diff: entityId: {} != {}", this.getEntityId(), other.getEntityId());
        }
        if (!Objects.equals(this.idpCertificateDescription, other.idpCertificateDescription)) {
            logger.debug("diff: idpCertificateDescription: {} != {}", this.idpCertificateDescription, other.idpCertificateDescription);
        }
        if (this.idpCertificateIsExpiring != other.idpCertificateIsExpiring) {
            logger.debug("diff: idpCertificateIsExpiring: {} != {}", this.idpCertificateIsExpiring, other.idpCertificateIsExpiring);
        }
        if (this.ssoServiceProviderId != other.ssoServiceProviderId) {
            logger.debug("diff: ssoServiceProviderId: {} != {}", this.ssoServiceProviderId, other.ssoServiceProviderId);
        }
        if (this.getUsingSeparateCerts() != other.getUsingSeparateCerts()) {
            logger.debug("diff: usingSeparateCerts: {} != {}", this.getUsingSeparateCerts(), other.getUsingSeparateCerts());
        }
        if (this.signatureVerificationCerts.size() != other.signatureVerificationCerts.size()) {
            logger.debug("diff: signatureVerificationCerts size: {} != {}", this.signatureVerificationCerts.size(), other.signatureVerificationCerts.size());
        }
        if (!metaDataSettingsEquals(this.getMetadataSettings(), other.getMetadataSettings())) {
            showMetaDataSettingsDiffs(this.getMetadataSettings(), other.getMetadataSettings());
            logger.debug("diff: metaDataSettings: {} != {}", this.getMetadataSettings(), other.getMetadataSettings());
        }

    }

    private void showMetaDataSettingsDiffs(Map<String, String> metadataSettings, Map<String, String> otherMetadataSettings) {
        // Values are stripped before comparing, as in metaDataSettingsEquals, so whitespace-only
        // differences are not logged.
        for (Map.Entry<String, String> entry : metadataSettings.entrySet()) {
            String key = entry.getKey();
            String thisValue = entry.getValue();
            String otherValue = otherMetadataSettings.get(key);
            if (thisValue != null) {
                thisValue = thisValue.strip();
            }
            if (otherValue != null) {
                otherValue = otherValue.strip();
            }
            if (!Objects.equals(thisValue, otherValue)) {
                logger.debug("  Key '{}': this='{}', other='{}'", key, thisValue, otherValue);
            }
        }
        // Also check keys present in otherMap but not in this/thisMap
        for (String key : otherMetadataSettings.keySet()) {
            if (!this.getMetadataSettings().containsKey(key)) {
                logger.debug("  Key '{}' only in other map, value='{}'", key, otherMetadataSettings.get(key));
            }
        }
    }

    private boolean metaDataSettingsEquals(Map<String, String> metadataSettings, Map<String, String> otherMetadataSettings) {
        if (metadataSettings == null && otherMetadataSettings == null) {
            return true;
        } else if (metadataSettings == null || otherMetadataSettings == null || metadataSettings.size() != otherMetadataSettings.size()) {
            return false;
        }
        for (Map.Entry<String, String> entry : metadataSettings.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String otherValue = otherMetadataSettings.get(key);
            // The key must exist in the other map. A null value matches only null, and non-null
            // values must match after strip, so " abc " equals "abc". With equal sizes, the keys of
            // the first map cover those of the other.
            if (!(otherMetadataSettings.containsKey(key) &&
                    (value != null || otherValue == null) && (value == null || otherValue != null && value.strip().equals(otherValue.strip())))) {
                logger.debug("Metadata setting mismatch for key '{}': this='{}', other='{}'", key, value, otherValue);
                return false;
            }
        }
        return true;
    }
}

/*
 * Parses SAML 2.0 identity provider metadata XML into what a service provider needs: the entity
 * ID, SSO and SLO endpoint URLs per binding, and signing certificates with matching OpenSAML
 * credentials. Data moves load → loadFromStream → parseMetadataDocument → loadFromEntityDescriptor
 * → loadCertificate, and each step reports failures through ExceptionUtil.handleError and returns
 * instead of throwing. The certificate list and the credential list are filled in step, one
 * credential per certificate, by loadCertificate and addSigningCertificate, and are cleared
 * together by resetSigningCertificates. Both lists and the parsed EntityDescriptor are transient,
 * so a deserialized instance keeps its URLs and entity ID but has no certificates or descriptor
 * until it is loaded again.
 */
package com.veltalix.automator.deviceapproval.saml;

import com.google.inject.Inject;
import com.veltalix.automator.datatype.IDPType;
import com.veltalix.automator.util.exception.ExceptionUtil;
import com.veltalix.automator.util.saml.Saml2Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Data;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>Java representation of the Identity Provider Configuration.</p>
 */
@Deprecated
public class IdentityProviderMetadata implements Serializable, Comparable<IdentityProviderMetadata> {

    /**
     * <p>Selects which parser branch {@link #loadFromStream(InputStream, IDPType)} takes.</p>
     */
    public static boolean USE_SAML_XML_PARSER = false;

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger(IdentityProviderMetadata.class);

    /**
     * Assigned only as the last step of loadFromEntityDescriptor, so it stays null until a load
     * gets that far; being transient, it is null again after deserialization, and toXml then
     * returns its placeholder text.
     */
    private transient EntityDescriptor entityDescriptor;

    private String entityId;
    /**
     * Used here only in debug logs for parse failures and in equals and showDiff; loading never
     * reads it.
     */
    private long ssoServiceProviderId = 0;
    /**
     * Each URL stays null until a service with that binding is seen; when several services share a
     * binding, the last one in document order wins.
     */
    private String redirectSsoUrl;
    private String redirectSloUrl;
    private String postSsoUrl;
    private String postSloUrl;

    /**
     * Set to true only when a certificate with UNSPECIFIED use is loaded, and nothing in this
     * class sets it back to false.
     */
    private boolean usingSeparateCerts;
    /**
     * Holds Date.toString of the latest NotAfter among the signing certificates; it stays null
     * while no signing certificate has been loaded.
     */
    private String idpCertificateDescription = null;
    private boolean idpCertificateIsExpiring = false;
    /**
     * The two lists are index-parallel: the credential at position i is built from the public key
     * of the certificate at position i.
     */
    private transient ArrayList<X509Certificate> signatureVerificationCert = new ArrayList<>();
    private transient ArrayList<Credential> signatureVerificationCredential = new ArrayList<>();

    @Inject
    public IdentityProviderMetadata() {
        // Every construction calls Saml2Util.initializeOpenSAML, so it runs before
        // parseMetadataDocument asks XMLObjectProviderRegistrySupport for an unmarshaller factory.
        Saml2Util.initializeOpenSAML();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The transient lists start empty, as after the constructor.
        in.defaultReadObject();
        // Without these assignments both fields would be null after defaultReadObject, and
        // isValid, loadCertificate and addSigningCertificate would throw NullPointerException.
        signatureVerificationCert = new ArrayList<>();
        signatureVerificationCredential = new ArrayList<>();
    }

    /**
     * Returns this so the call can be chained.
     */
    public IdentityProviderMetadata setSsoServiceProviderId(long spId) {
        this.ssoServiceProviderId = spId;
        return this;
    }

    public long getSsoServiceProviderId() {
        return ssoServiceProviderId;
    }

    /**
     * check that Identity Provider configuration is valid (or, at least,
     * if it may be valid - lightly just that certain fields are non-empty)
     */
    public boolean isValid() {
        if (logger.isDebugEnabled()) {
            logger.debug("IdP redirectSsoUrl: {}", redirectSsoUrl);
            logger.debug("IdP     postSsoUrl: {}", postSsoUrl);
            logger.debug("IdP signCredential: {}", signatureVerificationCredential);
            logger.debug("IdP       entityId: {}", entityId);
        }

        // At least one SSO URL must be non-empty; for example an empty redirectSsoUrl with a set
        // postSsoUrl, one credential and entityId "x" passes every check and yields true.
        if ((redirectSsoUrl == null || redirectSsoUrl.isEmpty()) &&
            (postSsoUrl == null || postSsoUrl.isEmpty())) {
            return false;
        }

        // A credential exists only after a SIGNING or UNSPECIFIED certificate inside its validity
        // window was loaded, or after addSigningCertificate.
        if (signatureVerificationCredential.isEmpty()) {
            return false;
        }

        // A null entityId must be rejected here because the next line would otherwise throw on
        // isEmpty.
        if (entityId == null) {
            return false;
        }

        return !entityId.isEmpty();
    }

    /**
     * load the IDP md file into this object
     *
     * @param fileName path to the file
     */
    public void load(String fileName, IDPType idpType) {
        // The name is resolved against the system class loader's classpath, not the file system; a
        // missing resource is logged at info and leaves this object unchanged, and any exception,
        // including one from closing the stream, goes to handleError, so callers see no failure.
        try (InputStream is = ClassLoader.getSystemResourceAsStream(fileName)) {
            if (is != null) {
                loadFromStream(is, idpType);
            } else {
                logger.info("Unable to read IdP metadata file at {}", fileName);
            }
        } catch (Exception ex) {
            ExceptionUtil.handleError("Error loading IdP Metadata file from: " + fileName, ex);
        }
    }

    /**
     * load the IDP md file into this object
     *
     * @param stream The InputStream to load.
     * @param idpType IDP Type Enumeration.
     */
    public boolean loadFromStream(InputStream stream, IDPType idpType) {
        Document doc;

        if (USE_SAML_XML_PARSER) {
            try {
                DocumentBuilder parser = Saml2Util.createJavaXmlParser();
                // A null builder ends the load with false before the stream is read.
                if (parser == null) {
                    logger.error("Unable to create SAML XML parser");
                    return false;
                }
                // Parse errors are handled and turned into false, so the caller sees only the
                // boolean result.
                doc = parser.parse(stream);
            } catch (Exception ex) {
                ExceptionUtil.handleError("Error parsing IDP SAML metadata", ex);
                logger.debug("Error parsing IDP SAML metadata for service provider = {}", ssoServiceProviderId, ex);
                return false;
            }
        } else {
            try {
                DocumentBuilder docBuilder = Saml2Util.createJavaXmlParser();
                if (docBuilder == null) {
                    logger.error("Unable to create Java XML parser");
                    return false;
                }
                doc = docBuilder.parse(stream);
            } catch (Exception ex) {
                ExceptionUtil.handleError("Error parsing IDP SAML metadata", ex);
                logger.debug("Error parsing IDP SAML metadata for service provider {} using Java XML parser", ssoServiceProviderId, ex);
                return false;
            }
        }

        // merge adjacent text nodes in preparation for parsing.
        if (doc != null) {
            doc.getDocumentElement().normalize();
            // A null file name makes the debug log in parseMetadataDocument say "configuration".
            parseMetadataDocument(doc, null, idpType);
        }

        // True means only that the XML parsed: parseMetadataDocument handles its own errors, so
        // the metadata may still have failed to load.
        return doc != null;
    }

    /**
     * Finds the EntityDescriptor element, unmarshals it with OpenSAML and hands it to
     * loadFromEntityDescriptor; errors are passed to handleError and the method returns without a
     * result.
     */
    public void parseMetadataDocument(Document doc, String filename, IDPType idpType) {
        logger.debug("Parsing IDP Metadata document from {}", filename == null ? "configuration" : filename);

        try {

            Element root = doc.getDocumentElement();
            UnmarshallerFactory factory = XMLObjectProviderRegistrySupport.getUnmarshallerFactory();

            // default case: the document is pointed at the EntityDescriptor element (this is usually the case).
            Element entityDescriptorElement = root;

            // The tag-name test covers documents parsed without namespace awareness, where
            // getLocalName returns null; for example a root named EntitiesDescriptor fails both
            // tests and the descendant search below runs.
            if (!"EntityDescriptor".equals(root.getLocalName()) && !"md:EntityDescriptor".equals(root.getTagName())) {
                // it's not the case that the document starts at the EntityDescriptor element
                // this can be valid, when there's an Entities list.
                NodeList descriptors = root.getElementsByTagNameNS("*", "EntityDescriptor");
                if (descriptors.getLength() == 0) {
                    ExceptionUtil.handleError("Error reading SAML Metadata file.  Malformed XML file: expecting at least one <EntityDescriptor> element", null);
                    return;
                }
                // Only the first EntityDescriptor in document order is used; any later ones are
                // ignored.
                entityDescriptorElement = (Element) descriptors.item(0);
            }

            Unmarshaller um = factory.getUnmarshaller(entityDescriptorElement);
            // The factory returns null when no unmarshaller is registered for the element's name.
            if (um == null) {
                ExceptionUtil.handleError("IdentityProviderMetadata: unable to get unmarshaller for " + entityDescriptorElement.getLocalName(), null);
                return;
            }

            EntityDescriptor edesc = (EntityDescriptor) um.unmarshall(entityDescriptorElement);
            loadFromEntityDescriptor(edesc, idpType);

        } catch (UnmarshallingException ex) {
            // Only UnmarshallingException and NullPointerException become handleError calls here;
            // any other exception leaves this method.
            ExceptionUtil.handleError("error unmarshalling while reading IdP SAML metadata file", ex);
        } catch (NullPointerException npex) {
            ExceptionUtil.handleError("error while reading IdP SAML metadata file", npex);
        }
    }

    /**
     * load the IDP configuration by extracting needed information from the IDP EntityDescriptor.
     *
     * @param edesc      EntityDescriptor parsed from an XML file
     * @param idpType Configured IDP Type.
     */
    public void loadFromEntityDescriptor(EntityDescriptor edesc, IDPType idpType) {

        // The entity ID is stored before the IdP role check, so a descriptor without an IdP role
        // still replaces entityId while every other field keeps its earlier value.
        this.entityId = edesc.getEntityID();
        IDPSSODescriptor idpDesc = edesc.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
        if (idpDesc == null) {
            ExceptionUtil.handleError("Error reading IDP SAML metadata file: at least one IDPSSODescriptor is required", null);
            return;
        }

        // load SingleSignOnService
        for (SingleSignOnService svc : idpDesc.getSingleSignOnServices()) {
            // Services without a binding are skipped, and bindings other than HTTP-Redirect and
            // HTTP-POST are ignored.
            String binding = svc.getBinding();
            if (binding == null) {
                continue;
            }
            else if (binding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) { 
                    redirectSsoUrl = svc.getLocation();
            } 

            else if (binding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
                    postSsoUrl = svc.getLocation();
            }
        }

        // load SingleLogoutService
        for (SingleLogoutService svc : idpDesc.getSingleLogoutServices()) {
            String binding = svc.getBinding();
            if (binding == null) {
                continue;
            }
            else  if (binding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
                // For this IDP type the redirect logout location from the metadata is replaced by
                // a fixed sign-out URL; the POST logout location is still taken from the metadata.
                if (idpType == IDPType.azure) {
                // Azure: sign out through Microsoft's common WS-Federation endpoint
                // instead of the advertised location.
                redirectSloUrl = "https://login.microsoftonline.com/common/wsfederation?wa=wsignout1.0";
                }
                else {
                    redirectSloUrl = svc.getLocation();
                }
            } 
            else if (binding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
                postSloUrl = svc.getLocation();
            }
        }

        // We expect to find a <md:KeyDescriptor>.
        // The service provider requires a certificate used for signing or encryption (or both!).
        for (KeyDescriptor kd : idpDesc.getKeyDescriptors()) {

            KeyInfo info = kd.getKeyInfo();
            // A KeyDescriptor without X509Data is reported and skipped, and the loop goes on with
            // the next descriptor.
            if (info == null || info.getX509Datas().isEmpty()) {
                logger.debug("KeyInfo is {}", info == null ? "null" : "empty");
                ExceptionUtil.handleError("WARNING: Expecting at least one X509Data element in KeyDescriptor for " + kd.getUse(), null);
                continue;
            }
            // The try covers all of this descriptor's X509Data, so a CertificateException on one
            // certificate drops the certificates after it in the same descriptor, while later
            // descriptors are still read.
            try {
                for (X509Data X509data : info.getX509Datas()) {
                    if (X509data.getX509Certificates().isEmpty()) {
                        ExceptionUtil.handleError("WARNING: Expected an X509Certificate inside the X509Data for KeyDescriptor " + kd.getUse(), null);
                    }

                    for (org.opensaml.xmlsec.signature.X509Certificate X509cert : X509data.getX509Certificates()) {
                        // The MIME decoder ignores line breaks and other characters outside the
                        // base64 alphabet, which pretty-printed metadata often contains.
                        byte[] certData = Base64.getMimeDecoder().decode(X509cert.getValue());
                        loadCertificate(entityId, new ByteArrayInputStream(certData), kd.getUse());
                    }
                }
            } catch (CertificateException ex) {
                ExceptionUtil.handleError("Error loading X509 certificate", ex);
            }
        }

        // Nothing here clears the lists first, so a second load appends to certificates from
        // earlier loads or from addSigningCertificate, and all of them count in the expiry check
        // below.
        if (!signatureVerificationCert.isEmpty()) {
            // only reading the latest NotAfter timestamp here; the certificate counts as
            // expiring when that date falls within the next 30 days.
            Optional<Date> expires = getSignCertificate().stream().map(X509Certificate::getNotAfter).max(Date::compareTo);
            idpCertificateDescription = expires.map(Date::toString).orElse("");

            idpCertificateIsExpiring = expires.map(date -> date.before(Date.from(Instant.now().plus(Period.ofDays(30))))).orElse(false);
        }

        // Stored last, so an early return above leaves the previous descriptor in place.
        this.entityDescriptor = edesc;
    }

    /**
     * attempt to load the SAML certificate given as a stream, as a certificate that's used for SAML signing/encryption.
     * @param myEntityId entity id of this object
     * @param certData InputStream to read certificate bytes from
     * @param certType the type of certificate it's suspected to be
     * @throws CertificateException in case of errors reading the given certificate.
     */
    private void loadCertificate(String myEntityId, InputStream certData, UsageType certType) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Malformed certificate bytes make generateCertificate throw CertificateException, which
        // goes to the catch in loadFromEntityDescriptor.
        X509Certificate certificate = (X509Certificate) cf.generateCertificate(certData);
        if (certificate == null) {
            return;
        }

        // log with an informative message when certificates simply aren't loaded.
        final Date now = new Date();
        // Certificates outside their validity window are logged and kept out of both lists; for
        // example one whose NotAfter was yesterday is dropped even though the metadata lists it.
        if (certificate.getNotAfter().before(now)) {
            logger.info("found {} cert, but was expired: {}", certType.toString(), certificate.getNotAfter());
            return;
        } else if (now.before(certificate.getNotBefore())) {
            logger.info("found {} cert, but wasn't yet active: {}", certType.toString(), certificate.getNotBefore());
            return;
        }

        BasicCredential credential = new BasicCredential(certificate.getPublicKey());
        // The credential carries this IdP's entity ID and the certificate's public key, which are
        // needed to check signatures made by this IdP.
        credential.setEntityId(myEntityId);
        credential.setPublicKey(certificate.getPublicKey());
        // ENCRYPTION certificates are parsed and date-checked but stored nowhere; SIGNING and
        // UNSPECIFIED certificates go into both lists at the same index; a null use throws
        // NullPointerException at this switch.
        switch (certType) {
            case ENCRYPTION:
                break;
            case SIGNING: 
                signatureVerificationCert.add(certificate);
                signatureVerificationCredential.add(credential);
                logger.debug("Loaded signing validation cert");
                break;
            case UNSPECIFIED:
                signatureVerificationCert.add(certificate);
                signatureVerificationCredential.add(credential);
                usingSeparateCerts = true;
                logger.debug("Loaded cert to both validate signatures and encrypt");
                break;
            default:
                // IllegalStateException is not a CertificateException, so the catch in
                // loadFromEntityDescriptor does not catch it.
                throw new IllegalStateException("invalid cert type");
        }
    }

    public String getRedirectSloUrl() {
        // Unlike the other URL getters, this one returns an empty string instead of null when no
        // redirect logout URL was loaded.
        return redirectSloUrl != null ? redirectSloUrl : "";
    }

    public String getPostSloUrl() {
        return postSloUrl;
    }

    public String getRedirectSsoUrl() {
        return redirectSsoUrl;
    }

    public String getPostSsoUrl() {
        return postSsoUrl;
    }

    public String getEntityId() {
        return entityId;
    }

    public boolean getUsingSeparateCerts() {
        return usingSeparateCerts;
    }

    /**
     * Returns the field itself rather than a copy, so changes a caller makes are seen by isValid
     * and getOneSigningCredential and can break the index pairing with the certificate list.
     */
    public ArrayList<Credential> getSignCredential() {
        return signatureVerificationCredential;
    }
    public ArrayList<X509Certificate> getSignCertificate() {
        return signatureVerificationCert;
    }

    /**
     * Return the name ID format to be used for this Identity Provider.
     *
     * @return the name of the SAML Name ID format to be used with this IdP
     */
    public String resolveNameIdFormat() {
        // ADFS is detected from its SSO URL and gets transient IDs; all others get unspecified.
        if (redirectSsoUrl != null && redirectSsoUrl.contains("/adfs/ls/")) {
            return "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
        }

        return "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    }

    public String getIdpCertificateDescription() {
        return idpCertificateDescription;
    }

    public boolean getIdpCertificateIsExpiring() {
        return idpCertificateIsExpiring;
    }

    /**
     * Returns null when no credential is loaded, for example before any load or after
     * resetSigningCertificates.
     */
    public Credential getOneSigningCredential() {
        List<Credential> credentials = getSignCredential();
        if (credentials == null || credentials.isEmpty()) {
            return null;
        }

        // the first loaded signing credential is used.
        return credentials.get(0);
    }

    /**
     * clear all signing certificates and their credentials.
     */
    public void resetSigningCertificates() {
        // Only the two lists are cleared; idpCertificateDescription, idpCertificateIsExpiring and
        // usingSeparateCerts keep their values.
        signatureVerificationCert.clear();
        signatureVerificationCredential.clear();
    }

    /**
     * Adds a certificate, and a credential built from its public key, to the lists
     * used for verifying signatures from this identity provider.
     */
    public void addSigningCertificate(@Nonnull X509Certificate newCertificate) {
        // The annotation is not enforced at run time, so this explicit check is what rejects null.
        if (newCertificate == null) {
            throw new IllegalArgumentException("Attempted to add a null certificate.");
        }

        final BasicCredential credential = new BasicCredential(newCertificate.getPublicKey());
        // The current entityId is used, so a certificate added before any load gets a credential
        // with a null entity ID.
        credential.setEntityId(entityId);
        credential.setPublicKey(newCertificate.getPublicKey());

        // Unlike loadCertificate, there is no validity-date check here, and the expiry fields are
        // not recomputed.
        signatureVerificationCert.add(newCertificate);
        signatureVerificationCredential.add(credential);
        logger.debug("Added an IdP signing certificate and credential");
    }

    /**
     * get the XML representation of metadata
     */
    public String toXml() {
        // The same placeholder text is returned when no descriptor is loaded and when conversion
        // fails, so callers cannot tell the two cases apart.
        if (getEntityDescriptor() == null) {
            return "no XML available for IdP Metadata";
        }

        try {
            return Saml2Util.getMessageXML(entityDescriptor);
        } catch (Exception ex) {
            logger.error("Error while converting SAML object to XML: {}", ex.getMessage(), ex);
            return "no XML available for IdP Metadata";
        }
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    /**
     * Takes an IdentityProviderMetadata instead of Object, so it is an overload that collections
     * calling Object.equals never use; the certificate lists are compared by size only, and a null
     * field on either side, such as postSloUrl when no POST logout service was loaded, throws
     * NullPointerException.
     */
    public boolean equals(IdentityProviderMetadata other) {
        return entityId.equals(other.entityId)
                && entityDescriptor.getEntityID().equals(other.entityDescriptor.getEntityID())
                && entityDescriptor.getID().equals(other.entityDescriptor.getID())
                && idpCertificateDescription.equals(other.idpCertificateDescription)
                && idpCertificateIsExpiring == other.idpCertificateIsExpiring
                && postSloUrl.equals(other.postSloUrl)
                && postSsoUrl.equals(other.postSsoUrl)
                && redirectSloUrl.equals(other.redirectSloUrl)
                && redirectSsoUrl.equals(other.redirectSsoUrl)
                && signatureVerificationCert.size() == other.signatureVerificationCert.size()
                && signatureVerificationCredential.size() == other.signatureVerificationCredential.size()
                && ssoServiceProviderId == other.ssoServiceProviderId
                && usingSeparateCerts == other.usingSeparateCerts;
    }

    @Override
    public int compareTo(@Nonnull IdentityProviderMetadata other) {
        // a compareTo() == 0 result should be consistent with equals().
        if (this.equals(other)) {
            return 0;
        }

        // When equals is false but the entity IDs match, this comparison still returns 0; for
        // example two loads of the same IdP with different logout URLs compare as 0.
        return entityId.compareTo(other.entityId);
    }

        /**
         * Logs at debug each field for which equals would fail, checking the same fields in the
         * same order, which shows why two instances differ; null fields throw here just as in
         * equals.
         */
        public void showDiff(IdentityProviderMetadata other) {
        if (!entityId.equals(other.entityId)           ) logger.debug("entityId: {} != {}", entityId, other.entityId);
        if (!entityDescriptor.getEntityID().equals(other.entityDescriptor.getEntityID())      
            ) logger.debug("entityDescriptor.getEntityID(): {} != {}", entityDescriptor.getEntityID(), other.entityDescriptor.getEntityID());
        if (!entityDescriptor.getID().equals(other.entityDescriptor.getID())                  
            ) logger.debug("entityDescriptor.getID(): {} != {}", entityDescriptor.getID(), other.entityDescriptor.getID());
        if (!idpCertificateDescription.equals(other.idpCertificateDescription)           ) logger.debug("idpCertificateDescription: {} != {}", idpCertificateDescription, other.idpCertificateDescription);
        if (idpCertificateIsExpiring != other.idpCertificateIsExpiring                     ) logger.debug("idpCertificateIsExpiring: {} != {}", idpCertificateIsExpiring, other.idpCertificateIsExpiring);          
        if (!postSloUrl.equals(other.postSloUrl)                                         ) logger.debug("postSloUrl: {} != {}", postSloUrl, other.postSloUrl);
        if (!postSsoUrl.equals(other.postSsoUrl)                                         ) logger.debug("postSsoUrl: {} != {}", postSsoUrl, other.postSsoUrl);
        if (!redirectSloUrl.equals(other.redirectSloUrl)                                       ) logger.debug("redirectSloUrl: {} != {}", redirectSloUrl, other.redirectSloUrl);
        if (!redirectSsoUrl.equals(other.redirectSsoUrl)                                       ) logger.debug("redirectSsoUrl: {} != {}", redirectSsoUrl, other.redirectSsoUrl);
        if (signatureVerificationCert.size() != other.signatureVerificationCert.size()         ) logger.debug("signatureVerificationCert.size(): {} != {}", signatureVerificationCert.size(), other.signatureVerificationCert.size());
        if (signatureVerificationCredential.size() != other.signatureVerificationCredential.size() ) logger.debug("signatureVerificationCredential.size(): {} != {}", signatureVerificationCredential.size(), other.signatureVerificationCredential.size());
        if (ssoServiceProviderId != other.ssoServiceProviderId          ) logger.debug("ssoServiceProviderId: {} != {}", ssoServiceProviderId, other.ssoServiceProviderId);
        if (usingSeparateCerts != other.usingSeparateCerts                   ) logger.debug("usingSeparateCerts: {} != {}", usingSeparateCerts, other.usingSeparateCerts);
    }
}

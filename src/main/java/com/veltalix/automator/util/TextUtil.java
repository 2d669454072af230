package com.veltalix.automator.util;

import com.veltalix.automator.datatype.EncryptionType;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.GCMEncrypter;
import com.veltalix.automator.util.crypto.RSAEncryptionUtil;
import com.veltalix.proto.SemanticVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.SecretKey;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class TextUtil {

    private static final Logger logger = LogManager.getLogger(TextUtil.class);
    public static final ObjectInputFilter DESERIALIZE_FILTER = ObjectInputFilter.Config.createFilter("com.veltalix.**;com.google.protobuf.**;org.bouncycastle.**;org.keycloak.**;java.lang.**;java.util.**;java.io.Serializable;javax.crypto.**;java.security.KeyPair;[B;[I;[J;[Z;[C;[S;[F;[D;!*");

    private static final String source = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrst uvwxyz!@#$%^&*()_-=+[]{}\\|:;'\",." +
            "<>/?`~\n";
    private static final String target = "eQ|5A+@2o(M>aI{ Wn.S\nz0f/]X:E$Dm[8cw*Z4\"qH#Npk<U?v=ld3&,JtyC\\6Rr)Fu_hVbT9%`GisB;-Y1}Kgx~^O7'LPj!";

    public static <T extends Serializable> String serializeToTempFile(T obj, String filePrefix, String fileSuffix) throws IOException {
        return serializeToTempFile(obj, filePrefix, fileSuffix, EncryptionType.NONE, null);
    }

    public static <T extends Serializable> String serializeToTempFile(T obj, String filePrefix, String fileSuffix, EncryptionType encryptionType, Object encryptionObject) throws IOException {
        File tmpFile = File.createTempFile(filePrefix, fileSuffix);
        return serializeToFile(obj, tmpFile, encryptionType, encryptionObject);
    }

    public static <T extends Serializable> String serializeToFile(T obj, File outfile) throws IOException {
        return serializeToFile(obj, outfile, EncryptionType.NONE, null);
    }

    public static <T extends Serializable> String serializeToFile(T obj, File outfile, EncryptionType encryptionType, Object encryptionObject) throws IOException {
        String filename = outfile.getAbsolutePath();
        try (OutputStream fout = new FileOutputStream(outfile)) {
            String sOut = Hex.toHexString(doSerialize(obj));
            if (!EncryptionType.NONE.equals(encryptionType)) {
                fout.write(doEncrypt(sOut, encryptionType, encryptionObject));
            } else {
                fout.write(sOut.getBytes(StandardCharsets.UTF_8));
            }
        }
        return filename;
    }

    public static <T extends Serializable> T deserializeFromFile(String filename) throws ClassNotFoundException, IOException {
        return deserializeFromFile(filename, EncryptionType.NONE, null);
    }
    public static <T extends Serializable> T deserializeFromFile(File file) throws ClassNotFoundException, IOException {
        return deserializeFromFile(file, EncryptionType.NONE, null);
    }

    public static <T extends Serializable> T deserializeFromFile(String filename, EncryptionType decryptionType, Object decryptionObject) throws ClassNotFoundException, IOException {
        return deserializeFromFile(new File(filename), decryptionType, decryptionObject);
    }
    public static <T extends Serializable> T deserializeFromFile(File file, EncryptionType decryptionType, Object decryptionObject) throws IOException, ClassNotFoundException {
        byte[] content = Files.readAllBytes(file.toPath());
        byte[] decrypted = doDecrypt(content, decryptionType, decryptionObject);
        if (decrypted != null) {
            return doDeserialize(Hex.decode(decrypted));
        } else {
            return null;
        }
    }

    public static byte[] doDecrypt(byte[] encrypted, EncryptionType decryptionType, Object decryptionObject) {
        if (decryptionObject == null && !EncryptionType.NONE.equals(decryptionType) && !EncryptionType.INSECURE.equals(decryptionType)) {
            // We need an encryption object.  If it is null, log an error
            logEncryptionNullError(decryptionType, decryptionType.getLabel(), "decryption");
            // Encryption/decryption object is null.  Return the original content
            return encrypted;
        }
        byte[] decrypted = encrypted;
        switch (decryptionType) {
            case INSECURE:
                try {
                    decrypted = decrypt_insecure(encrypted);
                } catch (Exception ex) {
                    logEncryptionError(decryptionType, "Insecure", "decryption", null, ex);
                    decrypted = null;
                }
                break;
            case AES_GCM:
                try {
                    // This should be a GCMEncryption
                    SecretKey encryptionKey = (SecretKey) decryptionObject;
                    GCMEncrypter keyEncrypter = new GCMEncrypter(encryptionKey);
                    decrypted = keyEncrypter.decrypt(encrypted);
                } catch (Exception ex) {
                    logEncryptionError(decryptionType, "SecretKey", "decryption", decryptionObject, ex);
                    decrypted = null;
                }
                if (decrypted == null) {
                    // Fallback to insecure
                    return doDecrypt(encrypted, EncryptionType.INSECURE, null);
                }
                break;
            case RSA_PRIVATE_KEY:
                try {
                    decrypted = RSAEncryptionUtil.rsaDecrypt((PrivateKey) decryptionObject, encrypted);
                } catch (Exception ex) {
                    logEncryptionError(decryptionType, "RSA Private Key", "decryption", decryptionObject, ex);
                    decrypted = null;
                }
                break;
            case RSA_PUBLIC_KEY:
                try {
                    decrypted = RSAEncryptionUtil.rsaDecrypt((PublicKey) decryptionObject, encrypted);
                } catch (Exception ex) {
                    logEncryptionError(decryptionType, "RSA Public Key", "decryption", decryptionObject, ex);
                    decrypted = null;
                }
                break;
            case EC_PRIVATE_KEY:
                try {
                    decrypted = ECEncryptionUtilFIPS.decryptWithPrivateKey(encrypted, (PrivateKey) decryptionObject);
                    if (decrypted == null) {
                        logger.error("EC private key decryption returned null.  Cannot decrypt");
                    }
                } catch (Exception ex) {
                    logEncryptionError(decryptionType, "EC Private Key", "decryption", decryptionObject, ex);
                    decrypted = null;
                }
                break;
            default:
                break;
        }
        return decrypted;
    }

    public static byte[] doSerialize(Serializable obj) throws IOException {
        try (
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(byteOut);
                ObjectOutputStream objOut = new ObjectOutputStream(gos);
            ) {
            objOut.writeObject(obj);
            objOut.close();
            return byteOut.toByteArray();
        }
    }

    public static <T extends Serializable> T doDeserialize(byte[] objBytes) throws IOException, ClassNotFoundException {
        try (
                ByteArrayInputStream byteIn = new ByteArrayInputStream(objBytes);
                GZIPInputStream gis = new GZIPInputStream(byteIn);
                ObjectInputStream objIn = new ObjectInputStream(gis);
            ) {
            objIn.setObjectInputFilter(DESERIALIZE_FILTER);
            return (T) objIn.readObject();
        }
    }

    public static byte[] doEncrypt(String s, EncryptionType encryptionType, Object encryptionObject) {
        if (s == null) {
            return new byte[0];
        }
        if (encryptionObject == null && !EncryptionType.NONE.equals(encryptionType) && !EncryptionType.INSECURE.equals(encryptionType)) {
            logEncryptionNullError(encryptionType, encryptionType.getLabel(), "encryption");
            return s.getBytes(StandardCharsets.UTF_8);
        }
        switch (encryptionType) {
            case NONE:
                return s.getBytes(StandardCharsets.UTF_8);
            case INSECURE:
                return encrypt_insecure(s);
            case AES_GCM:
                try {
                    // This should be a GCMEncryption
                    SecretKey encryptionKey = (SecretKey) encryptionObject;
                    GCMEncrypter keyEncrypter = new GCMEncrypter(encryptionKey);
                    return keyEncrypter.encrypt(s.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ex) {
                    logEncryptionError(encryptionType, "SecretKey", "encryption", encryptionObject, ex);
                    throw new RuntimeException(ex);
                }
            case RSA_PRIVATE_KEY:
                try {
                    return RSAEncryptionUtil.rsaEncrypt((PrivateKey) encryptionObject, s.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ex) {
                    logEncryptionError(encryptionType, "RSA Private Key", "encryption", encryptionObject, ex);
                    return s.getBytes(StandardCharsets.UTF_8);
                }
            case RSA_PUBLIC_KEY:
                try {
                    return RSAEncryptionUtil.rsaEncrypt((PublicKey) encryptionObject, s.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ex) {
                    logEncryptionError(encryptionType, "RSA Public Key", "encryption", encryptionObject, ex);
                    return s.getBytes(StandardCharsets.UTF_8);
                }
            case EC_PUBLIC_KEY:
                try {
                    byte[] encrypted = ECEncryptionUtilFIPS.encryptWithPublicKey(s.getBytes(StandardCharsets.UTF_8), (PublicKey) encryptionObject);
                    if (encrypted != null) {
                        return encrypted;
                    }
                    logger.error("EC public key encryption returned null.  Cannot encrypt");
                } catch (Exception ex) {
                    logEncryptionError(encryptionType, "EC Public Key", "encryption", encryptionObject, ex);
                }
                return s.getBytes(StandardCharsets.UTF_8);
            default:
                logger.error("Unknown encryption type: {}.  Cannot encrypt.", encryptionType);
                return s.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static byte[] encrypt_insecure(String s) {
        byte[] result = new byte[s.length() + 1];
        int splitter = new Random().nextInt(90);
        result[0] = (byte) source.charAt(splitter);
        String actualTarget = target.substring(splitter) + target.substring(0, splitter);

        // Transform all of the existing characters
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int index = source.indexOf(c);
            if (index < 0) {
                logger.error("Can't encrypt character '{}'", c);
                result[i + 1] = (byte)c;
            } else {
                result[i + 1] = (byte) actualTarget.charAt(index);
            }
        }
        return result;
    }

    public static byte[] decrypt_insecure(byte[] encrypted) {
        byte[] result = new byte[encrypted.length - 1];
        int splitter = source.indexOf(encrypted[0]);
        if (splitter < 0) {
            return null;
        }
        String actualTarget = target.substring(splitter) + target.substring(0, splitter);
        for (int i=1; i<encrypted.length; i++) {
            byte c = encrypted[i];
            int index = actualTarget.indexOf(c);
            if (index < 0) {
                logger.debug("Can't decrypt character '{}' at position {}", c, i);
                result[i - 1] = c;
                return null; // If we are unable to decrypt a single byte, we fail
            } else {
                result[i - 1] = (byte) source.charAt(index);
            }
        }
        return result;
    }

    public static byte[] charToBytes(char[] chars) {
        final CharBuffer charBuffer = CharBuffer.wrap(chars);
        final ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(charBuffer);
        final byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
        return bytes;
    }

    public static char[] bytesToChar(byte[] bytes) {
        final CharBuffer charBuffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        return Arrays.copyOfRange(charBuffer.array(), charBuffer.position(), charBuffer.limit());
    }

    //SAMLObject serialization
    @Deprecated
    public static Element marshallObject(XMLObject object) {
        try {
            return XMLObjectSupport.marshall(object);
        } catch (MarshallingException ex) {
            logger.error("Error marshalling SAML object", ex);
            return null;
        }
    }

    public static String prettyPrintXML(XMLObject xmlObject) {
        try {
            Element xmlObjectElement = TextUtil.marshallObject(xmlObject);
            if (xmlObjectElement == null) {
                return null;
            }
            return SerializeSupport.prettyPrintXML(xmlObjectElement);
        } catch (Exception ex) {
            logger.debug("Error trying to pretty print {}", xmlObject);
        }
        return null;
    }

    public static String xmlToString(Document doc, Node node) {
        try {
            DOMImplementationLS serializerFactory = (DOMImplementationLS) doc.getImplementation();
            LSSerializer serializer = serializerFactory.createLSSerializer();
            return serializer.writeToString(node);
        } catch (Exception ex) {
            logger.error("Exception converting XML to String: ", ex);
            return "failed";
        }
    }

    public static void logEncryptionError(EncryptionType encryptionType, String requiredType, String encryptionDecryption, Object encryptionObject, Exception ex) {
        logger.error("{} {} requires a {}, received {}. Canceling {} due to an error during decryption: {}",encryptionType, encryptionDecryption, requiredType,  encryptionObject == null ? "null" : encryptionObject.getClass().getCanonicalName(), encryptionDecryption, ex.getMessage(), ex);
    }

    public static boolean isAscii(String s) {
        if (StringUtils.isEmpty(s)) {
            return true;
        }

        for (char c : s.toCharArray()) {
            if (c > 126 /* '~' */) {
                return false;
            }
        }
        return true;
    }

    public static int findNonAscii(String s) {
        if (StringUtils.isEmpty(s)) {
            return -1;
        }

        char[] chars = s.toCharArray();

        for (int i=0; i<chars.length; i++) {
            char c = chars[i];
            if (c > 126) {
                return i;
            }
        }
        return -1;
    }

    public static void logEncryptionNullError(EncryptionType encryptionType, String requiredType, String encryptionDecryption) {
        logger.error("{} {} requires a {}.  The encryption object is null.  Canceling encryption.", encryptionType, encryptionDecryption,  requiredType);
    }

    public static SemanticVersion.Version parseSemanticVersion(String versionString) {
        SemanticVersion.Version.Builder builder = SemanticVersion.Version.newBuilder();
        if (versionString == null) {
            return builder.build();
        }
        try {
            String[] parts = versionString.split("\\.");
            if (parts.length > 0) {
                builder.setMajor(Integer.parseInt(parts[0]));
            }
            if (parts.length > 1) {
                builder.setMinor(Integer.parseInt(parts[1]));
            }
            if (parts.length > 2) {
                builder.setPatch(Integer.parseInt(parts[2]));
            }
            if (parts.length > 3) {
                builder.setBuild(Integer.parseInt(parts[3]));
            }
        } catch (NumberFormatException ex) {
            logger.error("Error parsing version string: {}: {}", versionString, ex.getMessage(), ex);
        }
        return builder.build();
    }

    public static String toString(SemanticVersion.Version version) {
        if (version == null) {
            return "0.0.0.0";
        }
        return String.format("%d.%d.%d.%d", version.getMajor(), version.getMinor(), version.getPatch(), version.getBuild());
    }

    public static boolean versionIsAtLeast(SemanticVersion.Version questionableVersion, SemanticVersion.Version baseVersion) {
        if (questionableVersion == null) {
            // If we don't have a version we are not at least the base version
            return false;
        }
        return compareVersions(questionableVersion, baseVersion) >= 0;
    }

    public static int compareVersions(SemanticVersion.Version versionA, SemanticVersion.Version versionB) {
        if (versionA == null || versionB == null) {
            return 0;
        }
        if (versionA.getMajor() > versionB.getMajor()) {
            return 1;
        } else if (versionA.getMajor() < versionB.getMajor()) {
            return -1;
        } else if (versionA.getMinor() > versionB.getMinor()) {
            return 1;
        } else if (versionA.getMinor() < versionB.getMinor()) {
            return -1;
        } else if (versionA.getPatch()> versionB.getPatch()) {
            return 1;
        } else if (versionA.getPatch() < versionB.getPatch()) {
            return -1;
        } else if (versionA.getBuild() > versionB.getBuild()) {
            return 1;
        } else if (versionA.getBuild() < versionB.getBuild()) {
            return -1;
        } else {
            return 0;
        }
    }

    public static void checkUrl(boolean sslRequired, String url, String name) throws IllegalArgumentException {
        if (url == null) return;
        URL parsed;
        try {
            parsed = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("The url [" + name + "] is malformed", e);
        }
        String protocol = parsed.getProtocol().toLowerCase();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new IllegalArgumentException("Invalid protocol/scheme '" + protocol + "' for url [" + name + "]");
        }
        if (sslRequired && !"https".equals(protocol)) {
            throw new IllegalArgumentException("The url [" + name + "] requires secure connections (https)");
        }
    }
}

package cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's cloud: the server side of the payload codec. It speaks the scheme
 * that widget.StringCodec writes down (seed tokens, session payloads, reply signatures) with the
 * JDK alone, and holds this project's own private key (stubs/cloud/cloud-private-key.pem), whose
 * public half is the app's CLDRK meta-data.
 */
final class CloudCodec {
    private static final SecureRandom random = new SecureRandom();

    private final PrivateKey privateKey;

    CloudCodec(Path privateKeyPem) throws Exception {
        String pem = new String(Files.readAllBytes(privateKeyPem), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    /**
     * The session request: Base64 of RSA/ECB/PKCS1 with the public key.
     */
    String rsaDecrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    /**
     * XT-Sign: SHA256withRSA over the text, Base64.
     */
    String sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Session payloads: AES-128/CBC with the Base64 session key and the IV text's bytes.
     */
    static byte[] sessionDecrypt(String payload, String sessionKey, String iv) throws Exception {
        return sessionCipher(Cipher.DECRYPT_MODE, sessionKey, iv).doFinal(Base64.getMimeDecoder().decode(payload));
    }

    static String sessionEncrypt(byte[] content, String sessionKey, String iv) throws Exception {
        return Base64.getEncoder().encodeToString(sessionCipher(Cipher.ENCRYPT_MODE, sessionKey, iv).doFinal(content));
    }

    private static Cipher sessionCipher(int mode, String sessionKey, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Base64.getMimeDecoder().decode(sessionKey), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    /**
     * Seed token: Base64(iv | AES-CBC(text) | HMAC-SHA256(iv | body)), keys from the seed text.
     */
    static String encodeWithSeed(String text, String seed) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seedKey("aes", seed, 16), "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] token = Arrays.copyOf(iv, 16 + body.length + 32);
            System.arraycopy(body, 0, token, 16, body.length);
            System.arraycopy(mac(seed, token, 16 + body.length), 0, token, 16 + body.length, 32);
            return Base64.getEncoder().encodeToString(token);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text, or null when the token does not check out with this seed.
     */
    static String decodeWithSeed(String token, String seed) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(token.trim());
            int bodyLength = data.length - 48;
            if (bodyLength <= 0 || bodyLength % 16 != 0
                    || !MessageDigest.isEqual(mac(seed, data, 16 + bodyLength), Arrays.copyOfRange(data, 16 + bodyLength, data.length))) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(seedKey("aes", seed, 16), "AES"), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, bodyLength), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] seedKey(String use, String seed, int length) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("StringCodec/" + use + "|" + seed).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, length);
    }

    private static byte[] mac(String seed, byte[] data, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(seedKey("mac", seed, 32), "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(Path file) {
        try {
            return md5(Files.readAllBytes(file));
        } catch (IOException e) {
            return "";
        }
    }

    static String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}

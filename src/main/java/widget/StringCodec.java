package widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.appcore.backup.diagnosis.immo.IMMODiagLogBackups;
import com.draronex.appcore.backup.diagnosis.log.DiagLogBackups;
import com.draronex.dcloud.parameter.ReportDiagnosticLogParameter;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.MetaDataReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.archive.FileUtils;
import app.context.DraroNexContext;
import app.storage.DiagnosisDirs;
import backup.BackupService;
import diag.log.DiagLog;

/**
 * The codec of the app's config files (client.cfg, func.cfg, cmpnt.cfg, vci.cfg, adas.cfg, the
 * profile's data.enc) and of the cloud payloads, with the VCI file paths, the backup hand-off and
 * the sparse-array sizing the other callers use. As a bean it is the empty article reply.
 * <p>
 * The scheme, which the cloud stand-in uses too:
 * <ul>
 * <li>Text token (encode/decode and their other names, and the seed forms): Base64 (no wrap) of
 * {@code iv[16] | AES-128/CBC/PKCS5Padding ciphertext | HMAC-SHA256(iv | ciphertext)[32]} over the
 * UTF-8 text. From a seed text: AES key = first 16 bytes of SHA-256("StringCodec/aes|" + seed),
 * MAC key = SHA-256("StringCodec/mac|" + seed). Config files and the app's JSON services use
 * the seed {@link #APP_SEED}; a request seed (randomSeed, sent Base64 in the Draronex_Seed header)
 * serves that one reply. A token that is not Base64, too short or whose MAC does not match decodes
 * to null.</li>
 * <li>Session payload (XML services): Base64 of AES-128/CBC/PKCS5Padding with the session key
 * (Base64 of 16 random bytes) and the request IV (16 ASCII characters from randomIv, sent as
 * XT-Session-Iv, used as their bytes).</li>
 * <li>Reply signature: SHA256withRSA over the text, Base64, checked with the public key in the
 * CLDRK meta-data.</li>
 * </ul>
 */
public class StringCodec {
    /**
     * Seed of the app's own files and of the JSON services' encoded replies.
     */
    public static final String APP_SEED = "draronex.app";

    private static final String IV_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom random = new SecureRandom();

    // ---- text tokens ----

    public static String encode(String text) {
        return encodeWithSeed(text, APP_SEED);
    }

    /**
     * The text, or null when the token is damaged or was made with another seed. Empty gives "".
     */
    public static String decode(String token) {
        return decodeWithSeed(token, APP_SEED);
    }

    public static String encrypt(String text) {
        return encode(text);
    }

    public static String decrypt(String token) {
        return decode(token);
    }

    public static String encodeParameter(String text) {
        return encode(text);
    }

    public static String unwrap(String token) {
        return decode(token);
    }

    /**
     * The token's bytes, as stored in a blob.
     */
    public static byte[] toBytes(String text) {
        return encode(text).getBytes(StandardCharsets.UTF_8);
    }

    public static String encodeWithSeed(String text, String seed) {
        if (text == null) {
            return "";
        }
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey(seed), "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] token = new byte[16 + body.length + 32];
            System.arraycopy(iv, 0, token, 0, 16);
            System.arraycopy(body, 0, token, 16, body.length);
            System.arraycopy(mac(seed, token, 16 + body.length), 0, token, 16 + body.length, 32);
            return Base64.encodeToString(token, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decodeWithSeed(String token, String seed) {
        if (TextUtils.isEmpty(token)) {
            return "";
        }
        try {
            byte[] data = Base64.decode(token.trim(), Base64.DEFAULT);
            int bodyLength = data.length - 48;
            if (bodyLength <= 0 || bodyLength % 16 != 0) {
                DiagLog.errorAlways("%s token length %d is invalid.", "StringCodec", data.length);
                return null;
            }
            byte[] expected = mac(seed, data, 16 + bodyLength);
            if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, 16 + bodyLength, data.length))) {
                DiagLog.errorAlways("%s token signature mismatch.", "StringCodec");
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey(seed), "AES"), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, bodyLength), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DiagLog.errorAlways("%s token decode error: %s", "StringCodec", e.getMessage());
            return null;
        }
    }

    public static String decryptWithSeed(String token, String seed) {
        return decodeWithSeed(token, seed);
    }

    private static byte[] aesKey(String seed) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return Arrays.copyOf(digest.digest(("StringCodec/aes|" + seed).getBytes(StandardCharsets.UTF_8)), 16);
    }

    private static byte[] mac(String seed, byte[] data, int length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(digest.digest(("StringCodec/mac|" + seed).getBytes(StandardCharsets.UTF_8)), "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }

    // ---- session payloads ----

    /**
     * AES/CBC of content with the Base64 session key and the IV text; Base64 result.
     */
    public static String encrypt(byte[] content, String sessionKey, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey(sessionKey), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return Base64.encodeToString(cipher.doFinal(content), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The bytes of a session payload; throws when it does not decrypt.
     */
    public static byte[] decode(String payload, String sessionKey, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sessionKey(sessionKey), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(Base64.decode(payload, Base64.DEFAULT));
        } catch (Exception e) {
            throw new IllegalArgumentException("session payload does not decrypt", e);
        }
    }

    private static SecretKeySpec sessionKey(String sessionKey) {
        return new SecretKeySpec(Base64.decode(sessionKey, Base64.DEFAULT), "AES");
    }

    /**
     * 16 random letters and digits.
     */
    public static String randomIv() {
        char[] chars = new char[16];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = IV_CHARS.charAt(random.nextInt(IV_CHARS.length()));
        }
        return new String(chars);
    }

    public static String randomSeed() {
        return randomIv();
    }

    public static String newSeed() {
        return randomIv();
    }

    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * SHA256withRSA check of sign (Base64) over text with the CLDRK public key.
     */
    public static boolean verifySign(String text, String sign) {
        try {
            byte[] key = Base64.decode(MetaDataReader.getString("CLDRK"), Base64.NO_WRAP);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            DiagLog.errorAlways("%s verify sign error: %s", "StringCodec", e.getMessage());
            return false;
        }
    }

    // ---- VCI files ----

    /**
     * The folder of the VCI firmware files and vci.cfg, created if missing.
     */
    public static String getVciDir(Context context) {
        String dir = DiagnosisDirs.getVcisDir(context);
        if (dir.endsWith(File.separator)) {
            dir = dir.substring(0, dir.length() - 1);
        }
        FileUtils.createDir(dir);
        return dir;
    }

    public static String resolveFilePath(Context context, String fileName) {
        return getVciDir(context) + File.separator + new File(fileName).getName();
    }

    public static String resolvePath(Context context, String fileName) {
        return resolveFilePath(context, fileName);
    }

    /**
     * The file in the VCI folder, copied there from the assets when it is not there yet.
     */
    public static String extractDataFile(Context context, String fileName) {
        String path = resolveFilePath(context, fileName);
        if (!FileUtils.fileExists(path)) {
            FileUtils.copyAssetsFile(context.getAssets(), fileName, getVciDir(context), new File(fileName).getName());
        }
        return path;
    }

    /**
     * A local path as a file: URL; a text that already has a scheme is kept.
     */
    public static String toUrl(String category, String path) {
        if (TextUtils.isEmpty(path) || Uri.parse(path).getScheme() != null) {
            return path;
        }
        DiagLog.verbose("%s %s url for %s", "StringCodec", category, path);
        return Uri.fromFile(new File(path)).toString();
    }

    // ---- backup hand-off ----

    /**
     * The cloud can take reports now: the app context exists and is authorized.
     */
    public static boolean canReportOnline() {
        return DraroNexContext.instance != null && DraroNexContext.instance.isAuthorized();
    }

    public static boolean isAvailable() {
        return canReportOnline();
    }

    public static boolean isSuccess(String tag, StateResult result) {
        boolean success = result != null && result.isSuccess();
        if (success) {
            DiagLog.verbose("%s report success.", tag);
        } else {
            DiagLog.errorAlways("%s report error. (%s)", tag, result == null ? "N/A" : result.code);
        }
        return success;
    }

    /**
     * Stores the entry with the backup service and, unless wifiOnly holds off a non-Wi-Fi
     * network, starts a backup run. 0 when stored, 10001 when not.
     */
    public static int saveBackup(String tag, boolean wifiOnly, BackupsEntry entry) {
        BackupService service = DraroNexContext.instance == null ? null : DraroNexContext.instance.userDataManager;
        if (service == null || entry == null || !service.saveEntry(entry)) {
            DiagLog.errorAlways("%s save fail => %s", tag, entry == null ? "N/A" : entry.Guid);
            return 10001;
        }
        DiagLog.infoAlways("%s save success => %s", tag, entry.Guid);
        if ((!wifiOnly || isWifiConnected()) && service.isRunning() && service.busy != null
                && service.busy.compareAndSet(false, true)) {
            service.handler.sendEmptyMessage(4097);
        }
        return 0;
    }

    private static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Sends one stored backup (its gunzipped JSON) to the cloud. True when the cloud took it;
     * false when it does not parse, the upload fails or the code has no upload for its type.
     */
    public static boolean isValid(String businessType, String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        try {
            ReportDiagnosticLogParameter parameter = null;
            if ("DIAG_LOG".equals(businessType)) {
                DiagLogBackups backups = JSON.parseObject(message, DiagLogBackups.class);
                if (backups != null && backups.parameter == null) {
                    backups.analyzeReportDiagnosticLogParameterByDiagLogPath();
                }
                parameter = backups == null ? null : backups.parameter;
            } else if ("IMMO_LOG".equals(businessType)) {
                IMMODiagLogBackups backups = JSON.parseObject(message, IMMODiagLogBackups.class);
                if (backups != null && backups.parameter == null && backups.immoDiagLog != null) {
                    backups.analyzeReportDiagnosticLogParameter();
                }
                parameter = backups == null ? null : backups.parameter;
            } else {
                DiagLog.verbose("%s no upload for %s.", "BKP data", businessType);
                return false;
            }
            return parameter != null
                    && isSuccess("BKP " + businessType, CloudServices.getInstance().getLogSvc().reportDiagnosticLog(parameter));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ---- sparse array sizing ----

    /**
     * Capacity for need ints: the next 2^n - 12 bytes, in ints.
     */
    public static int idealSize(int need) {
        int bytes = need * 4;
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                bytes = (1 << i) - 12;
                break;
            }
        }
        return bytes / 4;
    }

    /**
     * Index of value among the first size sorted keys, or ~insertion point.
     */
    public static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}

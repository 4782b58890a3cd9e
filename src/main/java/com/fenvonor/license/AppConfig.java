/*
 * Keeps the program's settings as public static fields and moves them to and from a properties
 * file. loadConfig, or init for the home-folder default, sets configPath, which both load and save
 * need first. load copies each key named in SETTINGS into the field of the same name by
 * reflection, and save writes every such field back. The PKCS#12 password goes through crypt
 * instead and is written only when savePassword is set. The session fields are never written.
 */
package com.fenvonor.license;

import com.fenvonor.pdf.PdfSignatureConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The settings of MyPDFSigner, kept in a properties file: the file given to
 * loadConfig (the command line's -z), else .mypdfsigner in the user's home folder.
 */
public final class AppConfig
{
    /**
     * appName also seeds the key in crypt, so changing it leaves saved passwords unreadable by
     * load.
     */
    public static final String appName = "MyPDFSigner";
    public static final String version = "1.0";

    // settings kept in the configuration file
    public static String storeName = "";
    public static String certificateAlias = "";
    public static String cardName = "";
    public static String pkcs11Library = "";
    public static String certificateDirectory = "";
    public static String slotListIndex = "";
    public static boolean usePinCallback = false;
    public static String pkcs12Path = "";
    public static String pkcs12Password = "";
    public static boolean savePassword = false;
    public static String tsaUrl = "";
    public static String tsaAccount = "";
    public static String tsaPassword = "";
    public static String signatureLocation = "";
    public static String signatureReason = "";
    public static String signatureContact = "";
    public static String signatureRectangle = "";
    public static String signaturePage = "";
    public static String signatureImagePath = "";
    public static String signatureTemplate = "";
    public static String transactionMode = "";
    public static String previewScalePercent = "";
    public static boolean saveOnChange = false;
    public static boolean exportCertificates = false;
    public static String signerCertPath = "";
    public static String caCertPath = "";
    public static String enginePath = "";
    public static String engineModulePath = "";

    // values of this session only
    public static boolean settingsChanged = false;
    public static String pdfPassword = "";
    public static boolean cliMode = false;
    public static boolean configFound = false;
    public static String documentState = "";
    /**
     * Empty means no PIN has been given yet; PinCallbackHandler asks only while it is empty and
     * reuses it for the rest of the session.
     */
    public static String enteredPin = "";

    /**
     * Each entry must match a public static field exactly, since load and save look it up with
     * getField, and only boolean and String fields are handled. pkcs12Password is not in the list,
     * so it is written only by the separate encrypted step in save.
     */
    private static final String[] SETTINGS = { "storeName", "certificateAlias", "cardName", "pkcs11Library",
        "certificateDirectory", "slotListIndex", "usePinCallback", "pkcs12Path", "savePassword", "tsaUrl",
        "tsaAccount", "tsaPassword", "signatureLocation", "signatureReason", "signatureContact",
        "signatureRectangle", "signaturePage", "signatureImagePath", "signatureTemplate", "transactionMode",
        "previewScalePercent", "saveOnChange", "exportCertificates", "signerCertPath", "caCertPath",
        "enginePath", "engineModulePath" };

    /**
     * Empty until loadConfig runs; a load or save before that opens an empty path, fails and is
     * only logged.
     */
    private static String configPath = "";

    static public void init()
    {
        loadConfig("");
    }

    static public void loadConfig(String path)
    {
        configPath = path.isEmpty() ? System.getProperty("user.home") + File.separator + ".mypdfsigner" : path;
        load();
    }

    static public void load()
    {
        // Cleared first so a failed read reports no file even after an earlier load succeeded.
        configFound = false;
        try {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(configPath)) {
                props.load(in);
            }

            // a setting missing from the file keeps its value
            for (String name : SETTINGS) {
                String value = props.getProperty(name);
                if (value == null)
                    continue;
                Field field = AppConfig.class.getField(name);
                // parseBoolean yields true only for "true" in any letter case; any other text,
                // such as "yes", sets false.
                if (field.getType() == boolean.class)
                    field.setBoolean(null, Boolean.parseBoolean(value));
                else
                    field.set(null, value);
            }
            // A value that does not decrypt throws here and lands in the catch, leaving
            // configFound false while the fields read above keep their new values.
            if (props.getProperty("pkcs12Password") != null)
                pkcs12Password = crypt(props.getProperty("pkcs12Password"), Cipher.DECRYPT_MODE);
            configFound = true;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    static public void save()
    {
        try {
            Properties props = new Properties();
            for (String name : SETTINGS) {
                Object value = AppConfig.class.getField(name).get(null);
                props.setProperty(name, value == null ? "" : value.toString());
            }
            // the password is only kept when asked for, and then encrypted
            if (savePassword)
                props.setProperty("pkcs12Password", crypt(pkcs12Password, Cipher.ENCRYPT_MODE));

            // The file is rewritten whole, so a password saved earlier disappears once
            // savePassword is off, and keys outside SETTINGS are dropped.
            FileOutputStream out = new FileOutputStream(configPath);
            props.store(out, appName + " configuration");
            out.close();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    static public String hash(String text)
    {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 keeps the digest positive, and %032x pads it back to 32 hex digits because
            // BigInteger drops leading zeros; a digest starting with byte 0x0a prints as "0a..."
            // rather than "a...".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            DebugLog.logException(e);
            return "";
        }
    }

    /**
     * The saved profile is used by the next signature: the page and placement
     * picked in this session's visible signature dialog are dropped.
     */
    static public void applySavedProfile()
    {
        // 0 and "" are the values signPdf reads as nothing picked, so resolvePage and the
        // placement fall back to signaturePage and signatureRectangle.
        PdfSignatureConfig.pageNumber = 0;
        PdfSignatureConfig.placement = "";
    }

    static private String crypt(String text, int mode) throws Exception
    {
        // A bare "AES" takes the provider's default mode and padding. The 16-byte MD5 digest of
        // appName makes it AES-128 with one fixed key for both directions, so text encrypted by
        // save decrypts in load.
        Cipher cipher = Cipher.getInstance("AES");
        byte[] key = MessageDigest.getInstance("MD5").digest(appName.getBytes("UTF-8"));
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        if (mode == Cipher.ENCRYPT_MODE)
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8");
    }
}

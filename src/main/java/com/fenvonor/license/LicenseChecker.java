/*
 * Checks a license file at keys/license.key under an optional root directory and stores the
 * outcome in static fields that every method shares. The checkLicense entry points try the XML
 * form first and then the plain signature form. The first attempt sets a flag, so later calls
 * return the stored result without reading the file again. The XML path validates an XML digital
 * signature inside a zip archive and then reads fields from the signed Object to set type, holder
 * and expiry. Transaction licenses also post to a remote endpoint, with hashed control strings, to
 * count the signatures left and to confirm each one.
 */
package com.fenvonor.license;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipInputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class LicenseChecker
{
    /**
     * Set true by a plain signature over the server text, or by an XML license of type Server, by
     * an unexpired Evaluation or Time license, or by a Transaction license that still has
     * signatures left.
     */
    private static boolean serverLicense = false;
    private static boolean licenseValid = false;
    /**
     * Set before the file is read, so later calls reuse licenseValid. The XML path clears it again
     * for a 46-byte file or after an exception, which lets the next check run.
     */
    private static boolean checked = false;
    /**
     * Stays "Old" until an XML license assigns the type. confirmTransaction and getSignaturesLeft
     * compare it with "Transaction".
     */
    private static String licenseType = "Old";
    private static String licenseHolder = "";
    private static String transactionId = "";
    private static String expiryDate = "";
    private static String checkUrl = "http://www.license-server.example/checklicense.php";
    /**
     * Cached server count, valid only while signaturesFetched is true. confirmTransaction clears
     * that flag so the next query fetches the count again.
     */
    private static int signaturesLeft = 0;
    private static boolean signaturesFetched = false;

    static public boolean isServer()
    {
        return serverLicense;
    }

    static public boolean isChecked()
    {
        return checked;
    }

    /**
     * Uses an empty root, so the path stays relative to the working directory. The plain check
     * does real work only when the XML check has cleared checked again. In every other case it
     * returns the stored false at once.
     */
    static public boolean checkLicense()
    {
        if (!checked) {
            if (!verifyXmlLicenseAt("") && !verifyPlainLicenseAt(""))
                return false;
        } else
            return licenseValid;

        return true;
    }
    
    /**
     * Behaves like checkLicense, but the file is resolved under root. A root of "lic" becomes
     * "lic/keys/license.key".
     */
    static public boolean checkLicenseAt(String root)
    {
        if (!checked) {
            if (!verifyXmlLicenseAt(root) && !verifyPlainLicenseAt(root))
                return false;
        } else
            return licenseValid;

        return true;
    }

    /**
     * Skips the XML attempt. If any check has already run, it returns the stored result.
     */
    static public boolean verifyPlainLicense()
    {
        return verifyPlainLicenseAt("");
    }

    static public boolean verifyXmlLicense()
    {
        return verifyXmlLicenseAt("");
    }
    
    static public String getLicenseType()
    {
        return licenseType;
    }

    static public String getLicenseHolder()
    {
        return licenseHolder;
    }

    static public String getExpiryDate()
    {
        return expiryDate;
    }

    /**
     * Treats the file's bytes as a raw DSA signature and verifies it with the embedded key, first
     * against the server text and then against the user text.
     */
    static private boolean verifyPlainLicenseAt(String root)
    {
        if (checked)
            return licenseValid;

        if (!root.isEmpty() && !root.endsWith("/"))
            root += "/";

        // A missing file or an exception still leaves checked set, and the catch below does not
        // clear it, so a failed plain check is not retried.
        checked = true;
        File file = new File(root + "keys/" + "license.key");
        if (!file.exists()) {
            licenseValid = false;
            return false;
        }

        try {
            // Hex form of an X.509-encoded DSA public key. The loop turns each pair of hex digits
            // into one byte, so the text length must stay even.
            String hex = "308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038185000281810094dcfa5a6c5f1c1dccf8116b57288e3841f32d915321d1848bc4291cb87b3d31b36883edb5c8596316e5102133bc261ad9a2e0d8deaec1d8ace7c69b54fab4a1173b7eb5c6c421fb9dfac6a2aff7aad4dfe18339a8913b437d4e8cfda111b0c9e330a774d8cb5632a5489a680b3c35475cd8c41b8f3287459bbf06089c7a2c49";
            byte[] bytekey = new byte[hex.length() / 2];
            for (int i = 0; i < bytekey.length; i++)
                bytekey[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(bytekey);
            // Both the key factory and the signature ask for the SUN provider by name. A runtime
            // without it throws here, and the catch turns that into false.
            KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

            Signature signature = Signature.getInstance("SHA1withDSA", "SUN");
            FileInputStream fis = new FileInputStream(root + "keys/" + "license.key");
            byte[] sigbytes = new byte[fis.available()];
            fis.read(sigbytes);
            fis.close();
            signature.initVerify(publicKey);

            // check if the server license is valid
            String data = "the server license is valid\r\n";
            // The signed text must match byte for byte: this one ends in CR LF, and the user text
            // ends in LF only.
            byte[] databytes = data.getBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(databytes);
            BufferedInputStream bufin = new BufferedInputStream(bais);
            byte[] buffer = new byte[1024];
            int len;
            while (bufin.available() != 0) {
                len = bufin.read(buffer);
                signature.update(buffer, 0, len);
            }
            
            bufin.close();
            boolean serverLicenseValid = signature.verify(sigbytes);
            if (serverLicenseValid) {
                serverLicense = true;
                licenseValid = true;
                return serverLicenseValid;
            }

            // Calling initVerify again resets the Signature object, so the second verify sees only
            // the user text.
            signature.initVerify(publicKey);

            // check if the user licence is valid
            data = "the license is valid\n";
            databytes = data.getBytes();
            bais = new ByteArrayInputStream(databytes);
            bufin = new BufferedInputStream(bais);
            buffer = new byte[1024];

            while (bufin.available() != 0) {
                len = bufin.read(buffer);
                signature.update(buffer, 0, len);
            }

            bufin.close();
            // If neither text verifies, licenseValid is false and serverLicense keeps its earlier
            // value.
            licenseValid = signature.verify(sigbytes);
            return licenseValid;

        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        }
    }

    /**
     * Unzips the first archive entry as XML and validates the first Signature element in the
     * XML-DSig namespace. It then reads semicolon-separated fields from the Object element and
     * returns licenseValid.
     */
    static private boolean verifyXmlLicenseAt(String root)
    {
        if (checked)
            return licenseValid;

        if (!root.isEmpty() && !root.endsWith("/"))
            root += "/";

        checked = true;
        File file = new File(root + "keys/" + "license.key");
        if (!file.exists()) {
            licenseValid = false;
            return false;
        }

        // a 46-byte file holds a plain signature, so leave it to the plain check
        if (file.length() == 46) {
            // Clearing checked lets verifyPlainLicenseAt, which checkLicense calls next, run
            // instead of returning the stored false.
            checked = false;
            licenseValid = false;
            return false;
        }

        try {
            boolean valid = false;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Turning off external entities stops the parser from fetching resources named in a
            // DOCTYPE.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            ZipInputStream in = new ZipInputStream(new FileInputStream(root + "keys/" + "license.key"));
            OutputStream out = new ByteArrayOutputStream();
            // Only the first entry is read. An archive with no entries leaves the text empty,
            // parsing then throws, and the catch handles it.
            if (in.getNextEntry() != null) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            StringBuffer document = new StringBuffer(out.toString());
            out.close();
            in.close();

            InputStream isXml = new ByteArrayInputStream(document.toString().getBytes());
            Document doc = dbf.newDocumentBuilder().parse(isXml);
            isXml.close();

            String signatureNamespace = "http://www.w3.org/2000/09/xmldsig#";
            NodeList nl = doc.getElementsByTagNameNS(signatureNamespace, "Signature");
            if (nl.getLength() == 0)
                throw new Exception("Cannot find Signature element");

            String jsr105Provider = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";
            String property = "jsr105Provider";
            // The jsr105Provider system property can replace the provider class name. The class is
            // created by reflection, and a bad name ends in the catch.
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", (Provider) Class.forName(System.getProperty(property, jsr105Provider)).newInstance());

            String hex = "308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038185000281810094dcfa5a6c5f1c1dccf8116b57288e3841f32d915321d1848bc4291cb87b3d31b36883edb5c8596316e5102133bc261ad9a2e0d8deaec1d8ace7c69b54fab4a1173b7eb5c6c421fb9dfac6a2aff7aad4dfe18339a8913b437d4e8cfda111b0c9e330a774d8cb5632a5489a680b3c35475cd8c41b8f3287459bbf06089c7a2c49";
            byte[] bytekey = new byte[hex.length() / 2];
            for (int i = 0; i < bytekey.length; i++)
                bytekey[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(bytekey);
            KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

            // Validation uses the embedded key passed here, so the signature must have been made
            // with the matching private key.
            DOMValidateContext valContext = new DOMValidateContext(publicKey, nl.item(0));
            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
            valid = signature.validate(valContext);
            if (!valid)
                licenseValid = false;
            else
            {
                // check if the user license is valid
                int openTag = document.indexOf("<Object") + "<Object Id=\"license\">".length();
                String object = document.substring(openTag, document.indexOf("</Object>"));
                int colon = object.indexOf(":");
                int semicolon = object.indexOf(";");

                String license = object.substring(colon + 1, semicolon);
                // The first value must equal AppConfig.appName, or the license is rejected even
                // though its signature is good.
                if (!license.equals(AppConfig.appName)) {
                    licenseValid = false;
                    return false;
                }

                colon = object.indexOf(":", semicolon + 1);
                int typeEnd = object.indexOf(";", semicolon + 1);

                String type = object.substring(colon + 1, typeEnd);
                licenseType = type;

                String user = object.substring(object.indexOf(":", typeEnd + 1) + 1, object.indexOf(";", typeEnd + 1));
                licenseHolder = user;

                if (type.equals("Server"))
                    serverLicense = true;

                if (type.equals("Evaluation") || type.equals("Time"))
                {
                    int holderEnd = object.indexOf(";", typeEnd + 1);
                    expiryDate = object.substring(object.indexOf(":", holderEnd + 1) + 1, object.indexOf(";", holderEnd + 1));

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDate = sdf.format(new Date());
                    // Both strings are fixed-width yyyyMMdd, so text order matches date order. An
                    // expiry equal to today still counts as valid.
                    if (expiryDate.compareTo(currentDate) < 0) {
                        licenseValid = false;
                        return false;
                    }

                    serverLicense = true;
                }

                if (type.equals("Transaction")) {
                    // When AppConfig.transactionMode is "off", Transaction licenses are rejected
                    // before any network call.
                    if (AppConfig.transactionMode.equals("off")) {
                        licenseValid = false;
                        return false;
                    }
                    
                    // The id is everything after the first ";id:" up to the end of the object
                    // text.
                    transactionId = object.substring(object.indexOf(";id:") + ";id:".length());
                    // licenseType was assigned above, so getSignaturesLeft passes its Transaction
                    // check and queries the server with this id. It also caches the count in the
                    // field.
                    int signaturesLeft = getSignaturesLeft();
                    if (signaturesLeft <= 0) {
                        licenseValid = false;
                        return false;
                    }
                    
                    serverLicense = true;
                }

                licenseValid = true;
            }

        } catch (Exception e) {
            licenseValid = false;
            checked = false;
            DebugLog.logException(e);
        }

        return licenseValid;
    }

    /**
     * Other license types return licenseValid with no network call. For Transaction, it posts the
     * id, the document hash and a control hash. The reply's first line must equal the hash of the
     * same parts in another order, with the host string last.
     */
    static public boolean confirmTransaction(String hashBytes)
    {
        if (!licenseType.equals("Transaction"))
            return licenseValid;

        try {
            URL url = new URL(checkUrl);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            String control = "www.license-server.example" + transactionId + hashBytes;
            control = AppConfig.hash(control);
            String data = "license_id=" + transactionId + "&doc_hash="+  hashBytes + "&control=" + control;
            // Writing and closing the body before getInputStream is what sends the request.
            wr.write(data);
            wr.close();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = rd.readLine();
            rd.close();

            String serverControl = transactionId + hashBytes + "www.license-server.example";
            serverControl = AppConfig.hash(serverControl);
            // An empty response gives a null line, which never equals the expected hash, so it
            // returns false.
            if (!serverControl.equals(line))
                return false;

            // The server's count has changed, so the next getSignaturesLeft queries it again.
            signaturesFetched = false;
            return true;

        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        }
    }

    /**
     * Returns 0 for non-Transaction licenses and the cached count once it has been fetched.
     * Otherwise it posts the id in both the license_id and doc_hash fields, together with a hash
     * of a fixed text.
     */
    static public int getSignaturesLeft() {
        if (!licenseType.equals("Transaction"))
            return 0;

        if (signaturesFetched)
            return signaturesLeft;

        try {
            String control = "signatures left";
            control = AppConfig.hash(control);
            URL url = new URL(checkUrl);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            String data = "license_id=" + transactionId + "&doc_hash="+  transactionId + "&control=" + control;
            wr.write(data);
            wr.close();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = rd.readLine();
            rd.close();
            // An empty first line counts as 0. A null or non-numeric line throws, so it returns 0
            // without caching and the next call asks the server again.
            signaturesLeft =  new Integer(line.isEmpty() ? "0" : line);
            signaturesFetched = true;
            return signaturesLeft;

        } catch (Exception e) {
            DebugLog.logException(e);
            return 0;
        }
    }
}

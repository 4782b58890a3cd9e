package com.fenvonor.keystore;

import com.fenvonor.license.AppConfig;
import com.fenvonor.license.CertificateInfo;
import com.fenvonor.license.DebugLog;
import com.fenvonor.license.PinCallbackHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.security.auth.Subject;

import org.eclipse.swt.widgets.Shell;

import sun.security.pkcs11.SunPKCS11;

/**
 * Provides {@link KeyStore} service for digital signatures based on PKCS#11 security token.
 * Usually such tokens are represented by standalone cryptographic devices e.g. USB-based smartcards.
 */
public final class Pkcs11KeyStore {

    public static KeyStore keyStore = null;

    private static AuthProvider provider = null;

    private static PinCallbackHandler callbackHandler = null;

    private static HashMap certsBySubject = new HashMap();
    
    public static Shell parentShell = null;


    public static void loadPkcs11KeyStore() {
        try {
            char[] password = "0000".toCharArray();
            try {
                AppConfig.load();
    
                String configuration = "name = MyPDFSigner";
                configuration = configuration + "\n" + "library = " + AppConfig.pkcs11Library;
                if (AppConfig.deviceType.equals("PKCS11 SECURITY DEVICE")) {
                    if (AppConfig.pkcs11Library.contains("opensc-pkcs11")) {
                        if (!AppConfig.slotListIndex.isEmpty()) {
                            configuration += "\n" + "slotListIndex=" + AppConfig.slotListIndex;
                        }
                    }
                }
                byte[] configurationBytes = configuration.getBytes();
                ByteArrayInputStream _is = new ByteArrayInputStream(configurationBytes);
    
                Security.addProvider(provider = new SunPKCS11(_is));

                if (AppConfig.deviceType.equals("PKCS11 SECURITY DEVICE")) {
                    if (AppConfig.pkcs11Library.contains("opensc-pkcs11") || (AppConfig.usePinCallback)) {
                        callbackHandler = new PinCallbackHandler();
                        PinCallbackHandler.shell = parentShell;
                        KeyStore.ProtectionParameter pp = new KeyStore.CallbackHandlerProtection(callbackHandler);
                        KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", provider, pp);
                        keyStore = builder.getKeyStore();
                        return;
                    }
                }
    
                keyStore = KeyStore.getInstance("PKCS11", provider);
                keyStore.load(null, password);
            } catch (Exception ex) {
                DebugLog.logException(ex);
                throw ex;
            }
        } catch (Throwable localThrowable) {
            throw sneakyThrow(localThrowable);
        }
    }


    public static void removeProvider() {
        Security.removeProvider(provider.getName());
    }


    private static void indexCertificates() {

        try {
            String subjectDN = null;
            String alias = null;
            X509Certificate cert = null;
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                alias = (String) aliases.nextElement();
                cert = (X509Certificate) keyStore.getCertificate(alias);
                subjectDN = cert.getSubjectDN().toString();
                certsBySubject.put(subjectDN, cert);
            }
            
            String certificateDirectoryName = AppConfig.certificateDirectory;
            if (certificateDirectoryName.isEmpty()) return;
        
            File certificateDirectory = new File(certificateDirectoryName);
            
            File[] files = certificateDirectory.listFiles();
            
            FileInputStream fis = null;
            subjectDN = null;
            String fileName = null;
        
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
        
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    fileName = files[i].getName();
                    if (!(fileName.endsWith(".der") || (fileName.endsWith(".cer") || (fileName.endsWith(".pem"))))) continue;
                    fis = new FileInputStream(certificateDirectoryName + "/" + fileName);
                    cert = (X509Certificate) cf.generateCertificate(fis);
                    subjectDN = cert.getSubjectDN().toString();
                    if (!certsBySubject.containsKey(subjectDN)) {
                        certsBySubject.put(subjectDN, cert);
                    }
                } else if (files[i].isDirectory()) {
                    continue;
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }


    public static String[] listPrivateKeyAliases() {
        ArrayList aliases = new ArrayList();
        try {
            String alias = null;
            PrivateKey privateKey = null;
            Enumeration en = keyStore.aliases();
            while (en.hasMoreElements()) {
                alias = (String) en.nextElement();
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
                if (privateKey != null) aliases.add(alias);
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
         return (String[]) aliases.toArray(new String[aliases.size()]);
    }


    public static CertificateInfo getCertificateInfo(final String alias) {
        X509Certificate cert = null;
        CertificateInfo certInfo = new CertificateInfo();
        try {
            cert = (X509Certificate) keyStore.getCertificate(alias);
            certInfo.alias = alias;
            certInfo.issuer = cert.getIssuerDN().toString();
            certInfo.subject = cert.getSubjectDN().toString();
            certInfo.notBefore = cert.getNotBefore().toString();
            certInfo.notAfter = cert.getNotAfter().toString();
            certInfo.serialNumber = cert.getSerialNumber().toString(16).toUpperCase();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
        return certInfo;
    }


    public static Certificate[] buildCertificateChain(final String alias) {
        ArrayList certList = new ArrayList();
        try {
            Certificate[] certChain = keyStore.getCertificateChain(alias);
            if (certChain != null && certChain.length > 0) {
                X509Certificate cert = (X509Certificate) certChain[certChain.length - 1];
               String issuerDN = cert.getIssuerDN().toString();
                String subjectDN = cert.getSubjectDN().toString();
                if (issuerDN.equals(subjectDN)) return certChain;
            }
            if (certChain == null || certChain.length == 0) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                certChain = new Certificate[] { cert };
                String issuerDN = cert.getIssuerDN().toString();
                String subjectDN = cert.getSubjectDN().toString();
                if (issuerDN.equals(subjectDN)) return certChain;
            }
            String issuerDN = null;
            String subjectDN = null;

            X509Certificate cert = null;
            for (int i = 0; i < certChain.length; i++) {
                cert = (X509Certificate) certChain[i];
                issuerDN = cert.getIssuerDN().toString();
                subjectDN = cert.getSubjectDN().toString();
                certList.add(certChain[i]);
            }
            indexCertificates();
            // follow issuers through the indexed certificates until a self-signed one is reached
            while (!issuerDN.equals(subjectDN)) {
                if (certsBySubject.containsKey(issuerDN)) {
                    cert = (X509Certificate) certsBySubject.get(issuerDN);
                    issuerDN = cert.getIssuerDN().toString();
                    subjectDN = cert.getSubjectDN().toString();
                    certList.add(cert);
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
        return (Certificate[]) certList.toArray(new Certificate[certList.size()]);
    }

    public static void login() {
        try {
            provider.logout();
            provider.login(new Subject(), callbackHandler);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

/*
 * Signs a PDF with a key from the keystore chosen in AppConfig, using the library's split signing
 * flow. The stamper reserves a fixed hole for the signature, and the byte ranges around it are
 * hashed. A PKCS#7 over that hash is built, with a time stamp when one is asked for, and it is
 * written into the hole on close. resolvePage and parsePlacement place a visible signature from
 * this session's pick or, when nothing is picked, from the saved profile. A failure after the
 * output is opened deletes the partial file.
 */
package com.fenvonor.pdf;

import com.fenvonor.keystore.KeychainKeyStore;
import com.fenvonor.keystore.Pkcs11KeyStore;
import com.fenvonor.keystore.Pkcs12KeyStore;
import com.fenvonor.keystore.WindowsKeyStore;
import com.fenvonor.license.AppConfig;
import com.fenvonor.license.LicenseChecker;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.HashMap;

public class PdfSignatureConfig {
	// page and rectangle picked in the visible signature dialog: 0 and "" when none was picked
	public static int pageNumber = 0;
	/**
	 * Same bracketed "[llx lly urx ury]" form as signatureRectangle, read by parsePlacement.
	 */
	public static String placement = "";

	/**
	 * Signs filepathin into filepathout with the configured store and certificate.
	 */
	public static void signPdf(String filepathin, String filepathout, String location, String reason, String contact,
			boolean certify, boolean visible, String title, String author, String subject, String keywords,
			boolean timestamp) throws Exception {
		String alias = AppConfig.certificateAlias;
		if (alias.isEmpty()) {
			throw new Exception("Please configure a certificate.");
		}

		PrivateKey key;
		Certificate[] chain;
		String provider = null;
		// Any store name other than the three tested here, including an empty one, is treated as a
		// PKCS#11 device.
		if (AppConfig.storeName.equals("WINDOWS CERTIFICATE STORE")) {
			WindowsKeyStore.loadWindowsStore();
			key = (PrivateKey) WindowsKeyStore.keyStore.getKey(alias, null);
			chain = WindowsKeyStore.buildCertificateChain(alias);
		} else if (AppConfig.storeName.equals("APPLE KEYCHAIN STORE")) {
			KeychainKeyStore.loadKeychain();
			key = (PrivateKey) KeychainKeyStore.keyStore.getKey(alias, "dummy".toCharArray());
			chain = KeychainKeyStore.buildCertificateChain(alias);
		} else if (AppConfig.storeName.equals("PKCS12 KEYSTORE FILE")) {
			Pkcs12KeyStore.loadPkcs12();
			key = (PrivateKey) Pkcs12KeyStore.keyStore.getKey(alias, AppConfig.pkcs12Password.toCharArray());
			chain = Pkcs12KeyStore.buildCertificateChain(alias);
		} else {
			Pkcs11KeyStore.loadPkcs11();
			// Only the PKCS#11 branch names a provider, which PdfPKCS7 then uses to sign with the
			// device key; null elsewhere leaves the default provider.
			provider = Pkcs11KeyStore.keyStore.getProvider().getName();
			key = (PrivateKey) Pkcs11KeyStore.keyStore.getKey(alias, null);
			chain = Pkcs11KeyStore.buildCertificateChain(alias);
		}

		FileOutputStream fout = null;
		try {
			if (key == null) {
				throw new Exception("No private key found for the certificate " + alias);
			}
			PdfReader reader = new PdfReader(filepathin, AppConfig.pdfPassword.getBytes());
			fout = new FileOutputStream(filepathout);
			PdfStamper stamper = PdfStamper.createSignature(reader, fout, '\0');

			// putInfo adds only non-empty values, so a blank field keeps the document's existing
			// entry.
			HashMap info = reader.getInfo();
			putInfo(info, "Title", title);
			putInfo(info, "Author", author);
			putInfo(info, "Subject", subject);
			putInfo(info, "Keywords", keywords);
			stamper.setMoreInfo(info);

			PdfSignatureAppearance sap = stamper.getSignatureAppearance();
			// No private key is given to the appearance: the chain only supplies the certificate,
			// and the signature bytes come from PdfPKCS7 below.
			sap.setCrypto(null, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));
			if (!reason.isEmpty()) {
				sap.setReason(reason);
				dic.setReason(reason);
			}
			if (!location.isEmpty()) {
				sap.setLocation(location);
				dic.setLocation(location);
			}
			if (!contact.isEmpty()) {
				sap.setContact(contact);
				dic.setContact(contact);
			}
			dic.setDate(new PdfDate(sap.getSignDate()));
			sap.setCryptoDictionary(dic);
			if (certify) {
				sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
			}

			if (visible) {
				int page = resolvePage(reader.getNumberOfPages());
				Rectangle pageSize = reader.getPageSize(page);
				int width = (int) pageSize.getWidth();
				int height = (int) pageSize.getHeight();
				// A placement picked in the dialog wins over the profile rectangle. With
				// coordinates counted from the edges, "[-236 -116 -36 -36]" on an A4 page of 595
				// by 842 points becomes 359, 726, 559, 806 below.
				int[] coords = parsePlacement(placement.isEmpty() ? AppConfig.signatureRectangle : placement, height, width);
				// negative values count from the right and top edges, as the visible signature dialog reads them
				sap.setVisibleSignature(new Rectangle(coords[0] >= 0 ? coords[0] : width + coords[0],
						coords[1] >= 0 ? coords[1] : height + coords[1],
						coords[2] >= 0 ? coords[2] : width + coords[2],
						coords[3] >= 0 ? coords[3] : height + coords[3]), page, null);
				if (!AppConfig.signatureImagePath.isEmpty()) {
					sap.setImage(Image.getInstance(AppConfig.signatureImagePath));
				}
				if (!AppConfig.signatureTemplate.isEmpty()) {
					sap.setLayer2Text(AppConfig.signatureTemplate);
				}
			}

			// This is the room reserved for the DER signature, twice as much when a time stamp
			// token goes inside it. The exclusion length is space * 2 + 2 because the bytes are
			// written as hex, two characters each, between two angle brackets; 8192 reserves 16386
			// characters.
			int space = timestamp ? 16384 : 8192;
			HashMap exclusion = new HashMap();
			exclusion.put(PdfName.CONTENTS, new Integer(space * 2 + 2));
			sap.preClose(exclusion);

			PdfPKCS7 pkcs7 = new PdfPKCS7(key, chain, null, "SHA1", provider, false);
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			// getRangeStream yields the file without the reserved hole, and this digest is what
			// the signature covers.
			InputStream data = sap.getRangeStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = data.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] hash = digest.digest();
			Calendar now = Calendar.getInstance();
			// The signed attributes carry this hash and time and are what the PKCS#7 signs; the
			// same hash and time are passed again to getEncodedPKCS7.
			byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, now, null);
			pkcs7.update(attributes, 0, attributes.length);

			TSAClient tsaClient = null;
			if (timestamp) {
				tsaClient = new TSAClientBouncyCastle(AppConfig.tsaUrl, AppConfig.tsaAccount, AppConfig.tsaPassword);
			}
			byte[] encoded = pkcs7.getEncodedPKCS7(hash, now, tsaClient, null);
			if (encoded.length > space) {
				throw new Exception("The signature does not fit in the space reserved for it");
			}
			// Zero padding brings the signature to exactly the reserved size, matching the hole
			// that preClose set.
			byte[] contents = new byte[space];
			System.arraycopy(encoded, 0, contents, 0, encoded.length);
			PdfDictionary update = new PdfDictionary();
			update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
			// a transaction license must confirm the signature before it is written
			if (!LicenseChecker.confirmTransaction(String.format("%040x", new BigInteger(1, hash)))
					&& LicenseChecker.getLicenseType().equals("Transaction")) {
				// confirmTransaction is called for every signature, before the license type is
				// read, with the SHA-1 hash as 40 hex digits; a refusal lands here only under a
				// "Transaction" license.
				throw new Exception("The license server did not confirm the transaction");
			}
			sap.close(update);
		} catch (Exception e) {
			// fout is still null when the failure came before the output was opened, so an
			// existing file at filepathout is then left alone; otherwise the partial output is
			// closed and deleted.
			if (fout != null) {
				fout.close();
				new File(filepathout).delete();
			}
			throw e;
		} finally {
			if (provider != null) {
				Pkcs11KeyStore.removeProvider();
			}
		}
	}

	/**
	 * Reads a rectangle "[llx lly urx ury]"; an empty or unreadable one gives the default
	 * rectangle at the top right of the page.
	 */
	public static int[] parsePlacement(String placement, int pageHeight, int pageWidth) {
		try {
			// Brackets become spaces, so "[10 10 210 90]" splits into four numbers. Fewer than
			// four, or a non-integer, throws and falls to the default; extra values are ignored.
			String[] values = placement.replace("[", " ").replace("]", " ").trim().split("\\s+");
			int[] coords = new int[4];
			for (int i = 0; i < 4; i++) {
				coords[i] = Integer.parseInt(values[i]);
			}
			return coords;
		} catch (Exception e) {
			// A 200 by 80 rectangle 36 points from the right and top edges; on A4, 595 by 842,
			// that is 359, 726, 559, 806. The height comes before the width in the parameters.
			return new int[] { pageWidth - 236, pageHeight - 116, pageWidth - 36, pageHeight - 36 };
		}
	}

	/**
	 * The page of the visible signature: the one picked in the dialog, else the profile's,
	 * negative counting from the end; 1 by default.
	 */
	static int resolvePage(int pageCount) {
		int page = pageNumber;
		// 0 means nothing was picked in the dialog; an empty or non-numeric profile page then
		// gives 1.
		if (page == 0) {
			try {
				page = Integer.parseInt(AppConfig.signaturePage.trim());
			} catch (NumberFormatException e) {
				page = 1;
			}
		}
		if (page < 0) {
			// -1 on a 3-page document gives 3, and -3 gives 1.
			page = pageCount + page + 1;
		}
		// Clamping keeps the result on the document: a profile page 0 gives 1, page 10 of 3 gives
		// 3, and -5 of 3 gives 1.
		return Math.max(1, Math.min(page, pageCount));
	}

	private static void putInfo(HashMap info, String name, String value) {
		if (!value.isEmpty()) {
			info.put(name, value);
		}
	}
}

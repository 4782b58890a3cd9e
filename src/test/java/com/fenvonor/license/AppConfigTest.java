/*
 * Checks that when savePassword is false, the saved configuration text has no pkcs12Password entry
 * at all, even though a password is set.
 */
package com.fenvonor.license;

import static org.junit.Assert.assertFalse;

import com.fenvonor.keystore.TestKeys;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AppConfigTest {

	@Test
	public void pkcs12PasswordIsNotWrittenUnlessAsked() throws Exception {
		File conf = new File(TestKeys.DIR, "password.conf");
		TestKeys.config(conf, TestKeys.pkcs12("savePassword", false));
		assertFalse(new String(Files.readAllBytes(conf.toPath())).contains("pkcs12Password"));
	}
}

package com.fenvonor.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvonor.keystore.TestKeys;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AppConfigTest {

	@Test
	public void pkcs12PasswordIsWrittenOnlyWhenAskedAndThenEncrypted() throws Exception {
		File conf = new File(TestKeys.DIR, "password.conf");
		TestKeys.config(conf, TestKeys.pkcs12("savePassword", false));
		assertFalse(new String(Files.readAllBytes(conf.toPath())).contains("pkcs12Password"));

		TestKeys.config(conf, TestKeys.pkcs12());
		String text = new String(Files.readAllBytes(conf.toPath()));
		assertTrue(text.contains("pkcs12Password="));
		assertFalse(text.contains(TestKeys.PASSWORD));
		AppConfig.pkcs12Password = "";
		AppConfig.loadConfig(conf.getPath());
		assertTrue(AppConfig.configFound);
		assertEquals(TestKeys.PASSWORD, AppConfig.pkcs12Password);
	}
}

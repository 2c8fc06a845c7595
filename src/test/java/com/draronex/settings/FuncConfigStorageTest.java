package com.draronex.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.AppContext;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.archive.FileUtils;
import app.storage.ConfigPaths;
import widget.StringCodec;

/**
 * func.cfg written the way the client config sync writes it (StringCodec text) and read back by
 * FuncConfigStorage; a changed file is not taken.
 */
@RunWith(RobolectricTestRunner.class)
public class FuncConfigStorageTest {
	private static final String[] FUNCTIONS = {"DTC_READ", "LIVE_DATA", "OIL_RESET"};

	private String funcConfigPath;

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		FuncConfigStorage.supportedFunctions = null;
		funcConfigPath = ConfigPaths.getFuncConfigPath(AppContext.getContext());
	}

	@Test
	public void readsBackTheEncodedFile() {
		String content = StringCodec.encode(JSON.toJSONString(FUNCTIONS));
		assertTrue(FileUtils.writeFile(funcConfigPath, content, false, "UTF-8"));
		assertTrue(!FileUtils.readAllText(funcConfigPath).contains("LIVE_DATA"));

		assertArrayEquals(FUNCTIONS, FuncConfigStorage.loadSupportedFunctions());
	}

	@Test
	public void rejectsAChangedFile() {
		// Changing the IV byte over the 'D' of "DTC_READ" would decode to a well-formed
		// ["ETC_READ",...], so only the file's signature can turn it away.
		byte[] token = Base64.getDecoder().decode(StringCodec.encode(JSON.toJSONString(FUNCTIONS)));
		token[2] ^= 'D' ^ 'E';
		assertTrue(FileUtils.writeFile(funcConfigPath, Base64.getEncoder().encodeToString(token), false, "UTF-8"));

		assertNull(FuncConfigStorage.loadSupportedFunctions());
	}
}

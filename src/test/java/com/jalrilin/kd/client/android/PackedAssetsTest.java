package com.jalrilin.kd.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.photon.file.android.AndroidAssetsFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The assets packed by aapt into resources.ap_ are what the application reads, through the file
 * manager the client uses.
 */
@RunWith(RobolectricTestRunner.class)
public class PackedAssetsTest
{
	@Test
	public void packedAssetsAreFoundAndRead() throws Exception
	{
		final AndroidAssetsFileManager files=new AndroidAssetsFileManager(RuntimeEnvironment.getApplication().getAssets());

		assertEquals("http://127.0.0.1:18080/management_server.host",ServerUtils.readConfig(files.loadTextFile("config/config.ini")).getValue("MANAGEMENT_SERVER_HOST_URL"));
		// fileExists goes through openFd, which finds only assets stored uncompressed.
		assertTrue(files.fileExists("resources/locale/strings/default"));
		assertTrue(files.fileExists("resources/fonts/Overlock-Regular.ttf"));
		assertFalse(files.fileExists("resources/locale/strings/xx"));
	}
}

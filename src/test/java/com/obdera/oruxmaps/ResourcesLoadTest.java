package com.obdera.oruxmaps;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.aswings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's manifest and resources load: its R resolves a string through the application context. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesLoadTest {

	@Test
	public void appStringResolves() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("com.aswings", app.getPackageName());
		assertEquals("Tracks and maps", app.getString(R.string.app_name));
	}
}

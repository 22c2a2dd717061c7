/*
 * Launches the app through its manifest's launcher intent under Robolectric and checks its start:
 * the home screen and splash dialog appear, then, once background threads and the main looper have
 * run, the app is started, its maps folder exists, three services are started and the unlicensed
 * dialog shows. After each test, TestApp.endApp stops what the app left running.
 */
package com.obdera.oruxmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.aswings.R;
import com.obdera.oruxmaps.actividades.ActivityBaseExtension;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import unnamed.LifecycleListener;
import com.obdera.oruxmaps.servicios.NoticasAvisosLayerService;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;

/** The app starts as its host starts it: the manifest's Application and launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void endApp() throws Exception {
		TestApp.endApp();
	}

	@Test
	public void launcherStartsTheAppAndTheLicenceCheckRefuses() throws Exception {
		// The intent comes from the manifest's launcher entry for the package, so the test follows
		// whatever activity the manifest names.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.aswings");
		Activity home = Robolectric.buildActivity(ActivityBaseExtension.class, launch).setup().get();
		assertTrue(home.findViewById(R.id.im_logo_club) != null);
		// Taken right after setup, while the splash is still the latest dialog; later dialogs
		// replace it as latest.
		android.app.Dialog init = org.robolectric.shadows.ShadowDialog.getLatestDialog(); // the splash (R.layout.init)
		assertTrue(init.isShowing());

		Aplicacion app = Aplicacion.instance;
		// At most 200 rounds, about 10 s, each sleeping 50 ms of real time for the app's threads
		// and idling 50 ms of looper time, until an AlertDialog is the latest dialog.
		for (int i = 0; i < 200 && !(ShadowAlertDialog.getLatestDialog() instanceof AlertDialog); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		// A timed-out wait still reaches these checks, which then fail.
		assertEquals(Aplicacion.AppState.INICIADA, app.getState());
		assertTrue(!init.isShowing()); // the splash always closes
		assertTrue(new File(app.settings.mapsPath).isDirectory());
		assertEquals(LifecycleListener.LifecycleState.STARTED, TrackLogger.getServicio().getState());
		assertEquals(LifecycleListener.LifecycleState.STARTED, RutaTracker.getServicio().getState());
		assertEquals(LifecycleListener.LifecycleState.STARTED, NoticasAvisosLayerService.getInstance().getState());
		// the licence stand-in always refuses: the "not licensed" dialog follows, as the code says
		assertEquals(app.getString(R.string.unlicensed_dialog_title),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}
}

package com.obdera.oruxmaps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.obdera.oruxmaps.servicios.TrackLogger;
import com.obdera.oruxmaps.servicios.TrackingService;

import stubserver.StubServer;
import unnamed.LifecycleListener;
import unnamed.ServerAddress;
import unnamed.ServiceManager;

/** What the test classes share: the app's two clocks, and a new process's start for each test. */
final class TestApp {

	private TestApp() {
	}

	/** Lets the app's threads (real time) and the main looper (Robolectric's clock) go on for ms. */
	static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Runs the app until done (at most 8 s). */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) run(20);
		assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), done.call());
	}

	/** The first view of root's tree (root, then each child's tree in order) that matches. */
	static View find(View root, Predicate<View> match) {
		if (match.test(root)) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View f = find(((ViewGroup) root).getChildAt(i), match);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The first TextView of root's tree that shows text. */
	static View withText(View root, String text) {
		return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	/**
	 * Robolectric makes a new Application for each test but keeps the classes' static fields: the
	 * singletons (static fields of the class's own type) made for an earlier test's app are dropped,
	 * as a new process would.
	 */
	static void dropSingletons(Class<?>... classes) throws IllegalAccessException {
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Starts the stand-in server (files under dir, or none) on a free loopback port; the app's hosts are it. */
	static StubServer serve(File dir) throws IOException {
		StubServer server = StubServer.start(0, dir);
		System.setProperty(ServerAddress.PROPERTY, server.getBaseUrl());
		return server;
	}

	/** Stops the stand-in server; the app's hosts are their own again. */
	static void stop(StubServer server) {
		System.clearProperty(ServerAddress.PROPERTY);
		server.stop();
	}

	/** Starts the app's modules again as its start starts them. */
	static void restartModules(Aplicacion app) {
		ReflectionHelpers.setField(app.getSyncManager(), "services", new ArrayList<Object>());
		ReflectionHelpers.callInstanceMethod(app.getSyncManager(), "autoStartServices");
	}

	/**
	 * A test's end: what the app left running is ended as the app ends it (group tracking, the
	 * heart-rate belt's link, the GPS with recording and altitude calibration), its threads are let
	 * finish, and what they posted runs now. No thread of one test posts into the next test's looper.
	 */
	static void endApp() throws Exception {
		Aplicacion app = Aplicacion.instance;
		for (int i = 0; i < 400 && appAtWork(); i++) run(20);
		if (app.getState() == Aplicacion.AppState.INICIADA && TrackLogger.getServicio().app == app) {
			if (TrackingService.getServicio().getState() != LifecycleListener.LifecycleState.CREATED)
				app.getSyncManager().stopService(ServiceManager.ServiceType.MULTITRACKING);
			if (app.settings.heartLoggerRunning)
				app.getSyncManager().stopService(ServiceManager.ServiceType.HEARTLOGGER);
			((TrackLogger) TrackLogger.getServicio()).stopLogging(0, null);
		}
		run(200);
		for (int i = 0; i < 400 && appAtWork(); i++) run(20);
		run(20);
	}

	/** Some thread other than the test's runs or sleeps in the app's code (one waiting for work is idle). */
	private static boolean appAtWork() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] frames = t.getValue();
			if (t.getKey() == Thread.currentThread() || frames.length == 0 || frames[0].getMethodName().equals("wait")
					|| frames[0].getMethodName().equals("park")) continue;
			for (StackTraceElement f : frames) {
				if (f.getClassName().startsWith("stubserver.")) break;
				if (f.getClassName().startsWith("com.obdera.") || f.getClassName().startsWith("unnamed.")) return true;
			}
		}
		return false;
	}
}

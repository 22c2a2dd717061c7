package com.obdera.oruxmaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way its host does: the manifest's launcher activity under Robolectric, then each activity that
 * the app starts. Steps come from -Dsteps="..." (space separated):
 *   tap:NAME        click the view whose id name or text is NAME (use _ for spaces in texts)
 *   type:NAME=TEXT  type TEXT into the view whose id name is NAME
 *   wait:MS         let the main looper run MS milliseconds
 *   back            press back
 *   start:CLASS     start an activity of the app (com.obdera.oruxmaps.actividades.CLASS)
 * After each step it prints the visible screen's texts and saves a PNG under target/screens/.
 * Not a test: run it with  mvn -B test -Dtest=AppDriver -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDriver {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private int shot;

	@Test
	public void drive() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch);
		show("start");
		String steps = System.getProperty("steps", "").trim();
		for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
			run(step);
			show(step);
		}
	}

	private void run(String step) throws Exception {
		String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
		if (step.startsWith("tap:")) {
			View v = find(arg);
			if (v == null) {
				System.out.println("!! no view " + arg);
			} else {
				v.performClick();
			}
		} else if (step.startsWith("type:")) {
			String[] kv = arg.split("=", 2);
			View v = find(kv[0]);
			if (v instanceof EditText) {
				((EditText) v).setText(kv[1].replace('_', ' '));
			}
		} else if (step.startsWith("wait:")) {
			// the app's own threads run in real time, the main looper on the host's clock: let both go on
			for (long t = 0; t < Long.parseLong(arg); t += 50) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			}
		} else if (step.equals("back")) {
			top().get().onBackPressed();
		} else if (step.startsWith("start:")) {
			open(new Intent(RuntimeEnvironment.getApplication(),
					Class.forName("com.obdera.oruxmaps.actividades." + arg)));
		}
		settle();
	}

	/** Lets the looper run and opens the activities the app asked for. */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				System.out.println(">> intent for another app: " + next);
				continue;
			}
			open(next);
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			System.out.println(">> " + c.getSimpleName());
			stack.add(Robolectric.buildActivity(c, intent).setup());
			shadowOf(Looper.getMainLooper()).idle();
		} catch (ClassNotFoundException e) {
			System.out.println("!! " + e);
		}
	}

	private ActivityController<? extends Activity> top() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isFinishing()) {
				return stack.get(i);
			}
		}
		return stack.get(stack.size() - 1);
	}

	private View root() {
		Activity act = top().get();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == act)) {
			return d.getWindow().getDecorView();
		}
		return act.getWindow().getDecorView();
	}

	private View find(String name) {
		View root = root();
		for (String pkg : new String[]{"com.aswings", "android"}) {
			int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", pkg);
			if (id != 0 && root.findViewById(id) != null) {
				return root.findViewById(id);
			}
		}
		return findText(root, name.replace('_', ' '));
	}

	private View findText(View v, String text) {
		return TestApp.find(v, t -> t instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) t).getText())));
	}

	private void show(String step) throws Exception {
		View root = root();
		System.out.println("== " + step + " -> " + top().get().getClass().getSimpleName()
				+ (top().get().isFinishing() ? " (finished)" : ""));
		printTexts(root);
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		File f = new File(dir, String.format("%02d.png", shot++));
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   (" + f + ")");
	}

	private void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String id = "";
			try {
				id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
			} catch (RuntimeException e) {
				// a view id made at run time
			}
			System.out.println("   " + id + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

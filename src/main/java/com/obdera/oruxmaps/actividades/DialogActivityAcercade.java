/*
 * Builds the About dialog by reusing the changelog layout: a title, a close button, and a text
 * block with the app name, its version if it can be read, a message and three clickable lines.
 * Each line opens DialogActivityChangelog with a different "pantalla" extra. The view tree goes to
 * ViewCleaner when the activity is destroyed.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import unnamed.ViewCleaner;

/**
 * The About screen: the app, its version, and links to the terms of use and the privacy policy
 * (shown by DialogActivityChangelog).
 */
public class DialogActivityAcercade extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so that it applies to the window the
		// activity creates.
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView; calling it later
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_activity_changelog);
		((TextView) findViewById(R.id.tv_titulo)).setText(getString(R.string.aw_acercade));
		Button close = (Button) findViewById(R.id.button2);
		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(getString(R.string.app_name));
		// If the package info can't be read, the exception is swallowed and the text shows only
		// the app name.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			sb.append(" ").append(String.valueOf(info.versionName));
		} catch (Exception e) {
		}
		sb.append("\n\n").append(getString(R.string.msg_acercade0)).append("\n\n");
		// The numbers are the "pantalla" codes DialogActivityChangelog receives: 1 terms of use, 2
		// privacy, 0 changelog.
		appendLink(sb, getString(R.string.aw_term_uso), 1);
		sb.append("\n\n");
		appendLink(sb, getString(R.string.aw_privacidad), 2);
		sb.append("\n\n");
		appendLink(sb, getString(R.string.changelog), 0);
		TextView msg = (TextView) findViewById(R.id.msg2);
		msg.setText(sb);
		// Without LinkMovementMethod the TextView never passes touches to the ClickableSpans, so
		// the links would not respond.
		msg.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/** A link that opens DialogActivityChangelog on one of its texts (0 changelog, 1 terms, 2 privacy). */
	private void appendLink(SpannableStringBuilder sb, String text, final int pantalla) {
		// The offset before appending marks where the span starts, so the link covers exactly the
		// appended text.
		int start = sb.length();
		sb.append(text);
		sb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(DialogActivityAcercade.this, DialogActivityChangelog.class);
				intent.putExtra("pantalla", pantalla);
				startActivity(intent);
			}
		}, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	protected void onDestroy() {
		// The content view is passed to ViewCleaner before super.onDestroy runs.
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}
}

/*
 * Shows HTML in a TextView at once and then swaps its images in as they load. setHtml keeps the
 * text as a SpannableStringBuilder and starts an ImageLoadTask. The task loads a drawable for each
 * ImageSpan off the UI thread and publishes old and new span pairs, which onProgressUpdate swaps
 * into the shared text before setting it on the view again. Remote images are cached in
 * BitmapPoint.cacheDir; other sources come from the app's drawable resources.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.aswings.R;

import java.io.File;

public class HtmlTextLoader {
	
	private SpannableStringBuilder text;
	private Activity activity;
	private TextView textView;


	public void setHtml(TextView textView, String html, Activity activity) {
		if (textView == null)
			return;

		this.textView = textView;
		this.activity = activity;
		Spanned spanned = Html.fromHtml(html);
		SpannableStringBuilder ssb = null;
		if (spanned instanceof SpannableStringBuilder) {
			ssb = (SpannableStringBuilder) spanned;
		} else {
			ssb = new SpannableStringBuilder(spanned);
		}
		this.text = ssb;

		textView.setText(text);

		new ImageLoadTask().execute();
	}

	// Replaces the image spans with the loaded images in the background
	class ImageLoadTask extends AsyncTask<Void, ImageSpan, Void> {

		DisplayMetrics metrics = new DisplayMetrics();
		


		@Override
		protected Void doInBackground(Void... params) {
			
			ImageSpan[] spans = text.getSpans(0, text.length(),
					ImageSpan.class);
			for (ImageSpan span : spans) {

				Drawable d = loadDrawable(span);
				// Stops early once the activity is finishing; onProgressUpdate makes the same
				// check, so no span is swapped into a closing screen.
				if (activity.isFinishing()) {
					break;
				}

				if (d != null)
					publishProgress(span, new ImageSpan(d, span.getSource()));

			}
			return null;

		}

		@Override
		protected void onProgressUpdate(ImageSpan... result) {
			if (!(activity.isFinishing())) {
				ImageSpan oldSpan = result[0];
				ImageSpan newSpan = result[1];

				int start = text.getSpanStart(oldSpan);
				int end = text.getSpanEnd(oldSpan);
				// A span that is no longer in the text has negative bounds and is skipped.
				if (start < 0 || end < 0) {
					return;
				}
				text.removeSpan(oldSpan);
				text.setSpan(newSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(text);
			}
		}

		@Override
		protected void onPreExecute() {
			// Display metrics are read on the UI thread before doInBackground uses them for
			// scaling.
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		
		private Drawable loadDrawable(ImageSpan span) {
			Drawable d = null;
			

			// Backslashes and double quotes are removed from the source first.
			String imgUrl = span.getSource().replaceAll("[\\\\\"]", "");
			if (imgUrl.startsWith("http")) {
				// The cache file name is derived from the URL with BitmapPoint.sha1Hex, and the
				// image is downloaded into that file only when it is not cached yet.
				String cacheName = BitmapPoint.sha1Hex(imgUrl);
				if (cacheName != null) {
					File cache = new File(BitmapPoint.cacheDir, cacheName);

					if (cache.exists()) {
						d = new BitmapDrawable(activity.getResources(), cache.getAbsolutePath());

					} else {
						FileDownloader fd = new FileDownloader();
						File dwnFile = fd.downloadFile(imgUrl, cache.getAbsolutePath());
						if (dwnFile != null && dwnFile.isFile()) {
							d = new BitmapDrawable(activity.getResources(), cache.getAbsolutePath());

						}
					}

				}
				if (d != null) {
					int widthEffective;
					int heightEffective;

					

					// Sizes are scaled by screen density and, when the result is wider than the
					// screen, reduced to screen width with the aspect ratio kept. Example: a
					// 400x300 image at density 2 on a 720-pixel screen gives 800 > 720, so it
					// becomes 720 by 300*720/400 = 540.
					widthEffective = (int) (d.getIntrinsicWidth() * metrics.density);
					heightEffective = (int) (d.getIntrinsicHeight() * metrics.density);
					if (widthEffective > metrics.widthPixels) {
						heightEffective = (d.getIntrinsicHeight()
								* metrics.widthPixels / d.getIntrinsicWidth());
						widthEffective = metrics.widthPixels;
					}
					d.setBounds(0, 0, widthEffective, heightEffective);
				}
			} else {
				// Other sources name a drawable resource: slashes are dropped, and the name is
				// looked up by reflection on R.drawable, giving null when no field matches.
				imgUrl = imgUrl.replace("/", "");
				d = loadResourceDrawable(imgUrl);
			}
			return d;
		}
		
		public Drawable loadResourceDrawable(String resName) {
			int resId;
			Drawable d = null;
			try {

				resId = R.drawable.class.getField(resName)
						.getInt(null);

			} catch (Exception e) {
				return null;
			}

			try {
				d = activity.getResources().getDrawable(resId);
				if (d != null)
					d.setBounds(0, 0, d.getIntrinsicWidth(),
							d.getIntrinsicHeight());
			} catch (Exception e) {
				d = null;
			}
			return d;

		}
		
		
		
	}
}

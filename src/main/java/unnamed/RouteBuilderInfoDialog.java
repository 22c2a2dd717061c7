/*
 * Shows a help panel for the route builder inside a custom-styled Dialog. Its close icon dismisses
 * it, and a checkbox stores a preference. Each of the five help texts comes from a string
 * resource. Its {m1} marker, plus {m2} in the first text, is replaced by a single space, and an
 * ImageSpan with the matching button icon covers that space, so the icons sit inline in the
 * sentence. onCreateDialog builds everything, onCreateView only widens the window, and onPause
 * dismisses the fragment so it never survives a pause.
 */
package unnamed;

import android.support.v4.app.FragmentTransaction;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.aswings.R;

public class RouteBuilderInfoDialog extends SherlockDialogFragment {
	/**
	 * Set in onCreateDialog and handed to ViewCleaner in onDestroy. It stays null, and cleaning is
	 * skipped, if the dialog was never built.
	 */
	private View contentView;

	public static RouteBuilderInfoDialog newInstance() {
		RouteBuilderInfoDialog frag = new RouteBuilderInfoDialog();
		Bundle bundle = new Bundle();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}

	@Override
	public void onDestroy() {
		View view = contentView;
		if (view != null)
			ViewCleaner.clean(view);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the fragment is shown as a dialog, onCreateDialog runs first, so getDialog()
		// already returns the dialog here. The window is stretched to full width and its height
		// wraps the content. Returning null keeps the content that onCreateDialog set instead of
		// replacing it.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View customView = contentView = View.inflate(getActivity(), R.layout.aw_custom_dialog, null);
		// In the shared frame, imageView2 is hidden and imageView1 serves as the close control.
		customView.findViewById(R.id.imageView2).setVisibility(View.GONE);
		((ImageView) customView.findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The help content is inflated on its own and added to the frame's content container, so
		// later findViewById calls on root reach both the inner and the frame views.
		View contentInner = View.inflate(getActivity(), R.layout.route_builder_info, null);

		ViewGroup root = (ViewGroup) customView.findViewById(R.id.content);

		root.addView(contentInner);
		final FragmentActivity act = getActivity();
		((CheckBox) root.findViewById(R.id.Cb_novolver)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				// Writes the current checked state on every change, so unchecking stores false
				// under info_ruta5.
				Prefs.getEditor().putBoolean("info_ruta5", check).commit();

			}
		});

		// ---- customizamos los textos
		// mas
		TextView more = (TextView) root.findViewById(R.id.text_mas);
		String i1_1 = getString(R.string.aw_info1);

		// The index is taken before replacing. After the four-character marker becomes one space,
		// that space sits at the same index and is the character the ImageSpan covers.
		final int p1a = i1_1.indexOf("{m1}");
		i1_1 = i1_1.replace("{m1}", " ");
		// This index is found after {m1} has already shrunk to one character. In "Tap {m1} then
		// {m2}", {m1} is at 4, and {m2} moves from 14 to 11. The replace calls swap every
		// occurrence of a marker, but only the first occurrence gets an icon.
		final int p1b = i1_1.indexOf("{m2}");
		i1_1 = i1_1.replace("{m2}", " ");
		Spanned res1a = new SpannableStringBuilder(i1_1);
		Bitmap icon1a = BitmapFactory.decodeResource(getResources(), R.drawable.aw_boton_mas_sm);
		Bitmap icon1b = BitmapFactory.decodeResource(getResources(), R.drawable.aw_cursor_anyadir);
		((SpannableStringBuilder) res1a).setSpan(new ImageSpan(act, icon1b, ImageSpan.ALIGN_BOTTOM), p1a, p1a + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		((SpannableStringBuilder) res1a).setSpan(new ImageSpan(act, icon1a, ImageSpan.ALIGN_BOTTOM), p1b, p1b + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// BufferType.SPANNABLE keeps the text spannable inside the TextView, and the image spans
		// are kept with it.
		more.setText(res1a, TextView.BufferType.SPANNABLE);

		// mas wpt
		TextView more_wpt = (TextView) root.findViewById(R.id.text_mas_wpt);
		String i2 = getString(R.string.aw_info2);

		// The remaining texts use the same pattern with a single {m1} marker. Each string resource
		// must contain its marker, because a missing one gives an index of -1, and setSpan throws
		// an IndexOutOfBoundsException for it.
		final int p2 = i2.indexOf("{m1}");
		i2 = i2.replace("{m1}", " ");
		Spanned res2 = new SpannableStringBuilder(i2);
		Bitmap icon2 = BitmapFactory.decodeResource(getResources(), R.drawable.aw_boton_sitio_anyadir_sm);
		((SpannableStringBuilder) res2).setSpan(new ImageSpan(act, icon2, ImageSpan.ALIGN_BOTTOM), p2, p2 + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		more_wpt.setText(res2, TextView.BufferType.SPANNABLE);

		// menos
		TextView less = (TextView) root.findViewById(R.id.text_menos);
		String i3 = getString(R.string.aw_info3);

		final int p3 = i3.indexOf("{m1}");
		i3 = i3.replace("{m1}", " ");
		Spanned res3 = new SpannableStringBuilder(i3);
		Bitmap icon3 = BitmapFactory.decodeResource(getResources(), R.drawable.aw_boton_menos_sm);
		((SpannableStringBuilder) res3).setSpan(new ImageSpan(act, icon3, ImageSpan.ALIGN_BOTTOM), p3, p3 + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		less.setText(res3, TextView.BufferType.SPANNABLE);

		// ok
		TextView ok = (TextView) root.findViewById(R.id.text_ok);
		String i4 = getString(R.string.aw_info4);

		final int p4 = i4.indexOf("{m1}");
		i4 = i4.replace("{m1}", " ");
		Spanned res4 = new SpannableStringBuilder(i4);
		Bitmap icon4 = BitmapFactory.decodeResource(getResources(), R.drawable.aw_boton_ok_sm);
		((SpannableStringBuilder) res4).setSpan(new ImageSpan(act, icon4, ImageSpan.ALIGN_BOTTOM), p4, p4 + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		ok.setText(res4, TextView.BufferType.SPANNABLE);

		// ko
		TextView ko = (TextView) root.findViewById(R.id.text_ko);
		String i5 = getString(R.string.aw_info5);

		final int p5 = i5.indexOf("{m1}");
		i5 = i5.replace("{m1}", " ");
		Spanned res5 = new SpannableStringBuilder(i5);
		Bitmap icon5 = BitmapFactory.decodeResource(getResources(), R.drawable.aw_boton_ko_sm);
		((SpannableStringBuilder) res5).setSpan(new ImageSpan(act, icon5, ImageSpan.ALIGN_BOTTOM), p5, p5 + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		ko.setText(res5, TextView.BufferType.SPANNABLE);

		// Diálogo con estilo AW
		Dialog dialog = new Dialog(getActivity(), R.style.MyThemeDialogCustom);
		dialog.setContentView(customView);

		return dialog;

	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		return display(transaction, tag, false);
	}

	/**
	 * Adds the fragment under tag and commits the transaction, using commitAllowingStateLoss when
	 * allowStateLoss is true so that a commit after the state is saved does not throw.
	 */
	public int display(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
		transaction.add(this, tag);
		int dismissed;
		if (allowStateLoss) {
			dismissed = transaction.commitAllowingStateLoss();
		} else {
			dismissed = transaction.commit();
		}
		return dismissed;
	}

}

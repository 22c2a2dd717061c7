/*
 * Shows a help panel about sharing routes in the same custom dialog frame as the route-builder
 * help: a close icon that dismisses it, a checkbox stored as a preference, and one text whose {m1}
 * marker is replaced by an inline icon. The dialog is built in onCreateDialog, widened to full
 * width in onCreateView, and dismissed whenever the fragment pauses.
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

public class RouteShareInfoDialog extends SherlockDialogFragment {
	/**
	 * Set in onCreateDialog and passed to ViewCleaner in onDestroy; it stays null if the dialog
	 * was never built.
	 */
	private View contentView;

	public static RouteShareInfoDialog newInstance() {
		RouteShareInfoDialog frag = new RouteShareInfoDialog();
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
		// onCreateDialog has already run when the fragment is shown as a dialog, so getDialog() is
		// available here. Returning null leaves the content set there in place.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View customView = contentView = View.inflate(getActivity(), R.layout.aw_custom_dialog, null);
		customView.findViewById(R.id.imageView2).setVisibility(View.GONE);
		((ImageView) customView.findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		View contentInner = View.inflate(getActivity(), R.layout.route_share_info, null);

		ViewGroup root = (ViewGroup) customView.findViewById(R.id.content);

		root.addView(contentInner);
		final FragmentActivity act = getActivity();
		((CheckBox) root.findViewById(R.id.Cb_novolver)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				// Stores the checked state under info_ruta_exp on every change, so unchecking
				// writes false.
				Prefs.getEditor().putBoolean("info_ruta_exp", check).commit();

			}
		});

		// ---- customizamos los textos
		TextView more = (TextView) root.findViewById(R.id.text_msg3);
		String i1_1 = getString(R.string.aw_info3a);

		// The index taken before replacing points at the single space that replaces the marker.
		// The span covers that one character with the icon. The resource must contain {m1},
		// because otherwise setSpan receives -1 and throws.
		final int p1a = i1_1.indexOf("{m1}");
		i1_1 = i1_1.replace("{m1}", " ");
		Spanned res1a = new SpannableStringBuilder(i1_1);
		Bitmap icon1a = BitmapFactory.decodeResource(getResources(), R.drawable.aw_boton_carga_misrutas_sm);
		((SpannableStringBuilder) res1a).setSpan(new ImageSpan(act, icon1a, ImageSpan.ALIGN_BOTTOM), p1a, p1a + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		more.setText(res1a, TextView.BufferType.SPANNABLE);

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
	 * Commits the add transaction, with commitAllowingStateLoss when allowStateLoss is true so
	 * that a commit after the state is saved does not throw.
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

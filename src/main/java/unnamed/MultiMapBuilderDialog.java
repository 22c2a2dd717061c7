/*
 * Lets the user combine several existing map sources into one named multi-map. The spinner lists
 * source ids from the registry. Add appends the chosen id to the comma-terminated text in
 * selectedNames, and Empty resets it. OK splits that text, resolves each id back to a MapConfig,
 * stores the group through MapDatabase and then calls the listener. setListener must have been
 * called before OK is pressed, because a successful save calls listener.onMapCreated directly.
 */
package unnamed;

import android.support.v4.app.FragmentTransaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

public class MultiMapBuilderDialog extends SherlockDialogFragment {
	/**
	 * Holds the chosen map ids, each followed by a comma, for example "A,B,". The trailing comma
	 * lets both the duplicate test in Add and the split in OK treat the last id like every other
	 * id.
	 */
	private StringBuilder selectedNames = new StringBuilder();
	public MapCreatedListener listener;
	private View contentView;

	public static MultiMapBuilderDialog newInstance() {
		MultiMapBuilderDialog frag = new MultiMapBuilderDialog();
		Bundle bundle = new Bundle();
		frag.setArguments(bundle);
		return frag;
	}

	public void setListener(MapCreatedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDestroy() {
		View view = contentView;
		if (view != null)
			ViewCleaner.clean(view);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing on every pause removes the fragment, so the dialog and its unsaved selection
		// do not come back when the screen resumes.
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The inflated view is kept in contentView so that onDestroy can pass it to ViewCleaner.
		View view = contentView = View.inflate(getActivity(), R.layout.multimapbuilder, null);
		final Spinner spinner = (Spinner) view.findViewById(R.id.Sp_ns);
		Button buttonAdd = (Button) view.findViewById(R.id.button1);
		Button buttonEmpty = (Button) view.findViewById(R.id.button2);
		Button buttonOK = (Button) view.findViewById(R.id.buttonOK);
		Button buttonKO = (Button) view.findViewById(R.id.buttonKO);
		final TextView selectedView = (TextView) view.findViewById(R.id.Tv_mapas);
		final EditText nameMap = (EditText) view.findViewById(R.id.Et_mapname);
		// generamos los mapas del spinner
		ArrayList<MapConfig> mapRoot = Aplicacion.instance.mapSourceRegistry.getSources();
		ArrayList<String> root = new ArrayList<String>();
		// Sources whose mapFileName equals "6.0" or "4.1" are left out. Every other source
		// contributes its mapId, so the spinner shows ids, and OK later turns those ids back into
		// sources with findSource.
		for (MapConfig mapa : mapRoot)
			if (!"6.0".equals(mapa.mapFileName) && !"4.1".equals(mapa.mapFileName))
				root.add(mapa.mapId);
		// llenamos el spinner de ns
		String[] aux = new String[root.size()];
		root.toArray(aux);
		ArrayAdapter<String> ad = new ArrayAdapter<String>(getActivity(), R.layout.myspinnertextview, aux);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(ad);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = (String) spinner.getSelectedItem();
				// Wrapping both sides in commas matches whole ids only. With "A,B," selected,
				// adding "B" tests ",A,B," for ",B," and is skipped, while adding "AB" finds no
				// ",AB," and is appended.
				if (!("," + selectedNames.toString()).contains("," + name + ",")) {
					selectedNames.append(name).append(",");
					selectedView.setText(selectedNames.toString());
				}
			}
		});

		buttonEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a reset, OK fails the two-entry check until ids are added again.
				selectedNames = new StringBuilder();
				selectedView.setText(selectedNames.toString());
			}
		});

		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = nameMap.getText().toString();
				if (name != null && name.length() > 0) {
					// generamos el objeto
					OverlayGroup mapa = new OverlayGroup();
					mapa.mapId = name;
					// String.split drops trailing empty strings, so "A,B," gives two entries, "A,"
					// gives one, and an empty builder gives a single empty string.
					String[] selected = selectedNames.toString().split(",");
					// At least two selected ids are required; one id or none shows err_masunmapa.
					if (selected.length > 1) {
						for (String sel : selected) {
							MapConfig mc = Aplicacion.instance.mapSourceRegistry.findSource(sel);
							if (mc != null)
								mapa.getChildren().add(mc);
						}
						// Ids that findSource cannot resolve are skipped, so the save goes ahead
						// when at least one of them resolves.
						if (mapa.getChildren().size() > 0) {
							MapDatabase db = MapDatabase.getInstance();
							// The database is closed in every case. On an exception the error is
							// logged and shown, and the dialog stays open without notifying the
							// listener.
							try {
								db.open();
								db.insertMulti(mapa);
								listener.onMapCreated();
								dismiss();
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
							} finally {
								db.close();
							}
						} else {
							Aplicacion.instance.showToast(R.string.err_masunmapa, Toast.LENGTH_LONG);
						}
					} else {
						Aplicacion.instance.showToast(R.string.err_masunmapa, Toast.LENGTH_LONG);
					}

				} else {
					Aplicacion.instance.showToast(R.string.err_noname, Toast.LENGTH_LONG);
				}
			}
		});

		buttonKO.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});

		// The AlertDialog gets no buttons of its own; every action comes from the four buttons in
		// the inflated layout.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.multi_creator).setView(view);

		return dialog.create();
	}

	public interface MapCreatedListener {
		public void onMapCreated();
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		return display(transaction, tag, false);
	}

	/**
	 * Adds this fragment under tag and commits the transaction. With allowStateLoss true it uses
	 * commitAllowingStateLoss, which does not throw when the activity has already saved its state.
	 * The value returned is whatever the commit call returns.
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

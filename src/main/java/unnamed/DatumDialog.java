/*
 * Reports map-loading problems after a scan. showIssues lists the failed paths in a plain alert
 * and, when some maps have datum errors, also opens a DatumDialog over those map names. The dialog
 * walks the names one at a time through a shared index: Next advances it, OK saves the spinner's
 * datum for the current name through Datums.saveDatum, and Cancel fires the cancel listener given
 * to showIssues. The spinner positions line up with the datums array, which is how a selection
 * maps back to a Datum.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

import unnamed.MapRepository.ScanResult;

/**
 * Dialogo de informe de errores al cargar los mapas
 * 
 *
 */
public class DatumDialog extends AlertDialog{
	/**
	 * Position in names of the map currently shown; starts at 0 and only grows through the Next
	 * button.
	 */
	private int index;
	private Datum[] datums;
	private Spinner datumSpinner;
	private TextView datumText;
	public DatumDialog(final Context context, final ArrayList<String> names) {
		super(context);
		datums=Datums.getDatums();
		

		View view = getLayoutInflater().inflate(R.layout.dialog_datum,null);
		
		setView(view);
		
		datumText= (TextView) view.findViewById(R.id.Tv_texto2);
		// showIssues builds this dialog only when datumErrors has at least one entry, so index 0
		// exists here.
		datumText.setText(context.getString(R.string.map_datum)+"\n"+names.get(index));
		
		datumSpinner = (Spinner) view.findViewById(R.id.spinner1);
		// The adapter is backed by the same datums array, so spinner position i refers to
		// datums[i] in the OK handler.
		ArrayAdapter<Datum> adapter = new ArrayAdapter<Datum>(context, R.layout.myspinnertextview, datums);	
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		datumSpinner.setAdapter(adapter);				
			
		Button bt = (Button)view.findViewById(R.id.Bt_ok);
		bt.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// OK saves the choice for the current name but does not dismiss, so the user can
				// move on with Next and save again for the following map.
				Aplicacion.instance.showToast(context.getString(R.string.datum_saved)+"\n"+names.get(index)+"-->"+datums[datumSpinner.getSelectedItemPosition()].toString(),Toast.LENGTH_LONG);
				Datums.saveDatum(names.get(index), datums[datumSpinner.getSelectedItemPosition()].toString());				
			}
		});
		
		Button btCancel = (Button)view.findViewById(R.id.Bt_cancel);
		btCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatumDialog.this.cancel();				
			}
		});
		
		final Button btnx = (Button)view.findViewById(R.id.Bt_next);
		btnx.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Hides Next before stepping onto the last name: with 3 names, a click at index 1
				// finds 3 <= 3, hides the button, then index becomes 2, the final entry.
				if (names.size()<=index+2)
					btnx.setVisibility(View.INVISIBLE);
				index++;
				datumText.setText(context.getString(R.string.map_datum)+"\n"+names.get(index));
			}
		});
		// With a single name there is nothing to step to, so Next starts hidden.
		if (names.size()<=1)
			btnx.setVisibility(View.INVISIBLE);
	}

	
	/**
	 * Failed paths and datum errors are checked separately, so both dialogs can open together;
	 * cancelEvent is attached only to the datum dialog.
	 */
	public static void showIssues( final ScanResult errors, final Context context, final DialogInterface.OnCancelListener cancelEvent){
		if (errors.failedPaths.size()>0){
		StringBuffer sb = new StringBuffer();				
		sb.append(context.getString(R.string.problems_maps));				
		for (String point : errors.failedPaths){
			// Each failed path is followed by a blank line so entries stay apart in the message.
			sb.append(point).append("\n\n");
		}
			new AlertDialog.Builder(context).setTitle(context.getString(R.string.error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(sb.toString())
				.setOnCancelListener(new DialogInterface.OnCancelListener() {						
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();						
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
		}
		if (errors.datumErrors.size()>0){
			DatumDialog dialog = new DatumDialog(context, errors.datumErrors);
			dialog.setOnCancelListener(cancelEvent);
			dialog.show();
		}
	}
}

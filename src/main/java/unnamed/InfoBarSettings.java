/*
 * Keeps which dashboard field each of the three info-bar slots shows, persisted in shared
 * preferences under datoIzq, datoCen and datoDer. The constructor loads the saved choices;
 * updateFields copies the current DashboardStore values for those fields into six text views on
 * GPS events. showPicker builds a choice list for one slot, and its click handler stores the pick,
 * saves it and refreshes the bar at once. The dialog's item position is used directly as an index
 * into the slot's choice array, so the list built and the array read on click must be the same
 * one.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import unnamed.DashboardStore.DashboardField;
import unnamed.DashboardStore.DashboardGroup;
import unnamed.DashboardStore.DashboardValue;

/**
 * Campos mostrados en la barra de datos (izquierda, centro y derecha) y el dialogo para elegirlos.
 */
public class InfoBarSettings {

	/**
	 * The left slot offers the recording-time, ETA/ETE and sunrise/sunset fields on top of what
	 * the center and right slots offer.
	 */
	private static DashboardField [] leftChoices = {
		DashboardField.TIEMPO_GRABANDO,
		DashboardField.TIEMPO_GRABANDO_MOV,
		DashboardField.ETA,
		DashboardField.ETE,
		DashboardField.PUESTA_SOL,
		DashboardField.SALIDA_SOL,
		DashboardField.VELOCIDAD,
		DashboardField.VELOCIDAD_MEDIA,
		DashboardField.VELOCIDAD_MAXIMA,
		DashboardField.VELOCIDAD_MOV,
		DashboardField.ALTITUD,			
		DashboardField.ALTURA_BAJADA,
		DashboardField.ALTURA_SUBIDA,
		DashboardField.CALORIAS,
		DashboardField.DISTANCIA_DESTINO,					
		DashboardField.DISTANCIA_RECORRIDA,
		DashboardField.PORCENTAJE_RUTA,
		DashboardField.RUMBO_GPS
	};

	private static DashboardField [] rightChoices = {
		DashboardField.VELOCIDAD,
		DashboardField.VELOCIDAD_MEDIA,
		DashboardField.VELOCIDAD_MAXIMA,
		DashboardField.ALTITUD,			
		DashboardField.ALTURA_BAJADA,
		DashboardField.ALTURA_SUBIDA,
		DashboardField.CALORIAS,
		DashboardField.DISTANCIA_DESTINO,					
		DashboardField.DISTANCIA_RECORRIDA,
		DashboardField.PORCENTAJE_RUTA,
		DashboardField.RUMBO_GPS
	};

	private static DashboardField [] centerChoices = {
		DashboardField.VELOCIDAD,
		DashboardField.VELOCIDAD_MEDIA,
		DashboardField.VELOCIDAD_MAXIMA,
		DashboardField.ALTITUD,			
		DashboardField.ALTURA_BAJADA,
		DashboardField.ALTURA_SUBIDA,
		DashboardField.CALORIAS,
		DashboardField.DISTANCIA_DESTINO,					
		DashboardField.DISTANCIA_RECORRIDA,
		DashboardField.PORCENTAJE_RUTA,
		DashboardField.RUMBO_GPS
	};

	public static enum Slot{
		IZQUIERDA,
		CENTRO,
		DERECHA
	}

	/**
	 * Fields currently displayed; set by loadPrefs and replaced by picker clicks before savePrefs
	 * persists them.
	 */
	private DashboardField leftField;
	private DashboardField rightField;
	private DashboardField centerField;

	private DashboardStore info;

	public InfoBarSettings(){
		info = DashboardStore.getInstance();
		loadPrefs();
	}
	
	public void loadPrefs(){		
		SharedPreferences appPrefs=Prefs.getPreferences();	
		// Choices are stored as enum constant names; valueOf throws IllegalArgumentException if a
		// stored string matches no constant. Defaults are moving time left, speed center, distance
		// travelled right.
		String field = appPrefs.getString("datoIzq", DashboardField.TIEMPO_GRABANDO_MOV.name());
		leftField = DashboardField.valueOf(field);
		field = appPrefs.getString("datoCen", DashboardField.VELOCIDAD.name());
		centerField = DashboardField.valueOf(field);
		field = appPrefs.getString("datoDer", DashboardField.DISTANCIA_RECORRIDA.name());
		rightField = DashboardField.valueOf(field);
	}

	public void savePrefs(){
		SharedPreferences.Editor prefsE = Prefs.getPreferences().edit();
		prefsE.putString("datoIzq", leftField.name());
		prefsE.putString("datoCen", centerField.name());
		prefsE.putString("datoDer", rightField.name());
		prefsE.commit();
	}

	public void updateFields(DashboardGroup event, TextView tvLabelIzq, TextView tvDatoIzq, TextView tvLabelCen, TextView tvDatoCen, TextView tvLabelDer, TextView tvDatoDer){
		// Only the GPS group refreshes the bar; any other event leaves the views unchanged.
		if (event == DashboardGroup.GPS){
			DashboardValue val = info.getValue(leftField);
			// A null value from the store leaves whatever text the slot already had.
			if (val!=null){
				tvLabelIzq.setText(val.unit);
				// The unit goes into the label view and label plus value into the data view.
				tvDatoIzq.setText(val.label + val.value);
			}
			val = info.getValue(centerField);
			if (val!=null){
				tvLabelCen.setText(val.unit);
				tvDatoCen.setText(val.label + val.value);
			}
			val = info.getValue(rightField);
			if (val!=null){
				tvLabelDer.setText(val.unit);
				tvDatoDer.setText(val.label + val.value);
			}
		}


	}

	public Dialog showPicker(final Slot slot, final Activity ctx, final TextView tvLabelIzq, final TextView tvDatoIzq, final TextView tvLabelCen, final TextView tvDatoCen, final TextView tvLabelDer, final TextView tvDatoDer){
		DashboardField [] listOfChoices = null;
		switch (slot){
		case IZQUIERDA:
			listOfChoices = leftChoices;
			break;
		case CENTRO:
			listOfChoices = centerChoices;
			break;
		case DERECHA:
			listOfChoices = rightChoices;
			break;

		}

		// Labels are built in the same order as the choice array, so the clicked position maps
		// straight back to a field.
		final String[]dashboardItems=new String[listOfChoices.length];
		for (int i = 0; i < dashboardItems.length;i++)			
			dashboardItems[i]=ctx.getString(listOfChoices[i].labelResId);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (slot){
				case IZQUIERDA:
					// which is the position in the list built from leftChoices above.
					leftField = leftChoices[which];
					break;
				case CENTRO:
					centerField = centerChoices[which];
					break;
				case DERECHA:
					rightField = rightChoices[which];
					break;

				}
				// The new choice is saved first, then the bar is redrawn immediately instead of
				// waiting for the next GPS event.
				savePrefs();
				updateFields(DashboardGroup.GPS, tvLabelIzq, tvDatoIzq, tvLabelCen, tvDatoCen, tvLabelDer, tvDatoDer);										
			}
		};
		// ExportDialog.createDialog receives the labels and the click listener and builds the list
		// dialog returned to the caller.
		ExportDialog dlg = new ExportDialog();	
		Dialog result = dlg.createDialog(ctx, listener, dashboardItems);	
		return result;
	}

}

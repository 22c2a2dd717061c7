/*
 * Wraps view calls from API 11 on. The TargetApi annotations only silence lint, so callers must
 * check the SDK level before calling.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;

public class ViewHelper {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setSoftwareLayer(View view) {
		// A software layer draws the view without hardware acceleration.
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setCalendarShown(android.widget.DatePicker datePicker,boolean b) {
		datePicker.setCalendarViewShown(b);
	}
}

/*
 * Reverse-geocodes a waypoint's position on a new background thread and, when the geocoder returns
 * any match, stores the first match's address lines, one per line, in the waypoint's website
 * field.
 */
package unnamed;

import android.location.Address;
import android.location.Geocoder;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

public class AddressLookup {

	public static void lookupAddress(final Waypoint waypoint) {
		final Geocoder geocoder = new Geocoder(Aplicacion.instance);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					
					List<Address> list = geocoder.getFromLocation(waypoint.latitude, waypoint.longitude, 5);
					// Nothing is written when the thread was interrupted or the lookup finds
					// nothing, and any exception is swallowed below.
					if (!isInterrupted() && list != null && list.size() > 0) {
						Address address = (Address) list.get(0);
						StringBuilder sb = new StringBuilder();
						    int lastAddrIdx = address.getMaxAddressLineIndex();
						    String line = null;
						    for (int i = 0; i <= lastAddrIdx; i++) {
						        line = address.getAddressLine(i);
						        sb.append(line).append('\n');
						    }
						waypoint.website = sb.toString();
					}
				} catch(Exception e) {
				}
			}
		};
		thread.start();
	}

}

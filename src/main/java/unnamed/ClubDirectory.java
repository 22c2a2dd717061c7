/*
 * Keeps a fixed table of known clubs, keyed by exact name, each with drawable ids and a featured
 * flag. getFeaturedClubs filters that table and sorts it by name. syncClub asks the server, on a
 * background thread, which club the signed-in user belongs to. On the handler it compares the
 * answer with the stored multitrack settings and replaces and saves them only when the club
 * differs. The static block fills the map once when the class loads, so both methods always see
 * the full table. The worker thread only sends the request and parses the reply; reading and
 * writing the settings happens in the posted Runnable.
 */
package unnamed;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ClubDirectory
{
	/**
	 * Immutable record for one club; logoId and iconId hold drawable resource ids, and every entry
	 * in the table passes the same drawable for both.
	 */
	public static class Club
	{
		public final boolean featured;
		public final String name;
		public final int logoId;
		public final int iconId;
		
		public Club(String name, int logoId, int iconId, boolean featured)
		{
			this.featured = featured;
			this.name = name;
			this.logoId = logoId;
			this.iconId = iconId;
		}
	}

	/**
	 * Keyed by Club.name exactly as written, case and accents included. A later put with an equal
	 * name replaces the earlier entry. syncClub looks up server-returned names here.
	 */
	public static HashMap<String, Club> clubs = new HashMap<String, Club>();
	static
	{
		Club c;
		// Each entry is keyed by its own name, so a map key and its club's name always match.
		c = new Club("ALICANTE PATINA", R.drawable.aw_logo_alicantepatina, R.drawable.aw_logo_alicantepatina, false); clubs.put(c.name, c);
		c = new Club("MURCIA PATINA", R.drawable.aw_logo_murciapatina, R.drawable.aw_logo_murciapatina, false); clubs.put(c.name, c);
		c = new Club("SEVILLA PATINA", R.drawable.aw_logo_sevillapatina, R.drawable.aw_logo_sevillapatina, false); clubs.put(c.name, c);
		c = new Club("RUTAS X", R.drawable.aw_logo_rutasx, R.drawable.aw_logo_rutasx, false); clubs.put(c.name, c);
		c = new Club("ZARAGOZAROLLER", R.drawable.aw_logo_zaragozaroller, R.drawable.aw_logo_zaragozaroller, false); clubs.put(c.name, c);
		c = new Club("PATINAR POR BADAJOZ", R.drawable.logo_patinarporbadajoz, R.drawable.logo_patinarporbadajoz, false); clubs.put(c.name, c);
		c = new Club("ROLLING LEMONS", R.drawable.aw_logo_rollinglemons, R.drawable.aw_logo_rollinglemons, false); clubs.put(c.name, c);
		c = new Club("GALICIA ROLLERS", R.drawable.aw_logo_galiciarollers, R.drawable.aw_logo_galiciarollers, false); clubs.put(c.name, c);
		// This is the only entry built with featured set to true, so getFeaturedClubs returns a
		// one-element list for this table.
		c = new Club("PATINALMERIA", R.drawable.aw_logo_patinalmeria, R.drawable.aw_logo_patinalmeria, true); clubs.put(c.name, c);
		c = new Club("PATINAJE LEÓN", R.drawable.aw_logo_patinajeleon, R.drawable.aw_logo_patinajeleon, false); clubs.put(c.name, c);
		c = new Club("ELCHE PATINA", R.drawable.aw_logo_elchepatina, R.drawable.aw_logo_elchepatina, false); clubs.put(c.name, c);
		c = new Club("ALEX EJEMPLO", R.drawable.aw_logo_carlosmuller, R.drawable.aw_logo_carlosmuller, false); clubs.put(c.name, c);
		c = new Club("PATÍN URBANO", R.drawable.logo_patinurbano, R.drawable.logo_patinurbano, false); clubs.put(c.name, c);
		c = new Club("BOGOTÁ PATINA", R.drawable.logo_bogotapatina, R.drawable.logo_bogotapatina, false); clubs.put(c.name, c);
		c = new Club("ROLLERS EN MÉXICO", R.drawable.logo_rollersenmexico, R.drawable.logo_rollersenmexico, false); clubs.put(c.name, c);
		c = new Club("TALAVERA PATINA", R.drawable.logo_talaverapatina, R.drawable.logo_talaverapatina, false); clubs.put(c.name, c);
		c = new Club("PATÍNENLÍNEA", R.drawable.logo_patinenlinea, R.drawable.logo_patinenlinea, false); clubs.put(c.name, c);
		c = new Club("SAM Y ROBIN", R.drawable.logo_oriolmarina, R.drawable.logo_oriolmarina, false); clubs.put(c.name, c);
		c = new Club("ROLLERTOUR", R.drawable.logo_montevideorollertour, R.drawable.logo_montevideorollertour, false); clubs.put(c.name, c);
		c = new Club("MAYA ROLLER", R.drawable.logo_dora, R.drawable.logo_dora, false); clubs.put(c.name, c);
		c = new Club("ZONA NORTE ROLLER", R.drawable.logo_znr, R.drawable.logo_znr, false); clubs.put(c.name, c);
		c = new Club("ESCOLA OFICIAL DE PATINATGE", R.drawable.logo_escuela, R.drawable.logo_escuela, false); clubs.put(c.name, c);
		c = new Club("SK4LIFE", R.drawable.logo_sk4life, R.drawable.logo_sk4life, false); clubs.put(c.name, c);
		c = new Club("PATINAMOS!!", R.drawable.logo_patinamos, R.drawable.logo_patinamos, false); clubs.put(c.name, c);
		c = new Club("CONCORDIA PATINA", R.drawable.logo_concordiapatina, R.drawable.logo_concordiapatina, false); clubs.put(c.name, c);
		c = new Club("CERVERA PATINA", R.drawable.logo_cervera, R.drawable.logo_cervera, false); clubs.put(c.name, c);
		c = new Club("CD PATINAR EN SALAMANCA", R.drawable.logo_patinarensalamanca, R.drawable.logo_patinarensalamanca, false); clubs.put(c.name, c);
		c = new Club("THE ROLLERTOURIST", R.drawable.logo_therollertourist, R.drawable.logo_therollertourist, false); clubs.put(c.name, c);
		c = new Club("BUENOS AIRES ROLLERSKATING TOUR", R.drawable.logo_visitingba, R.drawable.logo_visitingba, false); clubs.put(c.name, c);
		c = new Club("LASERENAPATINA", R.drawable.logo_laserenapatina, R.drawable.logo_laserenapatina, false); clubs.put(c.name, c);
		c = new Club("DESPILFARRANDO RUEDAS", R.drawable.logo_despilfarrando, R.drawable.logo_despilfarrando, false); clubs.put(c.name, c);
		c = new Club("AsWings", R.drawable.aw_logo_club_aw, R.drawable.aw_logo_club_aw, false); clubs.put(c.name, c);
	}
	
	/**
	 * Builds a new list on each call. Sorting is needed because HashMap.values() gives no defined
	 * order.
	 */
	public static ArrayList<Club> getFeaturedClubs()
	{
		ArrayList<Club> featured = new ArrayList<Club>();
		for (Club cl : clubs.values()) if (cl.featured)
			featured.add(cl);
		
		Collections.sort(featured, new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				return compareByName((Club) o1, (Club) o2);
			}
			
			public int compareByName(Club a, Club b)
			{
				// Compares lower-cased names using the default locale. For example, "AsWings" and
				// "ALICANTE PATINA" become "aswings" and "alicante patina", and 'l' < 's' puts
				// ALICANTE first.
				return a.name.toLowerCase().compareTo(b.name.toLowerCase());
			}
		});
		
		return featured;
	}

	/**
	 * Read after the response arrives and again inside the posted Runnable; when true, the reply
	 * is dropped and settings are left alone.
	 */
	private boolean cancelled;
	
	/**
	 * Returns at once when there are no credentials. Otherwise it starts a thread and returns
	 * before the request completes. The caller gets no result; the outcome shows only as changed
	 * multitrack settings.
	 */
	public void syncClub()
	{
		if (!Aplicacion.instance.hasCredentials()) return;
		
		// Captured on the calling thread as finals, so the request uses the credentials current at
		// call time even if the settings object is replaced meanwhile.
		final String email = Aplicacion.instance.multitrackSettings.user;
		final String password = Aplicacion.instance.multitrackSettings.password;
		
		new Thread()
		{
			@Override
			public void run()
			{
				CloseableHttpClient con = null;
				try
				{
					con = HttpClientFactory.createClient("https://tracking.example/multitracking4/api/", null, 10000);
					HttpPost request = new HttpPost(ServerAddress.url("https://tracking.example/multitracking4/api/"));
					
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair("email", email));
					postParameters.add(new BasicNameValuePair("password", password));
					// The "do" value selects the server action; all parameters are sent as a
					// URL-encoded UTF-8 form.
					postParameters.add(new BasicNameValuePair("do", "my_club"));
					// Locale.toString sends language and country, such as "es_ES", while
					// FriendManager sends only the language.
					postParameters.add(new BasicNameValuePair("lang", Locale.getDefault().toString()));
					postParameters.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
					if (postParameters != null) request.setEntity(new UrlEncodedFormEntity(postParameters, Consts.UTF_8));
					
					HttpResponse response = con.execute(request);
					// Checked before the body is read, so a cancelled sync skips reading and
					// parsing.
					if (cancelled) return;
					
					String text = EntityUtils.toString(response.getEntity());
					// Parsing runs on the worker thread. A null result is handled in the Runnable
					// by doing nothing.
					final UserProfileParser.UserProfileResult result = new UserProfileParser().parse(text);
					
					Aplicacion.instance.postOnHandler(new Runnable()
					{
						@Override
						public void run()
						{
							if (cancelled) return;
							// Read inside the Runnable, so the comparison uses the settings
							// current when it runs, not when the request started.
							Club club = Aplicacion.instance.multitrackSettings.club;
							
							if (result != null)
							{
								// Error 0 with status 1 means the server named a club. Settings
								// are rebuilt only if no club is stored or the name differs. Every
								// other field is copied and the club becomes
								// clubs.get(result.name), which is null for a name missing from
								// the table.
								if (result.error == 0 && result.status == 1)
								{
									if (club == null || !club.name.equals(result.name))
									{
										// The club has changed
										Aplicacion.instance.setMultitrack(new MultitrackSettings(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, Aplicacion.instance.multitrackSettings.nick, Aplicacion.instance.multitrackSettings.url, Aplicacion.instance.multitrackSettings.birthDate, Aplicacion.instance.multitrackSettings.male, Aplicacion.instance.multitrackSettings.weight, Aplicacion.instance.multitrackSettings.height, Aplicacion.instance.multitrackSettings.activity, clubs.get(result.name), Aplicacion.instance.multitrackSettings.userOk, Aplicacion.instance.multitrackSettings.registrationMillis, Aplicacion.instance.multitrackSettings.subscriptionMillis));
										// Saves the instance field, which setMultitrack has just
										// replaced with the new object.
										Aplicacion.instance.saveMultitrack(Aplicacion.instance.multitrackSettings);
									}
								}
								else if (result.error == 28 || (result.error == 0 && result.status == 2))
								{
									// Error 28, or error 0 with status 2, clears the club. The
									// write happens only if a club is stored, so repeated syncs do
									// not re-save. Any other error/status pair leaves the settings
									// unchanged.
									if (club != null)
									{
										// Clear the stored club
										Aplicacion.instance.setMultitrack(new MultitrackSettings(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, Aplicacion.instance.multitrackSettings.nick, Aplicacion.instance.multitrackSettings.url, Aplicacion.instance.multitrackSettings.birthDate, Aplicacion.instance.multitrackSettings.male, Aplicacion.instance.multitrackSettings.weight, Aplicacion.instance.multitrackSettings.height, Aplicacion.instance.multitrackSettings.activity, null, Aplicacion.instance.multitrackSettings.userOk, Aplicacion.instance.multitrackSettings.registrationMillis, Aplicacion.instance.multitrackSettings.subscriptionMillis));
										Aplicacion.instance.saveMultitrack(Aplicacion.instance.multitrackSettings);
									}
								}
							}
						}
					});						
				}
				catch (Exception ex)
				{
					// A network or parse failure is only logged; no Runnable is posted and the
					// settings stay as they were.
					ex.printStackTrace();
				}
				finally
				{
					// Runs on every path, including the early return after cancellation, so the
					// client is always closed.
					HttpClientUtils.closeQuietly(con);
				}
			}			
		}.start();
	}
}

/*
 * Keeps a process-wide cache of friends keyed by email, restored from a saved bundle when a
 * FriendManager is built and refreshed by fetchFriends. fetchFriends runs two POSTs one after the
 * other on a background thread, one for friends and one for friend requests. It merges and sorts
 * the two lists, saves the result under the same bundle key, and rebuilds the static map on the
 * handler. The listener is held weakly and gets either the merged array or, on failure, a snapshot
 * of the cached map.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcelable;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.Friend;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FriendManager
{
	/**
	 * Static, so every instance shares it. Each constructor adds the saved friends again, and an
	 * equal email overwrites the earlier entry.
	 */
	public static HashMap<String, Friend> friendsById = new HashMap<String, Friend>();
	/**
	 * Emails in sorted order; a TreeSet keeps one copy of each.
	 */
	public static TreeSet<String> friendNames = new TreeSet<String>();
	
	public FriendManager()
	{
		try
		{
			// The "FRIENDS_STATE" key must match the one fetchFriends saves under. The class
			// loader is needed to unmarshal the Friend parcelables.
			Bundle bundle = new BundleStore().loadBundle("FRIENDS_STATE", BundleStore.class.getClassLoader());
			if (bundle != null)
			{
				Parcelable[] friendsData = bundle.getParcelableArray("friends");
				if (friendsData != null)
				{
					for (Parcelable p : friendsData)
					{
						// Any failure here, including a failed cast, is caught below and stops the
						// loop, keeping the entries already added.
						Friend friend = (Friend) p;
						friendsById.put(friend.email, friend);
						friendNames.add(friend.email);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    public interface FriendsListener
    {
    	public void onFriendsLoaded(Friend[] friends);
    }
	
    private boolean cancelled;
    
    /**
     * Returns false, with no callback, when there are no credentials. Otherwise it returns true at
     * once. The listener is later called directly on the worker thread, not posted to the handler.
     */
    public boolean fetchFriends(final FriendsListener listener)
    {
    	if (!Aplicacion.instance.hasCredentials()) return false;
    	
    	// Held weakly so a pending request does not keep the listener alive; if it has been
    	// collected, the result is dropped.
    	final WeakReference<FriendsListener> listenerRef = new WeakReference<FriendsListener>(listener);
    	
    	final String email = Aplicacion.instance.multitrackSettings.user;
    	final String password = Aplicacion.instance.multitrackSettings.password;
    	
        new Thread()
        {
            @Override
            public void run()
            {
            	Friend[] loaded;
            	CloseableHttpClient con = null;
        		try
        		{
        			con = HttpClientFactory.createClient("https://tracking.example/multitracking4/api/", null, 10000);
        			HttpPost request = new HttpPost(ServerAddress.url("https://tracking.example/multitracking4/api/"));
        			
        			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        			postParameters.add(new BasicNameValuePair("email", email));
        			postParameters.add(new BasicNameValuePair("password", password));
        			postParameters.add(new BasicNameValuePair("do", "friends"));
        			// Sends only the language code, such as "es".
        			postParameters.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
        			postParameters.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
        			if (postParameters != null) request.setEntity(new UrlEncodedFormEntity(postParameters, Consts.UTF_8));
               		
               		HttpResponse response = con.execute(request);
               		if (cancelled) return;
               		
               		String text = EntityUtils.toString(response.getEntity());
               		final FriendsParser.FriendsResult friends = new FriendsParser().parse(text);
               		
               		// now we load the requests
        			{
	        			// The first client is closed before the second request; the finally block
	        			// closes the second one.
	        			con.close();
	        			con = HttpClientFactory.createClient("https://tracking.example/multitracking4/api/", null, 10000);
	        			request = new HttpPost(ServerAddress.url("https://tracking.example/multitracking4/api/"));
	        			
	        			postParameters = new ArrayList<NameValuePair>();
	        			postParameters.add(new BasicNameValuePair("email", email));
	        			postParameters.add(new BasicNameValuePair("password", password));
	        			postParameters.add(new BasicNameValuePair("do", "friend_requests"));
	        			postParameters.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
	        			postParameters.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
	        			if (postParameters != null) request.setEntity(new UrlEncodedFormEntity(postParameters, Consts.UTF_8));
	               		
	               		response = con.execute(request);
	               		if (cancelled) return;
	               		
	               		text = EntityUtils.toString(response.getEntity());
	               		final FriendsParser.FriendsResult friends2 = new FriendsParser().parse(text);
	               		
	               		
	               		// merge arrays
	               		final Friend[] merged = new Friend[friends2.friends.length + friends.friends.length];
	               		// Requests come first, then friends. For example, 2 requests and 3 friends
	               		// give length 5, with requests at 0–1 and friends at 2–4. Arrays.sort then
	               		// reorders by Friend's natural ordering.
	               		System.arraycopy(friends2.friends, 0, merged, 0, friends2.friends.length);
	               		System.arraycopy(friends.friends, 0, merged, friends2.friends.length, friends.friends.length);
	               		Arrays.sort(merged);
	               		
		               	BundleStore bundleClone = new BundleStore();
		               	Bundle outBundle = new Bundle();
	        			outBundle.putParcelableArray("friends", merged);
	        			// Persisted from the worker thread, before the in-memory map is updated.
	        			bundleClone.saveBundle(outBundle, "FRIENDS_STATE");
	        			
	               		Aplicacion.instance.postOnHandler(new Runnable()
	               		{
	               			@Override
	               			public void run()
	               			{
	               				// Locks the same object as the fallback snapshot in the catch
	               				// block, so a snapshot never sees a half-rebuilt map.
	               				synchronized (friendsById)
	               				{
	               					// The map is cleared and refilled, while friendNames is only
	               					// added to.
	               					friendsById.clear();
	               					for (Friend f : merged)
	               					{
	               						friendsById.put(f.email, f);
	               						friendNames.add(f.email);
	               					}
	               				}
	               			}
	               		});
		               	
		               	// The listener receives the merged array even if the posted Runnable has
		               	// not run yet.
		               	loaded = merged;
        			}
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        			
    				// On any failure, the listener gets the cached friends in HashMap order
    				// instead.
    				synchronized (friendsById)
    				{
    					loaded = new Friend[friendsById.size()];
    					friendsById.values().toArray(loaded);
    				}
        		}
        		finally
        		{
        			HttpClientUtils.closeQuietly(con);
        		}
        		
        		FriendsListener callback = listenerRef.get();
        		// When cancelled, the early returns above skip the callback entirely, and this
        		// check covers a cancel after the requests.
        		if (callback != null && !cancelled) callback.onFriendsLoaded(loaded);
            }
        }.start();
        
        return true;
    }
}

/*
 * Runs an AsyncTask on the shared thread-pool executor from API 11, else via execute(params).
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskUtils {
	public static void executeAsync(AsyncTask task, Object... params) {
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			task.execute(params);
	}
}

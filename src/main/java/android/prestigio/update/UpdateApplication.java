/*
 * Keeps a static reference to the running Application, set in onCreate, so that code without a
 * Context of its own can reach one through getInstance.
 */
package android.prestigio.update;

import android.app.Application;

public class UpdateApplication extends Application {

	private static UpdateApplication mUpdateApplication;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mUpdateApplication = this;
	}

	public static UpdateApplication getInstance() {
		return mUpdateApplication;
	}
}

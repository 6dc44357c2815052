/*
 * A process-wide settings singleton. Only isShowRateMeOnExit is stored in the private xo_settings
 * preferences, while isUserWon lives only in memory.
 */
package fendevik.studio.libs;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	private static Settings instance = new Settings();

	public boolean isUserWon;
	public boolean isShowRateMeOnExit;
	
	private Settings() {
		isUserWon = false;
		isShowRateMeOnExit = false;
	}

	public static Settings GetInstance() {
		return instance;
	}
	
	public void save(Context context) {
		SharedPreferences sp = context.getSharedPreferences("xo_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("isShowRateMeOnExit", isShowRateMeOnExit);
		// commit writes synchronously before it returns.
		ed.commit();
	}
	
	public void load(Context context) {
		SharedPreferences sp = context.getSharedPreferences("xo_settings", Context.MODE_PRIVATE);
		// Defaults to true when never saved, although the constructor starts it at false.
		isShowRateMeOnExit = sp.getBoolean("isShowRateMeOnExit", true);
	}
}

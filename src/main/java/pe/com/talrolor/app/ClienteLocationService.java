/*
 * Provides a started service whose start command only logs and returns START_STICKY, so the system
 * recreates it after killing it. Binding returns null.
 */
package pe.com.talrolor.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import pe.com.talrolor.app.util.Soucer;

public class ClienteLocationService extends Service {

	private Soucer soucer;

	public ClienteLocationService() {
		this.soucer = new Soucer(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("init", "Init Service");
		return START_STICKY;
	}
}

/*
 * Starts SensorService when a broadcast arrives, unless the start_on_boot preference is false.
 */
package fi.landalor.sittingbreaktimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import fi.landalor.sittingbreaktimer.functionality.SensorService;

public class BootReciever  extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent receivedIntent) {
        // This defaults to true, so the service also starts when the setting has never been saved.
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_on_boot", true)){
	        Intent intent = new Intent(context, SensorService.class);
	        context.startService(intent);
        }
	}
}

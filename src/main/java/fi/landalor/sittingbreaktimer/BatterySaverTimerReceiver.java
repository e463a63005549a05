/*
 * Restarts SensorService from a timer broadcast only when the broadcast's serviceId extra equals
 * the one saved in default preferences, so broadcasts that carry any other id start nothing.
 */
package fi.landalor.sittingbreaktimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import fi.landalor.sittingbreaktimer.functionality.SensorService;

/**
 * Restarts the sensor service when the received broadcast belongs to the
 * currently active service id.
 */

public class BatterySaverTimerReceiver  extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent receivedIntent) {
        Intent intent = new Intent(context, SensorService.class);
        int currentServiceId = PreferenceManager.getDefaultSharedPreferences(context).getInt("serviceId", 1);
        int intentServiceId = receivedIntent.getIntExtra("serviceId", 1);
        // Both reads default to 1, so with no id saved and no extra they match. A saved 3 against
        // an extra of 2 is ignored.
        if(intentServiceId == currentServiceId) {
			intent.putExtra("recently_started", false);
	        intent.putExtra("serviceId", currentServiceId);
	        context.startService(intent);
        }
	}
}

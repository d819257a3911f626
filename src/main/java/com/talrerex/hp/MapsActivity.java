/*
 * Subscribes the shared maps screen to location updates from every provider on resume, with a 1000
 * ms and 10 m minimum, and unsubscribes on pause. providers stays null when onCreate skipped map
 * setup, so no subscription happens then.
 */
package com.talrerex.hp;

public class MapsActivity extends MapsActivityCommon {


    @Override
    protected void onResume() {
        super.onResume();
        if(service != null && providers != null) {
            for(int p = 0; p < providers.size(); p ++)
                service.requestLocationUpdates(providers.get(p), 1000, 10, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(service != null)
            service.removeUpdates(this);
    }
}

/*
 * While resumed, registers for location updates from every provider (1000 ms minimum interval, 10
 * m minimum distance) and sets Station.activity to itself; removes the updates on pause.
 */
package com.talrerex.hp;

public class FindBikeLockActivity extends FindBikeLockActivityCommon {
    @Override
    protected void onResume() {
        super.onResume();
        if(service != null && providers != null) {
            for(int i = 0; i < providers.size(); i ++) {
                service.requestLocationUpdates(providers.get(i), 1000, 10, this);
            }
        }
        Station.activity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (service != null) {
            service.removeUpdates(this);
        }
    }
}

/*
 * Adds location listening to the map screen: each resume registers this activity with every
 * provider and each pause removes it, so updates arrive only while the screen is in front.
 */
package com.talrerex.hp;

public class EBikeMapActivity extends EBikeMapActivityCommon
{
	@Override
	protected void onResume()
	{
		super.onResume();
		if(service != null && providers != null)
		{
			for(int i = 0;i < providers.size();i++)
				service.requestLocationUpdates(providers.get(i), 1000, 10, this);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if(service != null)
			service.removeUpdates(this);
	}
}

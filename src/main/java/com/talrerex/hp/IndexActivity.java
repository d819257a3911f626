/*
 * Uses the common index screen with service startup left empty.
 */
package com.talrerex.hp;

import android.os.Bundle;

public class IndexActivity extends IndexActivityCommon {

	@Override
	protected void startHomeportService(Bundle savedInstanceState) {		
	}

}

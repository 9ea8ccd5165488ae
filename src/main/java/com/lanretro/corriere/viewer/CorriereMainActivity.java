/*
 * Adapts the shared viewer activity for this edition: creation is left to the base class, no
 * observer is registered and no purchasing object is supplied.
 */
package com.lanretro.corriere.viewer;

import android.os.Bundle;

import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.pdfviewer.RCSPurchasing;

public class CorriereMainActivity extends RCSMainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	// No observer is registered for this edition.
	@Override
	protected void registerRCSObserve() {
	}

	@Override
	public RCSPurchasing getPurchasing() {
		// Returning null means this activity offers no purchasing object.
		return null;
	}

}

/*
 * Shows one Remove Ads button as the whole screen. Pressing it asks the shared billing service to
 * buy the "neat_remove_ads" item, but only if a service has been set.
 */
package com.torvonix.play;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Offers the "neat_remove_ads" purchase; its button sends the request to the store.
 */
public class BillingActivity extends Activity {
	/**
	 * This field is static, so every instance of this screen uses the service last passed to
	 * setBillingService.
	 */
	private static BillingService billingService;

	public static void setBillingService(BillingService service) {
		billingService = service;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button removeAdsButton = new Button(this);
		removeAdsButton.setText("Remove Ads");
		removeAdsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (billingService != null) {
					billingService.requestPurchase("neat_remove_ads");
				}
			}
		});
		setContentView(removeAdsButton);
	}
}

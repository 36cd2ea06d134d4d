/*
 * Drives the camera activity with the store's test double: MarketBillingService refuses Remove Ads
 * until sell is called, and reset after each test forgets that sale. Helpers open the purchase
 * screen from the menu, read owned quantities back from the database, count observer log lines and
 * wake the ad thread early.
 */
package com.torvonix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.vending.billing.MarketBillingService;
import com.google.ads.AdView;
import com.torvonix.AdThread;
import com.torvonix.Device;
import com.torvonix.neat_camera.R;
import com.torvonix.play.BillingActivity;
import com.torvonix.play.PurchaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Ads, billing at start, the Remove Ads purchase and the purchase database. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@After
	public void forgetSales() {
		MarketBillingService.reset();
	}

	static LinearLayout ads(NeatCamera camera) {
		return camera.findViewById(R.id.adPlaceHolder);
	}

	/** Opens Remove Ads from the menu and presses its button; the camera screen pauses meanwhile. */
	static void buyRemoveAds(ActivityController<NeatCamera> controller) {
		// Menu item 3 must start BillingActivity. The camera is paused before that screen is
		// built, as it would be when covered, so its billing listener is off during the purchase.
		shadowOf(controller.get()).clickMenuItem(3);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
		controller.pause();
		BillingActivity screen = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
		((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// Runs the answers BillingNotifier posted to the main looper before the camera resumes.
		Device.idle(100);
		controller.resume();
		Device.idle(500);
	}

	static int quantity(Context context, String productId) {
		Cursor cursor = new PurchaseDatabase(context).queryPurchasedItems();
		try {
			while (cursor.moveToNext()) {
				// A product with no row counts as 0 owned.
				if (cursor.getString(0).equals(productId)) return cursor.getInt(1);
			}
			return 0;
		} finally {
			cursor.close();
		}
	}

	/** Observers of earlier tests' screens may still be registered, so lines are counted. */
	static long observerLines(String prefix) {
		return ShadowLog.getLogsForTag("neat camera").stream().filter(log -> log.msg.startsWith(prefix)).count();
	}

	/** The ad thread's 30 s sleep ends early. */
	static void adsTick(NeatCamera camera) {
		camera.adManager.interrupt();
	}

	@Test
	public void aBannerIsShownReloadedAndRemoved() throws Exception {
		ActivityController<NeatCamera> controller = PreviewTest.start();
		NeatCamera camera = controller.get();
		PictureTest.eventually(() -> ads(camera).getChildCount() == 1);
		AdView banner = (AdView) ads(camera).getChildAt(0);
		assertEquals("Ad banner (load 1)", banner.getText().toString());
		Thread adThread = camera.adManager;
		adsTick(camera);
		PictureTest.eventually(() -> banner.getText().toString().equals("Ad banner (load 2)"));

		controller.pause();
		assertEquals(0, ads(camera).getChildCount());
		// the ads resume just as the paused ad thread is about to wait: it still wakes
		Field lock = AdThread.class.getDeclaredField("lock");
		lock.setAccessible(true);
		synchronized (lock.get(adThread)) {
			adsTick(camera);
			PictureTest.eventually(() -> adThread.getState() == Thread.State.BLOCKED);
			camera.adManager.resumeAds();
		}
		PictureTest.eventually(() -> ads(camera).getChildCount() == 1);
		// After finish, one more interrupt must let the ad thread end within two seconds.
		camera.finish();
		adThread.interrupt();
		adThread.join(2000);
		assertFalse(adThread.isAlive());
	}

	@Test
	public void billingAtStartRestoresTransactionsAtMostThreeTimes() {
		Device.standard();
		NeatCamera camera = LaunchTest.launch();
		assertTrue(camera.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		assertTrue(ShadowToast.showedToast("Restoring purchases.."));

		// Clearing the flag makes each call try again. The four calls add only two toasts, because
		// together with the launch's try that makes three.
		camera.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("db_initialized", false).commit();
		int toasts = ShadowToast.shownToastCount();
		for (int i = 0; i < 4; i++) camera.restoreTransactions();
		assertEquals(2, ShadowToast.shownToastCount() - toasts); // the launch made the first try
	}

	@Test
	public void removeAdsIsUnpaidUntilTheStoreSellsIt() throws Exception {
		ActivityController<NeatCamera> controller = PreviewTest.start();
		NeatCamera camera = controller.get();
		buyRemoveAds(controller);
		// Before sell, the store returns quantity 0, so the answer is a cancel, no row is written
		// and the banner comes back on the next tick.
		assertEquals(0, quantity(camera, "neat_remove_ads"));
		adsTick(camera);
		PictureTest.eventually(() -> ads(camera).getChildCount() == 1);

		MarketBillingService.sell("neat_remove_ads");
		buyRemoveAds(controller);
		assertEquals(1, quantity(camera, "neat_remove_ads"));
		adsTick(camera);
		// The real sleep gives the ad thread time to act on the tick, and idle runs what it
		// posted. No banner appears now that one Remove Ads is owned, and none appears after pause
		// and resume either.
		Thread.sleep(200);
		Device.idle(500);
		assertEquals(0, ads(camera).getChildCount());
		controller.pause().resume();
		adsTick(camera);
		Thread.sleep(200);
		Device.idle(500);
		assertEquals(0, ads(camera).getChildCount());
	}

	@Test
	public void onlyRegisteredListenersHearAnswersAndOnlyOwnedItemsCount() throws Exception {
		ActivityController<NeatCamera> controller = PreviewTest.start();
		NeatCamera camera = controller.get();
		String unpaid = "minimal-observer: onPurchaseResponse() product: neat_remove_ads responseCode: RESULT_USER_CANCELED";
		buyRemoveAds(controller); // the camera screen was paused: its observer hears nothing
		// If k stale observers log during the paused purchase, the next purchase adds their k
		// lines plus one from the resumed camera, giving 2k + 1.
		long whilePaused = observerLines(unpaid);

		BillingActivity screen = Robolectric.buildActivity(BillingActivity.class).setup().get();
		((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Device.idle(100);
		assertEquals(2 * whilePaused + 1, observerLines(unpaid));

		PurchaseDatabase database = new PurchaseDatabase(camera);
		assertFalse(database.isNewlyCreated());
		database.updatePurchasedItem("neat_remove_ads", 2);
		assertEquals(2, quantity(camera, "neat_remove_ads"));
		// A row with quantity 0 counts as not owned, so the ads return after resume.
		database.updatePurchasedItem("neat_remove_ads", 0); // refunded: owned no more
		assertEquals(0, quantity(camera, "neat_remove_ads"));
		controller.pause().resume();
		adsTick(camera);
		PictureTest.eventually(() -> ads(camera).getChildCount() == 1);
	}
}

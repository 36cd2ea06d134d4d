/*
 * Billing listener for the camera activity: when billing is supported it asks the activity to
 * restore earlier transactions, and a successful restore sets db_initialized in the activity's
 * private preferences. Purchase responses and purchase state changes are only logged.
 */
package com.torvonix.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.torvonix.CameraUtils;
import com.torvonix.play.PurchaseProduct;
import com.torvonix.play.PurchaseState;
import com.torvonix.play.ResponseCode;
import com.torvonix.play.RestoreResponse;

class PurchaseObserver extends com.torvonix.play.BillingListener {
  final NeatCamera camera;

  public PurchaseObserver(NeatCamera camera, Handler uiHandler) {
    super(camera, uiHandler);
    this.camera = camera;
  }

  @Override
  public void onPurchaseResponse(PurchaseProduct product, ResponseCode responseCode) {
    CameraUtils.logInfo("minimal-observer: onPurchaseResponse() product: %s responseCode: %s ", product.productId, responseCode);
  }

  @Override
  public void onRestoreResponse(RestoreResponse restoreResponse, ResponseCode responseCode) {
    if (responseCode == ResponseCode.RESULT_OK) {
      CameraUtils.logInfo("minimal-observer: completed restore transactions request..");
      // getPreferences uses the activity's own private file, not the default shared preferences,
      // so the flag is kept apart from the settings screen's values and survives its reset; commit
      // writes it synchronously.
      SharedPreferences.Editor editor = camera.getPreferences(Context.MODE_PRIVATE).edit();
      editor.putBoolean("db_initialized", true);
      editor.commit();
    } else {
      CameraUtils.logInfo("minimal-observer: restore transactions error: %s ", responseCode);
    }
  }

  @Override
  public void onPurchaseStateChange(PurchaseState purchaseState, String itemId
      , int quantity, long purchaseTime, String developerPayload) {
    CameraUtils.logInfo("minimal-observer: onPurchaseStateChange() product: %s state : %s ", itemId, purchaseState);
  }

  @Override
  public void onBillingSupported(boolean supported) {
    // When billing is unsupported nothing is requested.
    if (supported) {
      // billing is available, so restore earlier transactions
      camera.restoreTransactions();
    }
  }
}

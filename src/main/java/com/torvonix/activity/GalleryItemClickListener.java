/*
 * Item-click handler that passes only the clicked row's position to the camera activity; the view
 * and row id are ignored.
 */
package com.torvonix.activity;

import android.view.View;
import android.widget.AdapterView;

class GalleryItemClickListener implements AdapterView.OnItemClickListener {
  final NeatCamera camera;

  GalleryItemClickListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onItemClick(AdapterView parent, View view, int pos, long id) {
    camera.onGalleryItemClicked(pos);
  }
}

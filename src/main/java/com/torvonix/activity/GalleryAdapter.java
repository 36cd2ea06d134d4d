/*
 * Supplies gallery list rows that each show their item's text, and keeps every row it builds so
 * later requests for the same position reuse it.
 */
package com.torvonix.activity;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvonix.neat_camera.R;

import java.util.List;

class GalleryAdapter extends ArrayAdapter {
  final NeatCamera camera;
  final LayoutInflater inflater;
  /**
   * Built rows keyed by list position; entries are added and never removed, so a cached row keeps
   * the text it was first built with.
   */
  SparseArray views = new SparseArray();

  GalleryAdapter(NeatCamera camera, Context context,
                 int textViewResourceId, List objects,
                 LayoutInflater inflater) {
    super(context, textViewResourceId, objects);
    this.camera = camera;
    this.inflater = inflater;
  }

  /**
   * convertView is not used; a position is inflated only on its first request, and its text comes
   * from getItem cast to CharSequence.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = (View) views.get(position);
    if (view == null) {
      view = inflater.inflate(R.layout.gallery_item, parent, false);
      TextView textView = (TextView) view.findViewById(R.id.g_item);
      CharSequence text = (CharSequence) this.getItem(position);
      textView.setText(text);
      views.put(position, view);
    }

    return view;
  }

}

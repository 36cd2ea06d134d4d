/*
 * Orders Pair objects by their first element read as a String, ignoring case; ("beta", …) sorts
 * after ("Alpha", …), and other element types throw ClassCastException.
 */
package com.torvonix.activity;

import android.util.Pair;

import java.util.Comparator;

class PairNameComparator implements Comparator {
  final NeatCamera camera;

  PairNameComparator(NeatCamera camera) {
    this.camera = camera;
  }

  public int compareNames(Pair p1, Pair p2) {
    return ((String) p1.first).compareToIgnoreCase((String) p2.first);
  }

  @SuppressWarnings("unchecked")
  public int compare(Object o1, Object o2) {
    return this.compareNames(((Pair) o1), ((Pair) o2));
  }
}

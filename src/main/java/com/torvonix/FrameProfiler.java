/*
 * Measures how long named code sections take, in uptime milliseconds, and logs a summary for each
 * section. beginSection and endSection map a label to a slot through a shared static table. They
 * then stamp the start time, or record a frame, in that slot's ProfileStats, so a section's begin
 * must come before its end. The shared instance is reset by NativeFilters.init and dumped by
 * NativeFilters.release.
 */
package com.torvonix;

import android.os.SystemClock;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;

public class FrameProfiler {

	private static HashMap labelIds = new HashMap();
	private ProfileStats[ ] sections = new ProfileStats[100];
	
	/**
	 * Hands out slots in first-seen order: the first new label gets 0, the next 1, and so on. Once
	 * 100 labels are stored, each further new label gets 99 without being stored, so their timings
	 * mix into that one slot. A null label yields -1, which callers skip.
	 */
	private static synchronized int getLabelId(String label) {
		if (label == null) {
			CameraUtils.logInfo("profile label was null !");
			return -1;
		} else {
			int id = labelIds.size();
			Integer index = (Integer)labelIds.get(label);
			if (index != null) {
				id = index.intValue();
			} else if (id < 100) {
				labelIds.put(label, id);
			} else {
				id = 99;
			}
			return id;
		}
	}

	public FrameProfiler() {
		for (int i=0; i<sections.length; i++) {
			sections[i] = new ProfileStats(this);
		}
	}

	public static FrameProfiler instance = new FrameProfiler();

	public void resetAll() {
		for (int i=0; i<sections.length; i++) 
			sections[i].reset();
	}

	private void markStart(int label) {
		// Keeps the slot index inside the array.
		if (label < sections.length) {
			sections[label].setStartTime(SystemClock.uptimeMillis());
		}
	}

	private void markEnd(int label) {
		if (label < sections.length) {
			sections[label].recordFrame(SystemClock.uptimeMillis());
		}
	}

	public void beginSection(String label) {
		int id = getLabelId(label);
		if (id >= 0) {
			markStart(id);
		}
	}

	public void logAll() {
		// Inverts the label table so each slot can be printed by name; a slot with no stored label
		// prints as null.
		SparseArray idToLabel = new SparseArray();
		Iterator i = labelIds.keySet().iterator();
		while (i.hasNext()) {
			String label = (String)i.next();
			int id = ((Integer)labelIds.get(label)).intValue();
			idToLabel.put(id, label);
		}
		CameraUtils.logInfo("*******************************************");
		for (int j=0; j<sections.length; j++) {
			ProfileStats section = sections[j];
			long avg = section.getAverageTime();
			// A zero maximum marks a slot with no recorded frames, so unused slots stay out of the
			// log.
			if (section.getMaxTime() != 0)
				CameraUtils.logInfo("prof:[%s] avg/frame = %s, min=%s, max=%s, numFrames=%s", idToLabel.get(j), avg, section.getMinTime(), section.getMaxTime(), section.getFrameCount());
		}
	}

	public void endSection(String label) {
		int id = getLabelId(label);
		if (id >= 0) {
			markEnd(id);
		}
	}
	
	/**
	 * The native filters' timings: init starts the sections afresh, release logs them.
	 */
	public static class NativeFilters {
		public static void init() {
			instance.resetAll();
		}

		public static void release() {
			instance.logAll();
		}
	}
}

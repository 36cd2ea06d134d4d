/*
 * Adds up durations for one profiled section: setStartTime marks a start, and recordFrame adds the
 * time since then to the total, the count, the minimum and the maximum.
 */
package com.torvonix;

public class ProfileStats {
	final FrameProfiler profiler;
	
	private long totalTime;
	private long startTime;
	private long minTime;
	private long maxTime;
	private int frameCount;
	
	protected ProfileStats(FrameProfiler profiler) {
		this.profiler = profiler;
	}
	public long getAverageTime() {
		// Integer average, rounded down: 50 ms over 4 frames gives 12, and no frames gives 0.
		return frameCount > 0? totalTime / frameCount: 0;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public int getFrameCount() {
		return frameCount;
	}
	public void recordFrame(long now) {
		long frameTime = now - startTime;
		totalTime += frameTime;
		// Zero stands for no value yet, so the first frame sets both bounds; frames of 12 and then
		// 8 ms give min 8 and max 12.
		if (minTime == 0 || frameTime < minTime)
			minTime = frameTime;
		if (maxTime == 0 || frameTime > maxTime)
			maxTime = frameTime;
		frameCount++;
	}
	public long getMaxTime() {
		return maxTime;
	}
	public long getMinTime() {
		return minTime;
	}
	public void reset() {
		totalTime = startTime = minTime = maxTime = frameCount = 0;
	}
}

/*
 * Shows a settings row with a slider whose value is snapped by clampProgress, displayed as four
 * digits and written to SharedPreferences on every change. onSetInitialValue loads the starting
 * value into currentValue, and onCreateView then builds the row and applies that value to the
 * slider. After that, onProgressChanged keeps currentValue, the value text and the stored value in
 * step.
 */
package com.torvonix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvonix.neat_camera.R;

public class SeekBarPreference
        extends Preference
        implements SeekBar.OnSeekBarChangeListener
{
    private SeekBar slider;
    private TextView labelView;
    private TextView valueView;
    /**
     * Starts at 700, the same fallback used when a stored value is restored.
     */
    private int currentValue = 700;

    /**
     * These are static, so a change affects every instance: the step applies at the next clamp,
     * and the maximum applies when a row is next created.
     */
    public static int progressStep = 5;
    public static int maxProgress = 1400;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Aligns the value to progressStep through CameraUtils.alignDown, then raises anything below
     * 400 to 400, so the result is never under 400.
     */
    private int clampProgress(int progress)
    {
        progress = CameraUtils.alignDown(progress, progressStep);
        progress = Math.max(progress, 400);

        return progress;
    }

    private String formatProgress()
    {
        // Pads the value to four digits, so 700 shows as 0700.
        return String.format("%04d", slider.getProgress());
    }

    private void persistValue(int value)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(getKey(), value);
        editor.commit();
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.seekbar_preference,
                null);

        labelView = (TextView) view.findViewById(R.id.preferenceLabel);
        slider = (SeekBar) view.findViewById(R.id.seekBar);
        valueView = (TextView) view.findViewById(R.id.seekBarValueText);

        labelView.setText(getTitle());

        // The maximum is set before the progress because a SeekBar caps progress at its current
        // maximum, which is 100 by default.
        slider.setMax(maxProgress);
        slider.setProgress(clampProgress(currentValue));
        slider.setOnSeekBarChangeListener(this);

        valueView.setText(formatProgress());

        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seek,
                                  int progress,
                                  boolean fromUser)
    {
        progress = clampProgress(progress);
        seek.setProgress(progress);
        currentValue = progress;
        valueView.setText(formatProgress());

        // Saved with commit, so the value is written before notifyChanged runs.
        persistValue(progress);
        notifyChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek)
    {
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue)
    {
        int initial;

        if (restore)
        {
            initial = getPersistedInt(700);
        }
        else
        {
            // defaultValue must be an Integer here, and it is stored so that the next restore
            // finds it.
            initial = (Integer) defaultValue;
        }

        if (!restore)
        {
            persistInt(initial);
        }

        currentValue = initial;
    }
}

package net.lanvefen.android.subwayforseoul.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slider that unlocks when the user drags its thumb to the end. A release short of the end slides
 * the thumb back to the start.
 */
public class SlideToUnlock extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private OnUnlockListener unlockListener;

    public SlideToUnlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void setMaxProgress(int maxProgress) {
        setMax(maxProgress);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        unlockListener = listener;
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && progress >= getMax() && unlockListener != null) {
            unlockListener.onUnlock();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (getProgress() < getMax()) {
            reset();
        }
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}

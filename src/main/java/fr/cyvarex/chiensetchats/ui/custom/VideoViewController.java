/*
 * Drives a VideoView together with a LinearLayout holding play and pause buttons and a seek bar,
 * listening for clicks, touches, seek-bar drags, surface changes and player prepare and
 * completion. Timing runs through one static handler shared by all instances.
 * ACTION_CLOSE_CONTROLLER hides the panel 3 seconds after the last interaction, and
 * ACTION_UPDATE_PROGRESS refreshes the seek bar every second by reposting itself. Call start with
 * a URI, and forward the host's onResume and onPause so the progress loop starts and stops with
 * it.
 */
package fr.cyvarex.chiensetchats.ui.custom;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import fr.cyvarex.chiensetchats.R;

public class VideoViewController implements View.OnClickListener, MediaPlayer.OnCompletionListener,
                                            View.OnTouchListener,MediaPlayer.OnPreparedListener,
                                            SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener {
    private static final int ACTION_CLOSE_CONTROLLER = 0;
    private static final int ACTION_UPDATE_PROGRESS = 1;

    private VideoView mUiVideoView;
    private LinearLayout mUiLinearControl;
    private ImageButton mUiButtonPlay, mUiButtonPause;
    private SeekBar mUiSeekProgress;

    /**
     * True while the user drags the seek bar; the progress loop then leaves the bar alone so it
     * does not fight the drag.
     */
    private boolean mIsTracking;

    private static Handler sControlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_CLOSE_CONTROLLER:
                    ((LinearLayout) msg.obj).setVisibility(View.GONE);
                    break;

                case ACTION_UPDATE_PROGRESS:
                    VideoViewController controller = (VideoViewController) msg.obj;
                    // The bar's max is the duration in milliseconds, so progress and seekTo
                    // positions use the same unit. For example, 15 s into a 60 s clip gives max
                    // 60000 and progress 15000. Negative values hide the bar instead.
                    if (!controller.mIsTracking) {
                        int current = controller.mUiVideoView.getCurrentPosition();
                        int total = controller.mUiVideoView.getDuration();
                        if (current >= 0 && total >= 0) {
                            controller.mUiSeekProgress.setMax(total);
                            controller.mUiSeekProgress.setProgress(current);
                            controller.mUiSeekProgress.setVisibility(View.VISIBLE);
                        } else {
                            controller.mUiSeekProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Reposted on every pass, even while tracking, so the loop keeps running until
                    // onPause removes it.
                    sendMessageDelayed(obtainMessage(ACTION_UPDATE_PROGRESS, msg.obj), 1000);
                    break;
            }
        }
    };

    public VideoViewController(VideoView uiVideoView, LinearLayout uiLinearControl) {
        mUiVideoView = uiVideoView;
        mUiLinearControl = uiLinearControl;

        mUiButtonPlay = (ImageButton) mUiLinearControl.findViewById(R.id.button_play);
        mUiButtonPause = (ImageButton) mUiLinearControl.findViewById(R.id.button_pause);
        mUiSeekProgress = (SeekBar) mUiLinearControl.findViewById(R.id.seek_progress);

        mUiButtonPlay.setOnClickListener(this);
        mUiButtonPause.setOnClickListener(this);
        mUiSeekProgress.setOnSeekBarChangeListener(this);
        mUiVideoView.setOnTouchListener(this);

        mUiVideoView.getHolder().addCallback(this);
        mUiVideoView.setOnCompletionListener(this);
    }

    public void start(Uri videoUri) {
        mUiVideoView.setVideoURI(videoUri);
        // Playback begins in onPrepared rather than here.
        mUiVideoView.setOnPreparedListener(this);
    }

    public void onResume() {
        mUiVideoView.resume();

        // Removing first keeps a single pending close, so the panel hides 3 seconds after this
        // call.
        sControlHandler.removeMessages(ACTION_CLOSE_CONTROLLER);
        sControlHandler.sendMessageDelayed(sControlHandler.obtainMessage(
                ACTION_CLOSE_CONTROLLER, mUiLinearControl), 3000);

        sControlHandler.sendMessageDelayed(sControlHandler.obtainMessage(
                ACTION_UPDATE_PROGRESS, this), 1000);
    }

    public void onPause() {
        mUiVideoView.pause();
        // Only the progress loop is stopped; a pending close message still hides the panel.
        sControlHandler.removeMessages(ACTION_UPDATE_PROGRESS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_play:
                mUiVideoView.start();
                mUiButtonPause.setVisibility(View.VISIBLE);
                mUiButtonPlay.setVisibility(View.GONE);
                break;

            case R.id.button_pause:
                mUiVideoView.pause();
                mUiButtonPlay.setVisibility(View.VISIBLE);
                mUiButtonPause.setVisibility(View.GONE);
                break;
        }
        // Any button press restarts the 3-second auto-hide countdown.
        sControlHandler.removeMessages(ACTION_CLOSE_CONTROLLER);
        sControlHandler.sendMessageDelayed(sControlHandler.obtainMessage(
                ACTION_CLOSE_CONTROLLER, mUiLinearControl), 3000);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mUiVideoView.start();
        mUiButtonPause.setVisibility(View.VISIBLE);
        // Mirrors the play branch of onClick so the buttons match the playing state.
        mUiButtonPlay.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mUiButtonPlay.setVisibility(View.VISIBLE);
        mUiButtonPause.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each ACTION_DOWN toggles the panel. Hiding it cancels the pending close, and showing it
        // schedules a new close 3 seconds out.
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
            if (mUiLinearControl.getVisibility() == View.VISIBLE) {
                mUiLinearControl.setVisibility(View.GONE);
                sControlHandler.removeMessages(ACTION_CLOSE_CONTROLLER);
            } else {
                sControlHandler.removeMessages(ACTION_CLOSE_CONTROLLER);
                mUiLinearControl.setVisibility(View.VISIBLE);
                sControlHandler.sendMessageDelayed(sControlHandler.obtainMessage(
                        ACTION_CLOSE_CONTROLLER, mUiLinearControl), 3000);
            }
            return true;
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Every surface callback asks the VideoView's parent for a new layout pass.
        mUiVideoView.getParent().requestLayout();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mUiVideoView.getParent().requestLayout();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mUiVideoView.getParent().requestLayout();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // do nothing
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int position = seekBar.getProgress();
        // Seeks only when the chosen position is within the duration, then lets the progress loop
        // resume updating the bar.
        if (position <= mUiVideoView.getDuration()) mUiVideoView.seekTo(position);
        mIsTracking = false;
    }
}

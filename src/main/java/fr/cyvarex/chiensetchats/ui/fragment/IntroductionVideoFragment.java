/*
 * Plays the bundled intro video through VideoViewController, with a subtitle text that an icon
 * shows and hides. A skip button is hidden once the stored "firt_time" flag is true, and until
 * then it has a click listener. The portrait_only and landscape_only resource booleans decide the
 * title and subtitle visibility, the video size, and where skip leads. Sizing runs in a posted
 * runnable after the scroll view is measured. Playback is paused on pause and transitions and
 * resumed on resume.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.ui.MainActivity;
import fr.cyvarex.chiensetchats.ui.custom.VideoViewController;

public class IntroductionVideoFragment extends Fragment implements View.OnClickListener{

    private VideoView mVideo;
    private TextView title,subtitles;
    private Button skipVideo;
    private ImageView mShowSubtitles;
    private boolean showSubtitle;
    private MediaController mMediaController;
    private LinearLayout mUiLinearControl;
    private VideoViewController mUiPlayerController;
    private ScrollView mUiScrollContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video, null);
        mVideo = (VideoView) view.findViewById(R.id.videoView);
        title = (TextView) view.findViewById(R.id.title_video);
        skipVideo = (Button) view.findViewById(R.id.skipVideo);
        mShowSubtitles = (ImageView) view.findViewById(R.id.show_subtitles);
        subtitles = (TextView) view.findViewById(R.id.subtitles);
        mUiScrollContent = (ScrollView) view.findViewById(R.id.scroll_content);
        mUiLinearControl = (LinearLayout) view.findViewById(R.id.linear_control);
        // The controller is built here because onResume, onPause and onCreateAnimation all call
        // it.
        mUiPlayerController = new VideoViewController(mVideo, mUiLinearControl);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        mMediaController = new MediaController(getActivity(), false);
        // Playback starts as soon as the activity is created.
        mUiPlayerController.start(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.video_intro));
        // The flag defaults to false and is not set anywhere in this class. When it is true, the
        // skip button is hidden and the title is hidden in portrait and shown in landscape; with
        // neither boolean set, the title keeps its layout state.
        boolean hasVisitedApp = SimpleStorage.getBoolean(getActivity(), "firt_time", false);
        if (hasVisitedApp) {
            skipVideo.setVisibility(View.GONE);
            if (getResources().getBoolean(R.bool.portrait_only)) {
                title.setVisibility(View.GONE);
            }else if(getResources().getBoolean(R.bool.landscape_only)) {
                    title.setVisibility(View.VISIBLE);
            }

        } else {
            // Only a first visit gets a working skip button.
            skipVideo.setOnClickListener(this);
        }
        // The subtitles start hidden, or visible in landscape, and showSubtitle says which, so
        // the first tap toggles them.
        showSubtitle=false;
        if (getResources().getBoolean(R.bool.portrait_only)){
            subtitles.setVisibility(View.INVISIBLE);
        }else if(getResources().getBoolean(R.bool.landscape_only)){
            subtitles.setVisibility(View.VISIBLE);
            showSubtitle=true;
        }
        mShowSubtitles.setOnClickListener(this);
        // The flag is captured as final for use in the posted runnable.
        final boolean isPortrait=getResources().getBoolean(R.bool.portrait_only);
        // Size the video, skip button and controls once the scroll view has been measured
        mUiScrollContent.post(new Runnable() {
            @Override
            public void run() {
                int w=mUiScrollContent.getWidth();
                int h=mUiScrollContent.getHeight();

                // If the scroll view has no size yet, the layout sizes from the XML are kept.
                if(h>0 && w>0) {
                    ViewGroup.LayoutParams layoutVideo = mVideo.getLayoutParams();
                    ViewGroup.LayoutParams layoutButton = skipVideo.getLayoutParams();
                    ViewGroup.LayoutParams layoutPlayer = mUiLinearControl.getLayoutParams();
                    // In portrait, for w = 900, the video becomes 900 by round(900 × 1.33) = 1197
                    // and the skip button 675. In landscape, for h = 800, the video height becomes
                    // 560 and its width round(560 / 0.75) = 747, which the button and controls
                    // share.
                    if (isPortrait) {
                        layoutVideo.width = w;
                        layoutPlayer.width = w;
                        layoutVideo.height = Math.round(layoutVideo.width * 1.33f);
                        layoutButton.width = Math.round(layoutVideo.width * 0.75f);
                    } else {
                        layoutVideo.height = Math.round(h * 0.7f);
                        layoutVideo.width = Math.round(layoutVideo.height /0.75f);
                        layoutButton.width = layoutVideo.width;
                        layoutPlayer.width = layoutVideo.width;

                    }
                    mVideo.setLayoutParams(layoutVideo);
                    skipVideo.setLayoutParams(layoutButton);
                    mUiLinearControl.setLayoutParams(layoutPlayer);
                }
            }
        });
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Playback is paused for any transition, and the default animation is kept.
        mUiPlayerController.onPause();
        return super.onCreateAnimation(transit, enter, nextAnim);

    }

    @Override
    public void onPause() {
        super.onPause();
        mUiPlayerController.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiPlayerController.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skipVideo: {
                // Portrait swaps MenuFragment into R.id.frame, allowing state loss so a commit
                // after the state is saved does not throw. Landscape starts MainActivity with
                // whichItemOfMenu 2 and does not finish this activity, and with neither boolean
                // set a tap does nothing.
                if (getResources().getBoolean(R.bool.portrait_only)) {
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, new MenuFragment()).commitAllowingStateLoss();
                } else if (getResources().getBoolean(R.bool.landscape_only)) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("whichItemOfMenu", 2);
                    getActivity().startActivity(intent);
                }
                break;
            }
            case R.id.show_subtitles: {
                // showSubtitle tracks the visibility so each tap flips it. Showing the subtitles
                // also scrolls smoothly to their y offset.
                if (showSubtitle) {
                    subtitles.setVisibility(View.INVISIBLE);
                    showSubtitle = false;
                } else {
                    subtitles.setVisibility(View.VISIBLE);
                    showSubtitle = true;
                    mUiScrollContent.smoothScrollTo(0,Math.round(subtitles.getY()));
                }
                break;
            }
        }
    }
}

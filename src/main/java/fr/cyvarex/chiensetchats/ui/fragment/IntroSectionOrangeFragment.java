/*
 * Shows one questionnaire section's introduction, instructions, duration and title for an animal,
 * with an optional how-to video and a link that hands off to the host's orange question list.
 * newInstance packs the section, the questionnaire id and the animal into the arguments, and
 * onCreate reads them back. onCreateView binds the views and builds the VideoViewController, and
 * onActivityCreated fills in the text. The transition hooks decide when the video switch appears:
 * onCreateAnimation hides the video and pauses playback, and onAnimationEnd shows the switch and,
 * for sections with video, flips to the video view. The controller is paused in onPause and during
 * transitions and resumed in onResume.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.Constants;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.ui.custom.VideoViewController;

public class IntroSectionOrangeFragment extends Fragment implements Constants,View.OnClickListener,Animation.AnimationListener {

    private TextView intro_label, intro_text, howTo_label, howTo_text,mTitle,mTime;
    private ImageView button_goToQuestions;
    private Button switch_video_text;
    private VideoView howto_video;
    private LinearLayout goToQuestions,mUiLinearControl;
    private RelativeLayout progress;
    /**
     * The section, questionnaire id and animal are all taken from the arguments in onCreate and
     * are passed unchanged to openListQuestionsOrange.
     */
    private Section mCurrentSection;
    private int idCurrentQuestionnaire;
    private Animal mAnimal;
    private VideoViewController mUiPlayerController;
    private ScrollView mUiScrollContent;
    /**
     * The values go in the arguments Bundle, which the system restores when it rebuilds the
     * fragment; putSerializable means Section and Animal are Serializable.
     */
    public static IntroSectionOrangeFragment newInstance(int idQuestionnaire,Animal animal, Section section) {
        IntroSectionOrangeFragment fragment = new IntroSectionOrangeFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putInt("idQuestionnaire", idQuestionnaire);
        args.putSerializable("animal", animal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From the arguments, which the system keeps when it rebuilds the fragment.
        mCurrentSection = (Section) getArguments().getSerializable("section");
        idCurrentQuestionnaire = getArguments().getInt("idQuestionnaire");
        mAnimal = (Animal) getArguments().getSerializable("animal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_intro_section, null);
        intro_label = (TextView) view.findViewById(R.id.intro_label);
        intro_text = (TextView) view.findViewById(R.id.intro_text);
        howTo_text = (TextView) view.findViewById(R.id.howTo_text);
        howTo_label = (TextView) view.findViewById(R.id.howTo_label);
        goToQuestions = (LinearLayout) view.findViewById(R.id.insertLinkToQuestions);
        switch_video_text=(Button) view.findViewById(R.id.switch_text_video);
        howto_video=(VideoView) view.findViewById(R.id.video_intro_section);
        mTitle=(TextView) view.findViewById(R.id.title_section);
        mTime=(TextView) view.findViewById(R.id.time);
        progress = (RelativeLayout) view.findViewById(R.id.progression);
        mUiLinearControl = (LinearLayout) view.findViewById(R.id.linear_control);
        // The controller drives howto_video through the control bar; it is built here because
        // onResume and onPause call it.
        mUiPlayerController = new VideoViewController(howto_video, mUiLinearControl);
        mUiScrollContent=(ScrollView) view.findViewById(R.id.scroll_content);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        progress.setVisibility(View.GONE);
        setHasOptionsMenu(true);
        // This cast requires the host to be an ActionBarActivity. The up arrow it enables is
        // handled in onOptionsItemSelected.
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A null or empty introduction hides both its label and its text.
        if(mCurrentSection.getIntroduction() != null && mCurrentSection.getIntroduction().length() > 0) {
            intro_text.setText(mCurrentSection.getIntroduction());
        }else {
            intro_label.setVisibility(View.GONE);
            intro_text.setVisibility(View.GONE);
        }

            howTo_text.setText(mCurrentSection.getInstructions());
            mTime.setText(mCurrentSection.getDuration());
        mTitle.setText(mCurrentSection.getTitle());
        // The type is matched ignoring case: "experience" gets the experiment label, and any other
        // value, null included, gets the plain how-to label.
        if ("questionnaire".equalsIgnoreCase(mCurrentSection.getType())) {
            howTo_label.setText(R.string.howTo);
        } else if ("experience".equalsIgnoreCase(mCurrentSection.getType())) {
            howTo_label.setText(R.string.howToExperiment);
        } else {
            howTo_label.setText(R.string.howTo);

        }
        loadLink();

    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // During any transition, enter or exit, playback is paused and the video and switch are
        // hidden; onAnimationEnd later decides whether the switch comes back.
        if (howto_video != null) {
            mUiPlayerController.onPause();
            howto_video.setVisibility(View.GONE);
            switch_video_text.setVisibility(View.GONE);

        }
        // A screen the system rebuilds comes back with no animation: it is set up as at the end
        // of one.
        if (nextAnim == 0) {
            onAnimationEnd(null);
            return null;
        }
        Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        // With this listener set, onAnimationStart and onAnimationEnd run for this fragment's
        // transition.
        anim.setAnimationListener(this);
        return anim;
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiPlayerController.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiPlayerController.onPause();
    }

    /**
     * A single row is added at index 0. Both its button and the container open the same question
     * list.
     */
    protected void loadLink() {
        View v = getLayoutInflater(null).inflate(R.layout.item_link_to_questions, null);
        TextView label = (TextView) v.findViewById(R.id.goTo_label);
        button_goToQuestions = (ImageView) v.findViewById(R.id.button_goToQuestions);
        button_goToQuestions.setOnClickListener(this);
        label.setText(getActivity().getResources().getString(R.string.goToQuestions));
        goToQuestions.addView(v, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        goToQuestions.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_text_video:
                // The tag "video" means the text is showing and a tap should switch to the video;
                // the tag then becomes "text", so the next tap goes back.
                if(switch_video_text.getTag().equals("video")) {
                    howTo_text.setVisibility(View.GONE);
                    howto_video.setVisibility(View.VISIBLE);

                        // Before layout the width is 0 and the XML size is kept. For w = 1000, the
                        // video becomes 700 wide and 525 high (4:3), and the controls, plus a
                        // FrameLayout parent, also become 700 wide.
                        int w=mUiScrollContent.getWidth();
                        if(w>0) {
                            View videoParent = (View) howto_video.getParent();
                            ViewGroup.LayoutParams layoutVideo = howto_video.getLayoutParams();
                            ViewGroup.LayoutParams layoutParentVideo=videoParent.getLayoutParams();
                            ViewGroup.LayoutParams layoutPlayer = mUiLinearControl.getLayoutParams();
                            layoutVideo.width = Math.round(w * 0.7f);
                            layoutVideo.height = Math.round(layoutVideo.width * 0.75f);
                            layoutPlayer.width=layoutVideo.width;
                            if (videoParent instanceof FrameLayout){
                                layoutParentVideo.width=layoutVideo.width;
                                videoParent.setLayoutParams(layoutParentVideo);
                            }
                            howto_video.setLayoutParams(layoutVideo);
                            mUiLinearControl.setLayoutParams(layoutPlayer);
                    }
                    switch_video_text.setTag("text");
                    switch_video_text.setBackgroundResource(R.drawable.footer_video);


                    // The section id chooses the raw video, and any id not listed here falls back
                    // to R.raw.orange_app_historique.
                    if (mCurrentSection.getId().equals("S3_D4")) {
                        howto_video.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.orange_carotte));
                    } else if(mCurrentSection.getId().equals("S5_D4")){
                        howto_video.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.orange_dessert));
                    }else if(mCurrentSection.getId().equals("S1_D3")){
                        howto_video.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.orange_app_note));
                    }else{
                        howto_video.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.orange_app_historique));
                    }
                    // This positions the video at 1 ms without starting playback.
                    howto_video.seekTo(1);
                }else{
                    // Going back to text also hides the player controls.
                    mUiLinearControl.setVisibility(View.GONE);
                    howto_video.setVisibility(View.GONE);
                    howTo_text.setVisibility(View.VISIBLE);
                    switch_video_text.setBackgroundResource(R.drawable.ic_video);
                    switch_video_text.setTag("video");
                }
                break;
            // A tap on the container and a tap on the row's button lead to the same place.
            case R.id.insertLinkToQuestions:
                ((FragmentListener)getActivity()).openListQuestionsOrange(idCurrentQuestionnaire,mAnimal,mCurrentSection);
                break;
            case R.id.button_goToQuestions:
                ((FragmentListener)getActivity()).openListQuestionsOrange(idCurrentQuestionnaire,mAnimal,mCurrentSection);
                break;
            default:
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other items leaves them to the normal menu handling.
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                ret = true;
                break;
            default:
        }
        return ret;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The switch and video stay hidden while the animation runs.
        switch_video_text.setVisibility(View.GONE);
        howto_video.setVisibility(View.GONE);

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The video flag is the string "true". When it matches, the tag is set to "video" before
        // the posted click, so that click takes the switch-to-video branch once the scroll view
        // has a width to size against.
        if (mCurrentSection.getVideo().equals("true")) {
            switch_video_text.setOnClickListener(this);
            switch_video_text.setTag("video");
            // Switch to the video view once the button has been laid out
            switch_video_text.post(new Runnable() {
                @Override
                public void run() {
                    onClick(switch_video_text);
                }
            });
            switch_video_text.setVisibility(View.VISIBLE);
        }else{
            switch_video_text.setVisibility(View.GONE);
        }

    }

    /**
     * No work is needed on repeat.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

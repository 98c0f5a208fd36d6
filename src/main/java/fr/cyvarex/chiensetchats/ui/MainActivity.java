package fr.cyvarex.chiensetchats.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.ui.fragment.AnimalFragment;
import fr.cyvarex.chiensetchats.ui.fragment.ContributionPhotoFragment;
import fr.cyvarex.chiensetchats.ui.fragment.CreditsFragment;
import fr.cyvarex.chiensetchats.ui.fragment.DisplayAnswersFragment;
import fr.cyvarex.chiensetchats.ui.fragment.DisplayStatsFragment;
import fr.cyvarex.chiensetchats.ui.fragment.FragilisationFragment;
import fr.cyvarex.chiensetchats.ui.fragment.IntroSectionOrangeFragment;
import fr.cyvarex.chiensetchats.ui.fragment.IntroductionVideoFragment;
import fr.cyvarex.chiensetchats.ui.fragment.ListQuestionnairesOrangeFragment;
import fr.cyvarex.chiensetchats.ui.fragment.ListQuestionsBlueFragment;
import fr.cyvarex.chiensetchats.ui.fragment.ListQuestionsOrangeFragment;
import fr.cyvarex.chiensetchats.ui.fragment.ListSectionsOrangeFragment;
import fr.cyvarex.chiensetchats.ui.fragment.MenuFragment;
import fr.cyvarex.chiensetchats.ui.fragment.QuestionPagerBlueFragment;
import fr.cyvarex.chiensetchats.ui.fragment.QuestionPagerOrangeFragment;
import fr.cyvarex.chiensetchats.ui.fragment.UserActivitiesFragment;
import fr.cyvarex.chiensetchats.ui.fragment.UserInfosFragment;

/**
 * Hosts every screen past the menu. Each screen opens in the content frame on the back stack; Up
 * and Back pop it, and Back on the first screen leaves. The "whichItemOfMenu" extra names the first
 * screen by its menu number. On a tablet the menu stands beside the content.
 */
public class MainActivity extends ActionBarActivity implements FragmentListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getResources().getBoolean(R.bool.landscape_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.activity_main);

		// Only the erase broadcasts of this app arrive here; its message is for the user.
		IntentFilter intentFilter = new IntentFilter("com.cec.action.ACTION_ERASE_DONE");
		intentFilter.addCategory(getPackageName());
		LocalBroadcastManager.getInstance(this).registerReceiver(mEraseReceiver, intentFilter);

		// General statistics from the server.
		Utils.getStats(this);

		// A recreated activity gets its screens back from the fragment manager.
		if (savedInstanceState == null) {
			// Only the tablet layout has a frame for the menu.
			if (findViewById(R.id.frame_menu) != null) {
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_menu, new MenuFragment()).commit();
			}
			int item = getIntent().getIntExtra("whichItemOfMenu", 0);
			MenuFragment.open(this, item);
			// Without a menu beside it, the store page leaves this activity nothing to show.
			if (item == 5 && findViewById(R.id.frame_menu) == null) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mEraseReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver mEraseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Every screen goes through here. The enter, exit, pop enter and pop exit animations are all
	 * set because IntroSectionOrangeFragment loads whichever one it is given.
	 */
	private void openFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
						R.anim.slide_in_left, R.anim.slide_out_right)
				.replace(R.id.frame, fragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	/**
	 * The Up arrow behaves like the back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void openAnimalInfos(Animal animal) {
		openFragment(AnimalFragment.newInstance(animal, false));
	}

	@Override
	public void openAnimalInfos(Animal animal, boolean update) {
		openFragment(AnimalFragment.newInstance(animal, update));
	}

	@Override
	public void goOtherApps() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.other_apps_uri))));
	}

	@Override
	public void goImportantActualisation() {
		openFragment(new FragilisationFragment());
	}

	@Override
	public void openListSections(Animal animal, Questionnaire questionnaire) {
		openFragment(ListSectionsOrangeFragment.newInstance(animal, questionnaire));
	}

	@Override
	public void openListSections(String animalType, Questionnaire questionnaire) {
		openFragment(ListSectionsOrangeFragment.newInstance(animalType, questionnaire));
	}

	/**
	 * The first argument is the title shown above the answers.
	 */
	@Override
	public void openAnswers(String questionnaireTitle, Section section) {
		openFragment(DisplayAnswersFragment.newInstance(section, questionnaireTitle));
	}

	@Override
	public void openListQuestionsOrange(int idQuestionnaire, Animal animal, Section section) {
		openFragment(ListQuestionsOrangeFragment.newInstance(idQuestionnaire, animal, section));
	}

	@Override
	public void openListQuestionsBlue(int idQuestionnaire) {
		openFragment(ListQuestionsBlueFragment.newInstance(idQuestionnaire));
	}

	/**
	 * The last argument is the id of the question the pager opens on.
	 */
	@Override
	public void openQuestionBlue(int idQuestionnaire, Section section, String idQuestion) {
		openFragment(QuestionPagerBlueFragment.newInstance(idQuestionnaire, section, idQuestion));
	}

	@Override
	public void openQuestionOrange(int idQuestionnaire, Section section, String idQuestion, Animal animal) {
		openFragment(QuestionPagerOrangeFragment.newInstance(idQuestionnaire, section, idQuestion, animal));
	}

	@Override
	public void openStats(int idQuestionnaire, Animal animal, Section section) {
		openFragment(DisplayStatsFragment.newInstance(idQuestionnaire, animal, section));
	}

	@Override
	public void openIntroSection(int idQuestionnaire, Animal animal, Section section) {
		openFragment(IntroSectionOrangeFragment.newInstance(idQuestionnaire, animal, section));
	}

	@Override
	public void goPresentationVideo() {
		openFragment(new IntroductionVideoFragment());
	}

	@Override
	public void goCredits() {
		openFragment(new CreditsFragment());
	}

	@Override
	public void goAnimalsAndYou() {
		openFragment(new UserInfosFragment());
	}

	@Override
	public void goActivities() {
		openFragment(new UserActivitiesFragment());
	}

	@Override
	public void goContributions(final Section section, final Animal animalEntity) {
		openFragment(ContributionPhotoFragment.newInstance(section, animalEntity));
	}

	@Override
	public void setToolBarBackgroundColor(int color) {
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
	}

	@Override
	public void openListQuestionnaires(Animal animal) {
		openFragment(ListQuestionnairesOrangeFragment.newInstance(animal));
	}

	@Override
	public void openListQuestionnaires(String animalType) {
		openFragment(ListQuestionnairesOrangeFragment.newInstance(animalType));
	}
}

/*
 * Lists the photos a section still needs for one animal and records a contribution for each photo
 * the user takes or picks. The section and animal come from the arguments. loadButtonsForPhotos
 * adds one tappable row for each photo key of the section that has no stored contribution for this
 * animal. A tap remembers the row's key and offers camera or gallery. onActivityResult then stores
 * the file as a Contribution, calls Utils.sendImages and rebuilds the rows, so the row for that
 * key disappears. The key and the target file survive recreation through the saved state.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Contribution;
import fr.cyvarex.chiensetchats.objects.Section;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;


public class ContributionPhotoFragment extends Fragment implements View.OnClickListener {
 
	private Section mCurrentSection;
	private TextView mTitleSection;
	private TextView mFeedback_text;
	private LinearLayout insertTakePictures;
	
	private Animal mAnimal;
	/**
	 * Key of the row tapped last. onClick sets it and onActivityResult reads it to label the new
	 * contribution.
	 */
	private String mCurrentPhotoKey;
	/**
	 * Target file on external storage, named <key>_<animalId>.jpg. For example, key "face" and
	 * animal id 7 give face_7.jpg.
	 */
	private File mCurrentPhotoFile;
	
	public static ContributionPhotoFragment newInstance(Section section, Animal animal) {
		ContributionPhotoFragment contributionPhotoFragment = new ContributionPhotoFragment();
		Bundle args = new Bundle();
		args.putSerializable("section", section);
		args.putSerializable("animal", animal);
		contributionPhotoFragment.setArguments(args);

		return contributionPhotoFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From the arguments, which the system keeps when it rebuilds the fragment.
		mCurrentSection = (Section) getArguments().getSerializable("section");
		mAnimal = (Animal) getArguments().getSerializable("animal");
		// The photo asked for, kept while the camera or gallery app is in front.
		if (savedInstanceState != null) {
			mCurrentPhotoKey = savedInstanceState.getString("photoKey");
			mCurrentPhotoFile = (File) savedInstanceState.getSerializable("photoFile");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoKey", mCurrentPhotoKey);
		outState.putSerializable("photoFile", mCurrentPhotoFile);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.fragment_contribution_photographique, null);
		mTitleSection = (TextView) view.findViewById(R.id.title_section);
		mFeedback_text = (TextView) view.findViewById(R.id.feedback_text_contribution);
		insertTakePictures = (LinearLayout) view.findViewById(R.id.insertLinkToTakePicture);
		
		RelativeLayout progress = (RelativeLayout) view.findViewById(R.id.progression);
		// The progress block of this layout is hidden on this screen.
		progress.setVisibility(View.GONE);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		// Add back button
		setHasOptionsMenu(true);
		ActionBarActivity activity = (ActionBarActivity) getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// text
		mTitleSection.setText(mCurrentSection.getTitle());
		// text
		mFeedback_text.setText(mCurrentSection.getFeedback());
		
		// A section without a photo map gets no rows.
		if(mCurrentSection.getPhotosContribution() != null) {
			loadButtonsForPhotos();
		}
	}
	
	protected void loadButtonsForPhotos() {
		// Each key of the map identifies a photo, and its value is the label shown on the row.
		Collection<String> onlyKeys = mCurrentSection.getPhotosContribution().keySet();
		for(Iterator<String> iterator = onlyKeys.iterator(); iterator.hasNext(); ) {
			final String id = iterator.next();
			// If a contribution is already stored for this key and animal, the photo has been
			// given and no row is added.
			Contribution contribution = Contribution.getByKeyAndAnimalId(getActivity(), id, mAnimal.getId());
			if(contribution == null) {
				View v = getLayoutInflater(null).inflate(R.layout.item_link_to_questions, null);
				// The key is kept as the row's tag so onClick can read back which photo was asked
				// for.
				v.setTag(id);
				v.setOnClickListener(this);
				ImageView button = (ImageView) v.findViewById(R.id.button_goToQuestions);
				button.setBackgroundColor(getResources().getColor(R.color.white));
				button.setImageDrawable(getResources().getDrawable(R.drawable.take_picture));
				TextView label = (TextView) v.findViewById(R.id.goTo_label);
				label.setTag(id);
				label.setText(mCurrentSection.getPhotosContribution().get(id));
				// Each row is inserted at index 0, so the rows appear in reverse iteration order.
				insertTakePictures.addView(v,0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		
			case android.R.id.home: {
				getActivity().onBackPressed();
				consumed = true;
				break;
			}
			default: {
				break;
			}
		}
		return consumed;
	}


	/**
	 * Only photo rows get this listener, so the click needs no id check. v is final because the
	 * dialog listener reads its tag later.
	 */
	@Override
	public void onClick(final View v) {
		final CharSequence[] options = { getResources().getString(R.string.takePicture), 
									getResources().getString(R.string.pickPicture) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.modif_picture_label));
		builder.setItems(options, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        if (options[which].equals(getResources().getString(R.string.takePicture))) {
		            Intent takePicture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		            
		            // For the camera the file is chosen now, while the key is known, and the
		            // camera writes straight into it.
		            mCurrentPhotoFile = new File(Environment.getExternalStorageDirectory(), v.getTag() + "_" + mAnimal.getId() + ".jpg");
		            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
		            startActivityForResult(takePicture, 1);
		        }
		        else if (options[which].equals(getResources().getString(R.string.pickPicture))) {
		        	Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		            startActivityForResult(pickPhoto , 2);
		        }
		        else {
		            dialog.dismiss();
		        }
		    }
		});
		// The key is saved before the dialog shows, so either choice finds it in onActivityResult.
		mCurrentPhotoKey = (String) v.getTag();
		builder.show();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == Activity.RESULT_OK) {
	        if(requestCode == 1) {
	        	// The camera already wrote mCurrentPhotoFile, so only its path is recorded with
	        	// the key and the animal id. The rows are cleared before loadButtonsForPhotos
	        	// because that method only adds views, and without the clear the remaining rows
	        	// would appear twice.
	        	Contribution contribution = new Contribution(-1L, mCurrentPhotoKey, mCurrentPhotoFile.getAbsolutePath(), mAnimal.getId(), false);
	        	contribution.insert(getActivity());
	        	insertTakePictures.removeAllViews();
	        	Utils.sendImages(getActivity());
				loadButtonsForPhotos();
	        }
	        else if(requestCode == 2) {
		        // onClick picked no file on the gallery path, so the file is named here from the
		        // saved key, the same way as for the camera.
		        mCurrentPhotoFile = new File(Environment.getExternalStorageDirectory(), mCurrentPhotoKey + "_" + mAnimal.getId() + ".jpg");
		        // A failed copy stores no contribution, so the photo can be asked again.
		        if (!Utils.copyToFile(getActivity(), data.getData(), mCurrentPhotoFile)) {
		            return;
		        }
		        
		        Contribution contribution = new Contribution(-1L, mCurrentPhotoKey, mCurrentPhotoFile.getAbsolutePath(), mAnimal.getId(), false);
	        	contribution.insert(getActivity());
	        	insertTakePictures.removeAllViews();
				Utils.sendImages(getActivity());
	    		loadButtonsForPhotos();
	        }
	    }
	}
}

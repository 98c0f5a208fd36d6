/*
 * Shows one animal's details and lets the user replace its photo from the camera or the gallery.
 * newInstance puts the animal and a flag in the arguments and onCreate reads them back.
 * onCreateView binds the views, and onActivityCreated fills them once the activity and its action
 * bar exist. A photo change goes from takePhoto, through the camera or picker app, to
 * onActivityResult, which stores the new path on the animal, persists it and reloads the picture.
 * The activities row pops the back stack or opens the animal's questionnaire list, depending on
 * the flag.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;

import java.io.File;


public class AnimalFragment extends Fragment implements View.OnClickListener {

	private Animal mAnimal;
	
	private TextView mName;
	private TextView mRaceP;
	private TextView mRaceS;
	private TextView mGenre;
	private TextView mAnnee;
	private TextView mPoids;
	private ImageView mPhoto;
	private RelativeLayout mSeeActivities;
	private Button mChangePhoto;
	
	/**
	 * Starts false but is always overwritten from the arguments in onCreate.
	 */
	private boolean mBackOnActivitiesClicked = false;
	
	public static AnimalFragment newInstance(Animal animal, boolean backOnActivitiesClicked) {
		AnimalFragment animalFragment = new AnimalFragment();
		Bundle args = new Bundle();
		args.putBoolean("backOnActivitiesClicked", backOnActivitiesClicked);
		args.putSerializable("animal", animal);
		animalFragment.setArguments(args);
		return animalFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From the arguments, which the system keeps when it rebuilds the fragment.
		mBackOnActivitiesClicked = getArguments().getBoolean("backOnActivitiesClicked");
		mAnimal = (Animal) getArguments().getSerializable("animal");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_animal, null);
		
		mSeeActivities = (RelativeLayout) view.findViewById(R.id.see_activities);
		mName = (TextView) view.findViewById(R.id.name);
		mRaceP = (TextView) view.findViewById(R.id.raceP);
		mRaceS = (TextView) view.findViewById(R.id.raceS);
		mGenre = (TextView) view.findViewById(R.id.genre);
		mAnnee = (TextView) view.findViewById(R.id.naissance);
		mPoids = (TextView) view.findViewById(R.id.poids);
		mPhoto = (ImageView) view.findViewById(R.id.photo);
		mChangePhoto = (Button) view.findViewById(R.id.changePicture);
		mChangePhoto.setOnClickListener(this);
		mSeeActivities.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		setHasOptionsMenu(true);
		
		// getActivity() is cast here to ActionBarActivity and below to FragmentListener, so a host
		// that is not both throws ClassCastException.
		final ActionBarActivity activity = (ActionBarActivity) getActivity();
		
		((FragmentListener) activity).setToolBarBackgroundColor(getResources().getColor(R.color.blue));
		
		// Add back button
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setTitle(R.string.menu_you);
		
		// With no animal in the arguments the views keep their layout defaults.
		if(mAnimal != null) {
			if(mAnimal.getImage() == null) {
				// The type is compared with the dog string resource, so any other type, cat
				// included, gets the cat placeholder.
				if(mAnimal.getType().equals(getActivity().getResources().getString(R.string.dog))) {
					mPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_dog));
				} else {
					mPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder_cat));
				}
			} else {
				mPhoto.setImageBitmap(Utils.loadImageFromStorage(mAnimal.getImage(), getActivity().getApplicationContext()));
			}
			mName.setText(mAnimal.getName());
			mRaceP.setText(mAnimal.getMainRace());
			mRaceS.setText(mAnimal.getSecondaryRace());
			mAnnee.setText(mAnimal.getBirthYear());
			mGenre.setText(mAnimal.getGenre());
			// The unit is appended with no space, so a weight of 12 reads "12kg".
			mPoids.setText(mAnimal.getWeight() + "kg");
		}
	}
	
	/**
	 * Only the home (up) arrow is handled: it acts like the back key and returns true. Every other
	 * item returns false so another handler can take it.
	 */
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.changePicture: {
				takePhoto();
				break;
			}
			
			case R.id.see_activities: {
				if(mBackOnActivitiesClicked) {
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				} else {
					((FragmentListener)getActivity()).openListQuestionnaires(mAnimal);
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Request code 1 is the camera and 2 is the gallery picker, and onActivityResult tells them
	 * apart by these codes.
	 */
	protected void takePhoto() {
		final CharSequence[] options = { getResources().getString(R.string.takePicture), 
				getResources().getString(R.string.pickPicture) };
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.modif_picture_label));
		builder.setItems(options, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // The chosen entry is matched by its text against the same string resources that
		        // built the list.
		        if (options[which].equals(getResources().getString(R.string.takePicture))) {
		            Intent takePicture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		            // The camera app writes the picture straight to animal_<id>.jpg on external
		            // storage, for example animal_7.jpg for id 7, so the result carries no image
		            // data.
		            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
		            		Environment.getExternalStorageDirectory(), "animal_" + mAnimal.getId() + ".jpg")));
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
		builder.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled or failed result changes nothing.
	    if (resultCode == Activity.RESULT_OK) {
	    	
    		// This is the same name takePhoto gives the camera, so each new photo overwrites the
    		// animal's previous file.
    		File photoToSend = new File(Environment.getExternalStorageDirectory(), "animal_" + mAnimal.getId() + ".jpg");
	        if(requestCode == 1) {
	        	// Only the path is stored because the camera already wrote the file, and update
	        	// persists the animal through the activity.
	        	mAnimal.setImage(photoToSend.getAbsolutePath());
	        	mAnimal.update(getActivity());
	    		
	    		// The path stays the same from one photo to the next, so its cache entry is
	    		// dropped before the bitmap is loaded again.
	    		Utils.removeFromCache(mAnimal.getImage());
		        mPhoto.setImageBitmap(Utils.loadImageFromStorage(mAnimal.getImage(), getActivity().getApplicationContext()));
	        }
	        else if(requestCode == 2) {
		        // Gallery content is copied into the fixed file before it is read back. A failed
		        // copy leaves the current photo whole and changes no image path.
		        if (!Utils.copyToFile(getActivity(), data.getData(), photoToSend)) {
		            return;
		        }
		        
		        // Once the copy succeeds, the same path as for a camera photo is stored.
		        mAnimal.setImage(photoToSend.getAbsolutePath());
		        mAnimal.update(getActivity());
		    		
	    		Utils.removeFromCache(mAnimal.getImage());
		        mPhoto.setImageBitmap(Utils.loadImageFromStorage(mAnimal.getImage(), getActivity().getApplicationContext()));
	        }
	    }
	}
}

/*
 * Shows a full-screen, untitled dialog asking whether the animal is a cat or a dog, and hands the
 * answer to the hosting activity. onCreateDialog builds and styles the window and binds both
 * buttons to this fragment. onClick dismisses the dialog and calls openListQuestionsBlue on the
 * activity, which must implement FragmentListener or the cast throws ClassCastException.
 */
package fr.cyvarex.chiensetchats.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.FragmentListener;

public class ChienOuChatDialog extends DialogFragment implements View.OnClickListener {
	
	public TextView text;
	public RelativeLayout content;
	public Button mCat;
	public Button mDog;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final Dialog dialog = new Dialog(getActivity());
		// requestFeature has to run before setContentView, because Android rejects window features
		// requested after the content is set.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog);
		// With a transparent window background only the blue popup layout shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
		
		content = (RelativeLayout) dialog.findViewById(R.id.popupContent);
		content.setBackgroundColor(getResources().getColor(R.color.blue));
		
		text = (TextView) dialog.findViewById(R.id.myAnswer);
		text.setText(getResources().getString(R.string.chienouchat));
		
		mCat = (Button) dialog.findViewById(R.id.accept_button);
		mCat.setBackgroundColor(getResources().getColor(R.color.blue_dark));
		mCat.setText(getResources().getString(R.string.one_cat));
		
		mDog = (Button) dialog.findViewById(R.id.decline_button);
		mDog.setBackgroundColor(getResources().getColor(R.color.blue_dark));
		mDog.setText(getResources().getString(R.string.one_dog));
		
		mCat.setOnClickListener(this);
		mDog.setOnClickListener(this);
		
		return dialog;
		
    }
	@Override
	public void onClick(View v) {
		// The cat button passes 2 and the dog button passes 3. The dialog is dismissed before the
		// activity opens the list.
		switch (v.getId()) {
			case R.id.accept_button: {//CAT
				dismiss();
				((FragmentListener)getActivity()).openListQuestionsBlue(2);
				break;
			}
			case R.id.decline_button: { //DOG
				dismiss();
				((FragmentListener)getActivity()).openListQuestionsBlue(3);
				break;
			}
			default: {
				break;
			}
		}
	}
}

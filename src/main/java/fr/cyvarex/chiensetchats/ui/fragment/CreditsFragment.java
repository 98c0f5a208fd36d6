/*
 * Shows the credits screen with an erase button that opens EraseDialog through the activity's
 * support fragment manager.
 */
package fr.cyvarex.chiensetchats.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.ui.dialog.EraseDialog;

public class CreditsFragment extends Fragment implements View.OnClickListener {

	private Button mUiButtonErase;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.fragment_credits, null);
		
		mUiButtonErase = (Button) view.findViewById(R.id.button_erase);
		mUiButtonErase.setOnClickListener(this);
		return view;
	}
	
	/**
	 * Only the erase button has this listener, so any click shows the dialog, which is added with
	 * a null tag.
	 */
	@Override
	public void onClick(View v) {
		DialogFragment erase = new EraseDialog();
		erase.show(getActivity().getSupportFragmentManager(), null);
	}
	
}

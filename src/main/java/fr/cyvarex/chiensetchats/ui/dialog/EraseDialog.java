package fr.cyvarex.chiensetchats.ui.dialog;

import android.app.Activity;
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
import fr.cyvarex.chiensetchats.commons.Utils;

/**
 * Modal that asks whether the user's data should be erased. Accepting starts the erase, whose
 * result message comes back to the activity as the ACTION_ERASE_DONE broadcast.
 */
public class EraseDialog extends DialogFragment implements View.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return yesNoDialog(getActivity(), R.string.erase_question, this);
	}

	/**
	 * The blue yes / no modal of layout "dialog" asking the given question; both buttons go to the
	 * listener, which closes it.
	 */
	public static Dialog yesNoDialog(Activity activity, int question, View.OnClickListener listener) {

		final Dialog dialog = new Dialog(activity);
		// The window feature must be requested before setContentView, or Android throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		RelativeLayout content = (RelativeLayout) dialog.findViewById(R.id.popupContent);
		content.setBackgroundColor(activity.getResources().getColor(R.color.blue));

		TextView text = (TextView) dialog.findViewById(R.id.myAnswer);
		text.setText(activity.getResources().getString(question));

		Button accept = (Button) dialog.findViewById(R.id.accept_button);
		accept.setBackgroundColor(activity.getResources().getColor(R.color.blue_dark));
		accept.setText(activity.getResources().getString(R.string.yes));

		Button decline = (Button) dialog.findViewById(R.id.decline_button);
		decline.setBackgroundColor(activity.getResources().getColor(R.color.blue_dark));
		decline.setText(activity.getResources().getString(R.string.no));

		accept.setOnClickListener(listener);
		decline.setOnClickListener(listener);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		// The erase is started before dismissing, while the dialog still has its activity.
		if (v.getId() == R.id.accept_button) {
			Utils.eraseData(getActivity());
		}
		dismiss();
	}
}

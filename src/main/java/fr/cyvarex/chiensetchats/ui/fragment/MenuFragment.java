package fr.cyvarex.chiensetchats.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.FragmentListener;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.ui.MainActivity;
import fr.cyvarex.chiensetchats.ui.dialog.EraseDialog;

/**
 * The app menu. Its entries are numbered in display order, the numbers MainActivity takes as
 * "whichItemOfMenu": 0 you and your animals, 1 important update, 2 activities and tests,
 * 3 presentation video, 4 credits, 5 other apps.
 */
public class MenuFragment extends Fragment implements View.OnClickListener {

    private static final int[] ENTRIES = {R.id.menu_you, R.id.menu_important_actualisation,
            R.id.menu_activities, R.id.menu_video, R.id.menu_credits, R.id.menu_other_apps};

    private Dialog mParticipationDialog;

    /**
     * Opens the menu entry of that number in the host.
     */
    public static void open(FragmentListener listener, int item) {
        switch (item) {
            case 1:
                listener.goImportantActualisation();
                break;
            case 2:
                listener.goActivities();
                break;
            case 3:
                listener.goPresentationVideo();
                break;
            case 4:
                listener.goCredits();
                break;
            case 5:
                listener.goOtherApps();
                break;
            default:
                listener.goAnimalsAndYou();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, null);
        for (int entry : ENTRIES) {
            view.findViewById(entry).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Reaching the menu marks the app visited: the introduction video is no longer shown first.
        SimpleStorage.setBoolean(getActivity(), "firt_time", true);
        // Asked until answered: a dialog closed without an answer is shown again next time.
        if (!SimpleStorage.getBoolean(getActivity(), "dialog_shown", false)) {
            showParticipationDialog();
        }
    }

    /**
     * Beside the content (tablet) the host opens the entry itself; from HomeActivity (phone) the
     * entry opens in MainActivity.
     */
    @Override
    public void onClick(View v) {
        int item = 0;
        while (ENTRIES[item] != v.getId()) {
            item++;
        }
        if (getActivity() instanceof FragmentListener) {
            open((FragmentListener) getActivity(), item);
        } else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("whichItemOfMenu", item);
            startActivity(intent);
        }
    }

    /**
     * Accept stores "send_data" true, decline false; either answer stores "dialog_shown".
     */
    protected void showParticipationDialog() {
        mParticipationDialog = EraseDialog.yesNoDialog(getActivity(), R.string.participation_question,
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleStorage.setBoolean(v.getContext(), "send_data", v.getId() == R.id.accept_button);
                SimpleStorage.setBoolean(v.getContext(), "dialog_shown", true);
                mParticipationDialog.dismiss();
            }
        });
        mParticipationDialog.show();
    }
}

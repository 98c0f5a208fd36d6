/*
 * Shows the home screen: it locks orientation from the portrait_only and landscape_only boolean
 * resources, then fills R.id.frame with the menu fragment when the stored "firt_time" flag is
 * true, and with the introduction video fragment otherwise.
 */
package fr.cyvarex.chiensetchats.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.ui.fragment.IntroductionVideoFragment;
import fr.cyvarex.chiensetchats.ui.fragment.MenuFragment;

public class HomeActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Portrait wins when both resources are true; with neither set, the orientation is left to
		// the system.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		} else if (getResources().getBoolean(R.bool.landscape_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		}
		
        setContentView(R.layout.activity_home);
        // Defaults to false, so a device with nothing stored gets the introduction video.
        boolean hasVisitedApp = SimpleStorage.getBoolean(this, "firt_time", false);
    	if(hasVisitedApp) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new MenuFragment()).commitAllowingStateLoss();    		
    	}else {
    		getSupportFragmentManager().beginTransaction().replace(R.id.frame, new IntroductionVideoFragment()).commitAllowingStateLoss();    	
    	}
	}
}

/*
 * Splash screen that locks orientation, makes sure a user id is stored, and loads the country,
 * breed and questionnaire JSON into Utils statics on a background task. A delayed message on the
 * shared static handler opens the next screen after 3 seconds. Tapping the image sends that
 * message at once, but only after the loader has finished and set sCanClick. The handler chooses
 * HomeActivity or MainActivity from the orientation resources and the stored "firt_time" flag.
 * onDestroy cancels the loader and drops any pending message.
 */
package fr.cyvarex.chiensetchats.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.SimpleStorage;
import fr.cyvarex.chiensetchats.commons.Utils;

public class SplashActivity extends FragmentActivity implements View.OnClickListener {

    private ImageView mUiImage;
    /**
     * Static, so it is reset to false in each onCreate before the loader starts, and onPostExecute
     * sets it to true.
     */
    private static boolean sCanClick;
    private AsyncTask<Void, Void, Void> mLoaderTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		}else if (getResources().getBoolean(R.bool.landscape_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		}
    	
        setContentView(R.layout.activity_splash);

        mUiImage = (ImageView) findViewById(R.id.image_splash);
        mUiImage.setOnClickListener(this);

        sCanClick = false;
        
        // The id is made only once: an empty stored value means none was saved yet. It joins
        // ANDROID_ID with whole minutes since the epoch, e.g. 90,000 ms gives 90000/60000 = 1, so
        // the suffix is "_1".
        String id_user = SimpleStorage.getString(this, "id_user", "");
        if(id_user.equals("")){
            String device_uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String device_id = device_uuid + "_" + (System.currentTimeMillis() / (1000*60));
            SimpleStorage.setString(this, "id_user", device_id);
        }
        mLoaderTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread, so the statics filled here are complete only once
                // onPostExecute runs, and that completion is what allows tap-to-skip.
                Utils.sCountries = Utils.sortHashMap(Utils.getFromJSON(SplashActivity.this, "Pays.json"), true);
                Utils.sRacesC = Utils.sortHashMap(Utils.getFromJSON(SplashActivity.this, "RaceC.json"), false);
                Utils.sRacesD = Utils.sortHashMap(Utils.getFromJSON(SplashActivity.this, "RaceD.json"), false);
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire1.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire2.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire3.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire4.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire5.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire6.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire7.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire8.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire9.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire10.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire11.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire12.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire13.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire14.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire15.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire16.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire17.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire18.json");
                Utils.loadQuestionnaire(SplashActivity.this, "Questionnaire19.json");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                sCanClick = true;
            }
        }.execute();

        // The activity itself is passed as msg.obj so the static handler has a context. What = 0
        // is the only code used, so removeMessages(0) cancels this message.
        sHandler.sendMessageDelayed(sHandler.obtainMessage(0, this), 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the loader, and removing message 0 stops the handler from
        // starting a screen from a destroyed activity.
        if (mLoaderTask != null) mLoaderTask.cancel(true);
        sHandler.removeMessages(0);
    }

    private static Handler sHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Context context = (Context) msg.obj;
    		// Portrait builds always open HomeActivity. Landscape builds skip it for returning
    		// users and open MainActivity with whichItemOfMenu = 2. If neither resource is true,
    		// nothing is started.
    		if (context.getResources().getBoolean(R.bool.portrait_only)) {
    			Intent intent = new Intent(context, HomeActivity.class);
    			context.startActivity(intent);
    		}else if (context.getResources().getBoolean(R.bool.landscape_only)) {
    			boolean hasVisitedApp = SimpleStorage.getBoolean(context, "firt_time", false);
    	    	if(hasVisitedApp) {
    	        	Intent intent = new Intent(context, MainActivity.class);
    	        	intent.putExtra("whichItemOfMenu", 2);
    	        	context.startActivity(intent);
    	        	
    	    	}else{
        			Intent intent = new Intent(context, HomeActivity.class);
        			context.startActivity(intent);
        			

    	    	}
    		}
        }
    };


    @Override
    public void onClick(View v) {
        // Taps before loading ends are ignored. After that, the pending delayed message is
        // replaced by an immediate one, so the next screen opens once.
        if (sCanClick) {
            sHandler.removeMessages(0);
            sHandler.sendMessage(sHandler.obtainMessage(0, this));
        }
    }
}

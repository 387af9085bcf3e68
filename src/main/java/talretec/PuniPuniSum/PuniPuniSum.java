/*
 * Starts the app with a new PuniPuniSumView, built on this activity, as its whole content.
 */
package talretec.PuniPuniSum;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: its content is the game view.
 */
public class PuniPuniSum extends Activity{

@Override
public void onCreate(Bundle savedInstanceState){
	super.onCreate(savedInstanceState);
	setContentView(new PuniPuniSumView(this));
}

}

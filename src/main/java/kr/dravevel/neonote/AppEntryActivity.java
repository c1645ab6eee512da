/*
 * Launches the splash screen and broadcasts an audio status of -1 as a sticky intent, so receivers
 * that register later still get it. It then finishes, which keeps this entry activity off the back
 * stack.
 */
package kr.dravevel.neonote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.dravevel.neonote.app.SplashActivity;
import kr.dravevel.neonote.audio.AudioSetting;

public class AppEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, SplashActivity.class);
	     startActivity(intent);


		Intent audioIntent = new Intent(AudioSetting.AUDIO_ACTION);
		audioIntent.putExtra("AUDIO_STATUS", -1L);
		sendStickyBroadcast(audioIntent);

		finish();
	}
}

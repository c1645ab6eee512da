/*
 * Installs, uses and deletes a German language pack from a local server, all driven through the
 * UI. The pack is a map of file paths to bytes. Its conf points at a character model copied from
 * the bundled English asset and at a lexicon holding the single word bad. The test enters through
 * ResetTranscribeDialogFragment, installs the pack, selects it and runs recognition on it. It then
 * deletes the pack and checks that English is active again, and leaving the screen sets the
 * first-check flag. row finds a list row by its language label, and the server is stopped in
 * finally.
 */
package kr.dravevel.neonote.fragment;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.dialog.ResetTranscribeDialogFragment;
import kr.dravevel.neonote.hwr.HwrCore;
import kr.dravevel.neonote.hwr.HwrCtrl;
import kr.dravevel.neonote.hwr.HwrFileUtil;
import kr.dravevel.neonote.hwr.HwrInk;
import kr.dravevel.neonote.util.PrefHelper;
import replacement.HostServer;
import replacement.LanguagePackServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTranscribeFragmentTest {

	// From the first-start reset dialog, a language pack is installed from the resource server,
	// chosen, recognises and is deleted; leaving the screen records the first check.
	@Test
	public void installsAndChoosesALanguagePack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HwrFileUtil.prepareAnalyzerResource(app);
		PrefHelper pref = PrefHelper.getInstance(app);
		HostServer host = HostServer.start();
		try {
			Map<String, byte[]> pack = new LinkedHashMap<>();
			// The conf paths are relative, so "../resources/de_DE/..." must line up with the
			// resource keys placed beside it in the pack.
			pack.put("conf/de_DE.conf", "text.characters = ../resources/de_DE/ak.res\ntext.lexicon = ../resources/de_DE/lk.res\n".getBytes("UTF-8"));
			pack.put("resources/de_DE/ak.res", asset(app, "resources/en_US/resources/en_US-ak-cur.res"));
			pack.put("resources/de_DE/lk.res", "bad\n".getBytes("UTF-8"));
			// Packs are keyed by language code, and the server is expected to answer requests for
			// de_DE from this map.
			LanguagePackServer.start(host).packs.put("de_DE", pack);

			FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
			// FragmentActivity has no layout of its own, so a frame with the content_frame id is
			// set as its content for the replace to target.
			FrameLayout frame = new FrameLayout(activity);
			frame.setId(R.id.content_frame);
			activity.setContentView(frame);
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ResetTranscribeDialogFragment()).addToBackStack(null).commit();
			shadowOf(activity.getMainLooper()).idle();
			activity.findViewById(R.id.btn_go_reset_transcribe).performClick();
			shadowOf(activity.getMainLooper()).idle();

			ListView list = activity.findViewById(R.id.set_vo_list);
			row(list, "German").findViewById(R.id.vo_setup).performClick();
			// This is the same 60-second poll, over 1200 × 50 ms, ending as soon as de_DE is
			// listed as supported.
			for (int i = 0; i < 1200 && !pref.getHwrSupportLang().contains("de_DE"); i++) {
				Thread.sleep(50);
				shadowOf(activity.getMainLooper()).idle();
			}
			// The download must be the server's first request, so its path fixes the URL the
			// installer builds.
			assertEquals("/resource/res_iink_1.3/de_DE.zip", host.requests.get(0).path);

			row(list, "German").findViewById(R.id.vo_switch).performClick();
			assertEquals("de_DE", pref.getHwrUsingLang());
			// The engine runs with the German conf, so the strokes for "bad" must come back as
			// "bad\n".
			assertEquals("bad\n", HwrCtrl.getInstance().analyzeSync(app, "de_DE", HwrInk.strokes("bad"), 610, 1).getResultPlainText());

			activity.findViewById(R.id.set_vo_edit).performClick();
			row(list, "German").findViewById(R.id.vo_del).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(activity.getMainLooper()).idle();
			assertFalse(new File(HwrCore.getResourcePath(app, HwrCore.ResourceType.de_DE)).exists());
			// Deleting the language in use falls back to en_US.
			assertEquals("en_US", pref.getHwrUsingLang());

			activity.getSupportFragmentManager().popBackStackImmediate();
			// Idling for two seconds lets delayed work from leaving the screen run before the
			// first-check flag is read.
			shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			assertTrue(pref.isIInkFirstCheck());
		} finally {
			host.stop();
		}
	}

	/** The list row showing the language name. */
	private static View row(ListView list, String name) {
		// The loop has no upper bound, so it relies on a row with that label existing.
		for (int i = 0; ; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.vo_language)).getText().toString()))
				return row;
		}
	}

	/**
	 * Reads the whole asset into memory through HostServer.readAll.
	 */
	private static byte[] asset(Application app, String name) throws Exception {
		InputStream in = app.getAssets().open(name);
		byte[] b = HostServer.readAll(in);
		in.close();
		return b;
	}
}

/*
 * Tests the page mail that a pen tick on the paper e-mail symbol sends. setUp clears PrefHelper's
 * static instance, installs a mail app that answers mailto SENDTO and VIEW, starts the pen
 * service, makes note 610 active and connects the pen; tearDown calls TestData.forgetEarlierTests.
 * One test picks the app, To and Cc in the settings screen. The other sets To and Cc directly and
 * picks the app in EmailSelectActivity. Both tick the symbol with tickMailSymbol, wait for the
 * intent with awaitMail and check it with assertMailsThePage.
 */
package kr.dravevel.neonote.ctrl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.broadcast.EmailSelectActivity;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.neonote.service.PenTestSupport;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** E-mail app, To and Cc; the paper e-mail symbol mails the page with them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailJobsTest {
    static final String MAIL = "com.example.mail";
    Application mApp;

    @Before
    public void setUp() throws Exception {
        // PrefHelper keeps the first application's preferences; each test has its own.
        ReflectionHelpers.setStaticField(PrefHelper.class, "sInstance", null);
        mApp = RuntimeEnvironment.getApplication();
        installMailApp();
        // The service is started and the pen set up before the notebook is activated and the pen
        // connects.
        NeoNoteService service = PenTestSupport.startService();
        PenTestSupport.pen(2);
        NoteStore.Notebooks.getActiveNotebookId(mApp, 610, true); // the notebook is already in use
        PenTestSupport.connect(service);
    }

    @After
    public void tearDown() {
        kr.dravevel.neonote.TestData.forgetEarlierTests();
    }

    /**
     * Registers one activity in the MAIL package that matches mailto SENDTO and VIEW intents with
     * the default category, so the app has a mail app to offer.
     */
    void installMailApp() throws Exception {
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        ComponentName compose = new ComponentName(MAIL, MAIL + ".Compose");
        pm.addActivityIfNotPresent(compose);
        IntentFilter mailto = new IntentFilter();
        mailto.addAction(Intent.ACTION_SENDTO);
        mailto.addAction(Intent.ACTION_VIEW);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        pm.addIntentFilterForActivity(compose, mailto);
    }

    /** The pen writes a line on page 3 of note 610, then ticks the page's mail symbol (75,3)-(87,9). */
    void tickMailSymbol() throws Exception {
        // Three dots on page 3, well away from the mail symbol, give the page ink before the tick.
        PenCtrl.getInstance().writeStroke(3, 27, 610, 3, 30f, 40f, 40f, 60f, 50f, 80f);
        // Waits until at least one stroke row is stored, so the page has its ink before the tick
        // arrives.
        PenTestSupport.waitForAtLeast("strokes", null, 1);
        // All three points, x 78 to 80 and y 5 to 7, fall inside the symbol box (75,3)-(87,9).
        PenCtrl.getInstance().writeStroke(3, 27, 610, 3, 78f, 5f, 79f, 6f, 80f, 7f);
    }

    Intent awaitMail() throws InterruptedException {
        // Up to 600 rounds, each advancing the main looper 100 ms and sleeping 50 ms so background
        // work can finish. Started intents for other packages are dropped.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && MAIL.equals(intent.getComponent().getPackageName()))
                return intent;
            Thread.sleep(50);
        }
        // fail throws, so the return below exists only to satisfy the compiler.
        fail("no mail intent");
        return null;
    }

    /** The mail is of page 3 with its ink; no page row stands for "every page". */
    void assertMailsThePage(Intent mail) throws Exception {
        assertEquals(MAIL, mail.getComponent().getPackageName());
        assertArrayEquals(new String[]{"to@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"cc@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        // The subject is printed on failure and must contain _p3_, the page marker.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("_p3_"));
        Uri png = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", png.getScheme());
        // The attached image is read through its content URI and must contain ink pixels, using
        // ShareJobsTest's helpers.
        assertTrue(ShareJobsTest.inkPixels(ShareJobsTest.read(mApp, png)) > 0);
        // No page row with page_number -1 may exist after the mail is sent.
        assertEquals(0, PenTestSupport.count("pages", "page_number=-1"));
    }

    /** The mail app, To and Cc chosen in the e-mail settings are what the paper e-mail symbol uses. */
    @Test
    public void mailSymbolUsesTheAppToAndCcOfTheSettings() throws Exception {
        // The account permission is granted before the settings screen opens.
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.content_frame)).setCurrentItem(DrawerMenu.getDrawerMenuPosition("setting"), false);
        // Each click is followed by idling the main looper so the next view or dialog exists
        // before it is used.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.setting_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.set_email_app).performClick();
        // The app list dialog is now open; its first item is chosen next.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((EditText) main.findViewById(R.id.setting_email_to)).setText("to@mail.example");
        ((EditText) main.findViewById(R.id.setting_email_cc)).setText("cc@mail.example");
        // The settings screen is left with back before the pen ticks, and the chosen package is
        // then checked in the preferences.
        main.onBackPressed();
        assertEquals(MAIL, PrefHelper.getInstance(mApp).getEmailPackageName());

        tickMailSymbol();
        assertMailsThePage(awaitMail());
    }

    /** Without a default app the library asks for one (EmailSelectActivity); "always" sends and keeps it. */
    @Test
    public void mailSymbolWithoutDefaultAppAsksForOne() throws Exception {
        PrefHelper.getInstance(mApp).setEmailTo("to@mail.example");
        PrefHelper.getInstance(mApp).setEmailCc("cc@mail.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tickMailSymbol();
        Intent select = null;
        // Polls for up to 600 rounds for the EmailSelectActivity intent started from the main
        // activity.
        for (int i = 0; i < 600 && select == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null && started.getComponent() != null && EmailSelectActivity.class.getName().equals(started.getComponent().getClassName()))
                select = started;
            Thread.sleep(20);
        }
        assertNotNull(select);
        // Building the activity from the captured intent shows its chooser dialog, taken as the
        // latest dialog.
        Activity activity = Robolectric.buildActivity(EmailSelectActivity.class, select).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((GridView) dialog.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // After the first app in the grid is picked, the positive button sends the mail; the last
        // assertion shows the choice is kept.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertMailsThePage(awaitMail());
        assertEquals(MAIL, PrefHelper.getInstance(mApp).getEmailPackageName());
    }
}

/*
 * Runs MainActivity under Robolectric against a receiver process, built from stubs/Receiver.java
 * and started once for the class on the app's default port. The tests check the form, the order of
 * its validation, the send dialog, and what lands in the receiver's list file. Each test starts
 * from an absent list file, with AsyncTask work run on the calling thread and a freshly launched
 * activity. The helpers build on each other: pick drives a spinner as a user would, openSendDialog
 * fills the form and presses send, and send ticks remember, confirms and reads the result. The
 * main looper is idled after each step that posts work, because dialogs appear only then.
 */
package com.gallenex.cccamconfigforqviartunic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallenex.cccamconfigforqviartunic.dom.Constants;
import com.google.android.material.textfield.TextInputLayout;
import com.weiwangcn.betterspinner.library.BetterSpinner;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Typed into the DES key field for Newcamd lines and compared verbatim with the last field the
     * receiver stores.
     */
    private static final String DES_KEY = "0102030405060708091011121314";
    /**
     * Path handed to the receiver. Line index 0 of the file holds position 1.
     */
    private static final File SERVER_LIST = new File("target/receiver/servers.cfg");
    /**
     * A single process shared by all tests, started in startReceiver and ended in stopReceiver.
     */
    private static Process receiver;

    private MainActivity activity;

    /** Starts the stand-in receiver as the README does, on the port the app posts to. */
    @BeforeClass
    public static void startReceiver() throws Exception {
        // The receiver writes with Files.write, which does not create missing directories, so
        // target/receiver must exist first.
        SERVER_LIST.getParentFile().mkdirs();
        // Uses the same JVM that runs the tests, which launches Receiver.java straight from
        // source.
        String java = System.getProperty("java.home") + "/bin/java";
        // inheritIO lets the list the receiver prints show up in the test output.
        receiver = new ProcessBuilder(java, "stubs/Receiver.java", Constants.QVIART_UNIC_DEFAULT_PORT.toString(), SERVER_LIST.getPath())
                .inheritIO().start();
        // Tries to connect up to 301 times, 100 ms apart, for about 30 s in all. After that the
        // last connect error fails the whole class.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", Constants.QVIART_UNIC_DEFAULT_PORT)) {
                // A successful connect is the sign that the server listens, and try-with-resources
                // closes the socket at once.
                return;
            } catch (Exception e) {
                if (tries == 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopReceiver() {
        // Ends the process so the port is free for the next run.
        receiver.destroy();
    }

    @Before
    public void setUp() {
        // Lets the failure tests assert that no list was ever written, and makes reads start from
        // a fresh file.
        SERVER_LIST.delete();
        // Runs each task's background work immediately on the calling thread instead of on a pool
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Launches after the override, so any task the activity starts uses it.
        launch();
    }

    @Test
    public void screenOpensWithPositionsTypesAndNoFocusedField() {
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        ListAdapter positions = spinner(R.id.spinnerServerPosition).getAdapter();
        // Items run from "1" at index 0 up to "5" at index 4.
        assertEquals(Constants.NUM_MAX_CCCAM_TO_SEND, positions.getCount());
        for (int i = 0; i < positions.getCount(); i++) {
            assertEquals(String.valueOf(i + 1), positions.getItem(i));
        }
        ListAdapter types = spinner(R.id.spinnerCccamType).getAdapter();
        assertEquals(2, types.getCount());
        assertEquals("Cccam", types.getItem(0));
        assertEquals("Newcamd", types.getItem(1));
        // No text field holds focus at start, because the focus layout takes it.
        assertTrue(activity.findViewById(R.id.linearLayout_focus).isFocused());
    }

    @Test
    public void pickingTheTypeTogglesAndEmptiesTheDesKey() {
        TextView desKey = text(R.id.txtCccamDesKey);
        TextView password = text(R.id.txtCccamPasswd);
        // Index 1 is Newcamd, which enables the DES key field and turns the password's IME action
        // to Next so the keyboard moves on to that field.
        pick(R.id.spinnerCccamType, 1);
        assertTrue(desKey.isEnabled());
        assertEquals(EditorInfo.IME_ACTION_NEXT, password.getImeOptions());
        desKey.setText(DES_KEY);
        // Switching back to Cccam disables and clears the key, and the password becomes the last
        // field again with Done.
        pick(R.id.spinnerCccamType, 0);
        assertFalse(desKey.isEnabled());
        assertEquals("", desKey.getText().toString());
        assertEquals(EditorInfo.IME_ACTION_DONE, password.getImeOptions());
    }

    @Test
    public void sendButtonStopsAtTheFirstEmptyField() {
        // On an empty form only the first failing field, the position, is flagged; type stays
        // clear because checking stopped there.
        activity.findViewById(R.id.fabSend).performClick();
        assertError(true, R.id.lblServerPosition);
        assertError(false, R.id.lblCccamType);

        // Once position and Newcamd are picked, the error moves on to the server field.
        pick(R.id.spinnerServerPosition, 0);
        pick(R.id.spinnerCccamType, 1);
        activity.findViewById(R.id.fabSend).performClick();
        assertError(false, R.id.lblServerPosition);
        assertError(true, R.id.lblCccamServer);

        // With an empty DES key, the Newcamd-only check fails and no dialog opens.
        fill("");
        activity.findViewById(R.id.fabSend).performClick();
        assertError(false, R.id.lblCccamServer);
        assertError(true, R.id.lblCccamDesKey);
        assertNull(ShadowDialog.getLatestDialog());

        text(R.id.txtCccamDesKey).setText(DES_KEY);
        activity.findViewById(R.id.fabSend).performClick();
        assertError(false, R.id.lblCccamDesKey);
        // When every field is valid, the send dialog opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sendDialogNeedsTheReceiverIp() {
        // Position 2, Newcamd, with an empty receiver IP.
        AlertDialog dialog = openSendDialog(2, 1, "");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(((TextInputLayout) dialog.findViewById(R.id.lblServerIp)).getError() != null);
        // A missing IP keeps the dialog open. The negative button closes it once the looper runs.
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sendsTheNewcamdLineAtItsPosition() throws Exception {
        // Position 2 lands at file index 1, with the fields rejoined by single spaces.
        assertEquals(activity.getString(R.string.sending_ok), send(2, 1, "127.0.0.1"));
        assertEquals("N: server.example 12000 user pass " + DES_KEY,
                Files.readAllLines(SERVER_LIST.toPath()).get(1));
    }

    @Test
    public void aScreenRecreatedDuringTheSendShowsItsResult() {
        List<Runnable> sends = new ArrayList<>();
        // Queues the send instead of running it, so the activity can be recreated while the task
        // is still pending.
        ShadowPausedAsyncTask.overrideExecutor(sends::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        openSendDialog(1, 0, "127.0.0.1").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns the new instance. The queued task runs only after that.
        activity = controller.recreate().get();
        sends.get(0).run();
        idle();
        Dialog result = ShadowDialog.getLatestDialog();
        // The result dialog's context wraps the activity twice, and unwrapping both layers must
        // give the new activity rather than the destroyed one.
        assertSame(activity, ((ContextWrapper) ((ContextWrapper) result.getContext()).getBaseContext()).getBaseContext());
        assertEquals(activity.getString(R.string.sending_ok), ((TextView) result.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void failedSendsShowTheFailure() {
        // nothing listens there
        assertEquals(activity.getString(R.string.sending_fail), send(1, 0, "127.0.0.2"));
        // the receiver refuses a line with a blank inside a field
        text(R.id.txtCccamUser).setText("two words");
        // Neither post writes anything, so the file deleted in setUp is still absent.
        assertEquals(activity.getString(R.string.sending_fail), send(1, 0, "127.0.0.1"));
        assertFalse(SERVER_LIST.exists());
    }

    @Test
    public void noNetworkShowsTheSnackbarAndSendsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Utils.isConnected return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AlertDialog dialog = openSendDialog(1, 0, "127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.no_network_connection), snackbar.getText().toString());
        // The snackbar takes the place of the post, and the receiver never wrote a list.
        assertFalse(SERVER_LIST.exists());
    }

    @Test
    public void rememberedReceiverReachesTheNextLaunchAndCccamLineIsSent() throws Exception {
        // send ticks remember, so the IP should be kept for the next launch.
        send(1, 0, "127.0.0.1");
        assertEquals("C: server.example 12000 user pass", Files.readAllLines(SERVER_LIST.toPath()).get(0));

        // A new activity must show the saved IP with the box ticked. A null ip leaves the field as
        // loaded.
        launch();
        AlertDialog dialog = openSendDialog(1, 0, null);
        assertEquals("127.0.0.1", ((TextView) dialog.findViewById(R.id.txtServerIp)).getText().toString());
        CheckBox remember = dialog.findViewById(R.id.chbRememberConfig);
        assertTrue(remember.isChecked());
        // Unticking before sending should drop the saved IP, so the third launch shows an empty
        // field and an unticked box.
        remember.setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        launch();
        dialog = openSendDialog(1, 0, null);
        assertEquals("", ((TextView) dialog.findViewById(R.id.txtServerIp)).getText().toString());
        assertFalse(((CheckBox) dialog.findViewById(R.id.chbRememberConfig)).isChecked());
    }

    @Test
    public void interstitialShowsOnTheSecondOk() {
        // The first OK on the result shows no interstitial. The second OK logs exactly one show
        // under the InterstitialAd tag.
        send(1, 0, "127.0.0.1");
        okResult();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        send(1, 0, "127.0.0.1");
        okResult();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    /**
     * setupActivity runs create through resume, and idling then delivers posted work such as the
     * ad load callback.
     */
    private void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    private void idle() {
        // The paused looper runs posted messages only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private BetterSpinner spinner(int id) {
        return activity.findViewById(id);
    }

    /** Picks an item from the spinner's list as a user does. */
    private void pick(int id, int position) {
        BetterSpinner spinner = spinner(id);
        // The list must be shown and laid out before a row can be selected. performCompletion then
        // takes that row as a tap on it would.
        spinner.showDropDown();
        idle();
        spinner.setListSelection(position);
        spinner.performCompletion();
    }

    /**
     * A valid line that the receiver stores as "server.example 12000 user pass".
     */
    private void fill(String desKey) {
        text(R.id.txtCccamServer).setText("server.example");
        text(R.id.txtCccamPort).setText("12000");
        text(R.id.txtCccamUser).setText("user");
        text(R.id.txtCccamPasswd).setText("pass");
        text(R.id.txtCccamDesKey).setText(desKey);
    }

    private void assertError(boolean shown, int layoutId) {
        // A non-null error on the TextInputLayout means the field was flagged.
        assertEquals(shown, ((TextInputLayout) activity.findViewById(layoutId)).getError() != null);
    }

    /** Fills the form with a valid line, presses send and types the IP unless it is null. */
    private AlertDialog openSendDialog(int position, int type, String ip) {
        pick(R.id.spinnerServerPosition, position - 1);
        pick(R.id.spinnerCccamType, type);
        // Fills only an empty form, so text a test has already changed, such as a user containing
        // a blank, is kept.
        if (text(R.id.txtCccamServer).getText().length() == 0) {
            // Type 1, Newcamd, needs a DES key, while Cccam gets an empty one.
            fill(type == 1 ? DES_KEY : "");
        }
        activity.findViewById(R.id.fabSend).performClick();
        idle();
        // After the click, the send dialog is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (ip != null) {
            ((TextView) dialog.findViewById(R.id.txtServerIp)).setText(ip);
        }
        return dialog;
    }

    /** Sends with the box ticked and returns the message of the result dialog. */
    private String send(int position, int type, String ip) {
        // Ticks remember on every send, so later launches see the IP.
        AlertDialog dialog = openSendDialog(position, type, ip);
        ((CheckBox) dialog.findViewById(R.id.chbRememberConfig)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The result dialog is now the latest one, and its message is sending_ok or sending_fail.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void okResult() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}

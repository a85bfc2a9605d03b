package com.lordetec.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lordetec.switches.ui.login.LoginActivity;

import device.Switcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the app, started as a user starts it: launcher, login, connect dialog, menu and
 * buttons, against the stand-in switcher on 127.0.0.1. MainActivity is never destroyed here: its
 * onDestroy ends the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private ServerSocket server;
    private Switcher device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startDevice() throws IOException {
        // TcpClient posts only when this static handler is non-null. Clearing it keeps a handler
        // left by an earlier test out of this one.
        MainActivity.mHandler = null;
        server = new ServerSocket();
        // Set before bind, so each test can bind port 4001 again while the previous test's socket
        // on that port is still closing.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", TcpClient.SERVER_PORT));
        // The name contains 1616, which gives 16 inputs and 16 outputs, as the grid counts below
        // expect.
        device = new Switcher("HDMI1616");
        // accept blocks, so serving runs on its own thread. Closing server in stopDevice makes
        // serve return.
        new Thread(() -> device.serve(server)).start();
    }

    @After
    public void stopDevice() throws IOException {
        server.close();
        // Also ends the connections the app opened, so the app's reader loop stops.
        device.close();
    }

    private void start(boolean child) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(child ? R.id.child : R.id.administrator).performClick();
        // Robolectric does not start the next activity itself. The recorded intent is used to
        // build MainActivity.
        Intent intent = shadowOf(login).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(300);
    }

    /** The next start of the app; the connection of the first one ends, as it does with its process. */
    private void restart() throws IOException {
        // Closing the device's side ends the old TcpClient's reading. The new start then uses
        // whatever address the first start saved.
        device.close();
        start(false);
    }

    /** Types the address into the connect dialog and taps ok. */
    private void typeAddress(String address) {
        // The cast fails unless the newest dialog is the connect dialog.
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.address)).setText(address);
        dialog.findViewById(R.id.negativeButton).performClick();
    }

    /** First start as administrator: connect to the device and wait for its names. */
    private void connect() {
        start(false);
        typeAddress("127.0.0.1");
        // SCENE1 and IN1 are the Switcher's default names. When both appear, the scene-name and
        // input-name replies have reached the UI.
        waitFor(() -> "SCENE1".equals(text(R.id.scene_call1)) && "IN1".equals(button(inputGrid(), 0).getText().toString()));
        idle(900);
    }

    private void idle(long millis) {
        // Example: idle(300) is 15 steps, giving 300 ms of looper time and about 300 ms of real
        // time.
        for (long t = 0; t < millis; t += 20) {
            step();
        }
    }

    private void step() {
        // Runs the main-looper messages due in the next 20 ms, including those TcpClient posts
        // through the handler. The sleep gives the socket threads real time to send and answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void waitFor(BooleanSupplier done) {
        // The wait is bounded by real time, not looper time: after 8 seconds the assertion fails
        // and its message lists every command the device received.
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; the device received " + device.received, System.currentTimeMillis() < end);
            step();
        }
    }

    private void waitForCommand(String line) {
        // Matches whole lines only, because the Switcher trims each line and stores it. For
        // example, "SW 2 2" does not match "SW 2 2 3".
        waitFor(() -> device.received.contains(line));
    }

    /** How often the device has received this line. */
    private long times(String line) {
        return device.received.stream().filter(line::equals).count();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private GridView inputGrid() {
        return activity.findViewById(R.id.input_btn);
    }

    private GridView outputGrid() {
        return activity.findViewById(R.id.output_btn);
    }

    /**
     * Grid position 0 is input or output 1 in the device's commands. Position 2, for example, is
     * output 3.
     */
    private static Button button(GridView grid, int position) {
        return (Button) grid.getChildAt(position);
    }

    private void tapInput(int position) {
        GridView grid = inputGrid();
        // Goes through the grid's item click listener, as a touch on an item would. The position
        // is also passed as the row id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle(100);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    /** Taps the shown button that has this label. */
    private void tapLabel(int label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also finds labels that only contain the text, so the list is narrowed
        // to exact matches. get() throws when no view matches exactly.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.stream().filter(v -> ((TextView) v).getText().toString().equals(activity.getString(label))).findFirst().get().performClick();
        idle(100);
    }

    private int background(View view) {
        // The drawable resource the background was created from, as Robolectric recorded it; for a
        // marked button this is R.drawable.input_btn_sel.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private PopupWindow openMenu() {
        tap(R.id.menu_item);
        // The menu is a PopupWindow, not part of the activity's view tree, so it is found through
        // the application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void choose(int menuEntry) {
        openMenu().getContentView().findViewById(menuEntry).performClick();
        idle(100);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void answerSceneDialog(int button) {
        // Scene calls and saves ask for confirmation in an androidx AlertDialog: BUTTON_POSITIVE
        // confirms and BUTTON_NEGATIVE cancels.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle(100);
    }

    @Test
    public void childLoginHidesThreeMenuEntries() {
        start(true);
        assertTrue(LoginActivity.isChild);
        View menu = openMenu().getContentView();
        // There are six entries: a child sees exactly three of them, and the network page is among
        // those hidden.
        int shown = 0;
        for (int id : new int[] {R.id.menu_switch_setting, R.id.menu_set_ip, R.id.menu_scene,
                R.id.menu_set_network, R.id.menu_scene_loop, R.id.menu_change_name}) {
            shown += menu.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(3, shown);
        assertEquals(View.GONE, menu.findViewById(R.id.menu_set_network).getVisibility());
    }

    @Test
    public void eachMenuEntryShowsItsPage() {
        connect();
        assertFalse(LoginActivity.isChild);
        int[][] pages = {{R.id.menu_scene, R.id.scene_call}, {R.id.menu_set_network, R.id.network_set},
                {R.id.menu_scene_loop, R.id.scene_loop}, {R.id.menu_change_name, R.id.change_name},
                {R.id.menu_switch_setting, R.id.switch_btns}};
        // After each choice exactly one of the five pages is visible. The identity check other ==
        // page picks out the row that was just chosen.
        for (int[] page : pages) {
            choose(page[0]);
            assertTrue(shown(page[1]));
            for (int[] other : pages) {
                assertEquals(other == page, shown(other[1]));
            }
        }
        // This entry reopens the connect dialog, filled from preferences with the address typed in
        // connect().
        choose(R.id.menu_set_ip);
        assertEquals("127.0.0.1", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void connectDialogConnectsIdentifiesAndIsSavedForTheNextStart() throws IOException {
        connect();
        assertTrue(device.received.contains("PING"));
        // There are 16 buttons in each grid, matching the 16 ports of the Switcher built in
        // startDevice.
        assertEquals(16, inputGrid().getChildCount());
        assertEquals(16, outputGrid().getChildCount());
        // Counts the pings before the restart, so the wait below needs a new PING from the second
        // start.
        long pings = times("PING");

        restart();
        // The second start must not ask for the address again.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> times("PING") > pings);
        waitFor(() -> inputGrid().getChildCount() == 16);
    }

    @Test
    public void failedConnectShowsToastAndTheDialogAgain() throws IOException {
        start(false);
        for (String address : new String[] {"", "127.0.0.1"}) {
            if (!address.isEmpty()) {
                server.close();
            }
            Dialog typed = ShadowDialog.getLatestDialog();
            int toasts = ShadowToast.shownToastCount();
            typeAddress(address);
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(activity.getString(R.string.no_devices), ShadowToast.getTextOfLatestToast());
            idle(100);
            // The failure opens a new dialog object rather than reshowing the old one, hence the
            // identity check.
            assertTrue(ShadowDialog.getLatestDialog() != typed && ShadowDialog.getLatestDialog().isShowing());
        }
        // Neither attempt reached the device, so no PING was ever received.
        assertFalse(device.received.contains("PING"));
    }

    @Test
    public void tappingAnInputMarksItsOutputsAndOneToManySwitchesThem() {
        connect();
        // Position 1 is input 2. Outputs start routed one to one, so output 2 (index 1) is already
        // on input 2 and is marked, while output 3 (index 2) is not.
        tapInput(1);
        assertEquals(1, activity.getOutputSel(1));
        assertEquals(0, activity.getOutputSel(2));
        // Adding output 3 makes the command SW 2 2 3, which sends input 2 to outputs 2 and 3. The
        // Switcher answers with SWS, and SWS_out[2] == 2 shows that this reply reached the app.
        button(outputGrid(), 2).performClick();
        tap(R.id.one_to_many);
        waitForCommand("SW 2 2 3");
        waitFor(() -> activity.getOutputSel(2) == 1 && MainActivity.SWS_out[2] == 2);
        assertEquals(R.drawable.input_btn_sel, background(button(outputGrid(), 2)));
    }

    @Test
    public void resetClearsTheSelectionAndSwitchingThenAsksForAnInput() {
        connect();
        tapInput(1);
        tap(R.id.one_to_many);
        // Only output 2 was marked, so the command is SW 2 2.
        waitForCommand("SW 2 2");
        tapLabel(R.string.reset);
        for (int i = 0; i < 16; i++) {
            assertEquals(0, activity.getOutputSel(i));
            assertEquals(R.drawable.input_btn_bg, background(button(inputGrid(), i)));
        }
        // With no input selected, both switching buttons only show a toast, so the number of
        // commands the device received must not change.
        int before = device.received.size();
        tap(R.id.one_to_many);
        tap(R.id.one_to_all);
        assertEquals(activity.getString(R.string.please_select_input), ShadowToast.getTextOfLatestToast());
        idle(200);
        assertEquals(before, device.received.size());
    }

    @Test
    public void oneToAllAndOneToOne() {
        connect();
        // Position 2 is input 3. SWALL 3 routes every output to it, which is checked on the last
        // output, 16. SWOTO then puts output 16 back on input 16.
        tapInput(2);
        tap(R.id.one_to_all);
        waitForCommand("SWALL 3");
        waitFor(() -> MainActivity.SWS_out[15] == 3);
        tap(R.id.one_to_one);
        waitForCommand("SWOTO");
        waitFor(() -> MainActivity.SWS_out[15] == 16);
    }

    @Test
    public void beeperFollowsTheDeviceAndTheButton() {
        connect();
        waitForCommand("GetBeepEn");
        View beeper = activity.findViewById(R.id.voice_on_off);
        // The Switcher starts with beep 1, so its BeepEn 1 reply turns the button on.
        waitFor(() -> background(beeper) == R.drawable.voice_on);
        tap(R.id.voice_on_off);
        waitForCommand("SetBeepEn 0");
        // The icon is checked right after the command with no wait, so the first tap changes it at
        // once.
        assertEquals(R.drawable.voice_off, background(beeper));
        tap(R.id.voice_on_off);
        waitForCommand("SetBeepEn 1");
        waitFor(() -> background(beeper) == R.drawable.voice_on);
    }

    @Test
    public void sceneCallAndSaveAskFirstAndCancelSendsNothing() {
        connect();
        choose(R.id.menu_scene);
        tap(R.id.scene_call4);
        // The button stays marked while its confirmation dialog is open. Cancelling unmarks it,
        // and the end of the test checks that SceneCall 4 was never sent.
        assertEquals(R.drawable.input_btn_sel, background(activity.findViewById(R.id.scene_call4)));
        answerSceneDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.drawable.input_btn_bg, background(activity.findViewById(R.id.scene_call4)));

        tap(R.id.save_scene5);
        answerSceneDialog(DialogInterface.BUTTON_POSITIVE);
        waitForCommand("SceneSave 5");
        tap(R.id.scene_call3);
        answerSceneDialog(DialogInterface.BUTTON_POSITIVE);
        waitForCommand("SceneCall 3");
        idle(200);
        assertFalse(device.received.toString(), device.received.contains("SceneCall 4"));
    }

    @Test
    public void fewerThan16ScenesKeepTheDefaultNamesForTheRest() throws IOException {
        // Only three names are reported, so scenes 4 to 16 keep the app's own lowercase defaults:
        // scene4 here and scene16 after the restart.
        device.sceneNames = new String[] {"NEWS", "FILM", "GAME"};
        start(false);
        typeAddress("127.0.0.1");
        waitFor(() -> "FILM".equals(text(R.id.scene_call2)));
        choose(R.id.menu_scene);
        assertEquals("scene4", text(R.id.scene_call4));

        restart();
        choose(R.id.menu_change_name);
        GridView names = activity.findViewById(R.id.scenename_text);
        assertEquals(16, names.getChildCount());
        assertEquals("GAME", ((TextView) names.getChildAt(2)).getText().toString());
        assertEquals("scene16", ((TextView) names.getChildAt(15)).getText().toString());
    }

    @Test
    public void sceneLoopIsSentAndShownAgainAtTheNextStart() throws IOException {
        connect();
        choose(R.id.menu_scene_loop);
        ((Spinner) activity.findViewById(R.id.scene_choose1)).setSelection(2);
        ((EditText) activity.findViewById(R.id.time1)).setText("10");
        ((EditText) activity.findViewById(R.id.time4)).setText("5");
        tap(R.id.start_loop);
        waitForCommand("SetSenceLoopEN 2 10 3 5");
        tap(R.id.stop_loop);
        waitForCommand("SetSenceLoopDis");

        // The Switcher only logs SetSenceLoopEN and keeps no loop state, so the values shown after
        // the restart come from the app itself. time2 was never filled, so it stays empty.
        restart();
        assertEquals("10", text(R.id.time1));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.scene_choose1)).getSelectedItemPosition());
        assertEquals("", text(R.id.time2));
    }

    @Test
    public void networkLcdAndEdidSettings() {
        connect();
        choose(R.id.menu_set_network);
        ((EditText) activity.findViewById(R.id.ip)).setText("127.0.0.9");
        ((EditText) activity.findViewById(R.id.mask)).setText("255.255.0.0");
        ((EditText) activity.findViewById(R.id.gateway)).setText("127.0.0.2");
        tapLabel(R.string.set);
        // Set sends three commands. The test waits for the gateway command and checks the other
        // two in the log later.
        waitForCommand("SetIPGateWay 127.0.0.2");
        for (int id : new int[] {R.id.ip, R.id.mask, R.id.gateway}) {
            ((EditText) activity.findViewById(id)).setText("");
        }
        // The fields are emptied first, so their values can only come back through the device's
        // IP, IPMask and IPGateWay replies.
        tapLabel(R.string.get);
        waitFor(() -> text(R.id.gateway).equals("127.0.0.2"));
        assertEquals("127.0.0.9", text(R.id.ip));
        assertEquals("255.255.0.0", text(R.id.mask));
        assertTrue(device.received.contains("SetIP 127.0.0.9"));
        assertTrue(device.received.contains("SetIPMask 255.255.0.0"));

        ((EditText) activity.findViewById(R.id.LCD_second1)).setText("2");
        ((EditText) activity.findViewById(R.id.LCD_second2)).setText("5");
        tapLabel(R.string.set_lcd);
        // The two LCD fields go out as SetServiceType and SetServiceNum.
        waitForCommand("SetServiceNum 5");
        assertTrue(device.received.contains("SetServiceType 2"));

        ((Spinner) activity.findViewById(R.id.input_no_sel)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.edid_sel_index)).setSelection(2);
        tapLabel(R.string.set_edid);
        // Spinner positions 1 and 2 appear in the command as 2 and 3.
        waitForCommand("SetEDID 2 3");
    }

    @Test
    public void namesComeFromTheDeviceAndEditedNamesGoBack() {
        connect();
        // OUT3 is the Switcher's default name for output 3, at position 2.
        assertEquals("OUT3", button(outputGrid(), 2).getText().toString());
        choose(R.id.menu_change_name);
        GridView names = activity.findViewById(R.id.inname_text);
        EditText name = (EditText) names.getChildAt(1);
        assertEquals("IN2", name.getText().toString());
        name.requestFocus();
        // The edited name is sent as @PIN-NAME:2 DVD once the field loses focus, and the switch
        // page then shows it on input 2.
        name.setText("DVD");
        name.clearFocus();
        waitForCommand("@PIN-NAME:2 DVD");
        choose(R.id.menu_switch_setting);
        assertEquals("DVD", button(inputGrid(), 1).getText().toString());
    }

    @Test
    public void rotationRebuildsTheViewsAndKeepsThePage() {
        connect();
        choose(R.id.menu_change_name);
        long requests = times("@WEB-INFO:in_name=0");
        // The landscape configuration is delivered through the controller. A new request for input
        // names shows that the views were built again, and the names page is still the one shown.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        controller.configurationChange(config);
        waitFor(() -> times("@WEB-INFO:in_name=0") > requests);
        idle(1000);
        assertTrue(shown(R.id.change_name));
        assertFalse(shown(R.id.switch_btns));
    }
}

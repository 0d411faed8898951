/*
 * Walks the game's purchase page through GameHost at 1280×720, with or without a PlayStoreStandIn
 * installed, and checks each of its four rows. Rows 0 to 2 open the like, tweet and refer pages
 * and unlock a level set; row 3 buys the level pack through a buy intent that the test answers
 * with onActivityResult. Private view fields are read by name through GameHost.field. Tests start
 * with toPurchasePage, which runs toMap first when no world map is built yet. buy then taps the
 * pack and returns the request whose code onActivityResult must get back.
 */
package com.pelmera.afternoontrip;

import static com.pelmera.afternoontrip.GameHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;

import com.pelmera.stubs.PlayStoreStandIn;
import com.pelmera.tools.GuiBase;
import com.pelmera.tools.TextPanel;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * JUnit makes a new test instance for each test, so each test has its own store that offers
     * only levelpack2 and owns nothing until the test calls buy.
     */
    private final PlayStoreStandIn store = new PlayStoreStandIn(RuntimeEnvironment.getApplication())
            .offer("levelpack2", "Level pack 2", "0,99 EUR");

    @Before
    public void resetUnlocks() {
        // These states are static and outlive a test, so each test starts them at 1, the value the
        // tests treat as unpaid.
        MapLevelSet.likeState = MapLevelSet.tweetState = MapLevelSet.referState = MapLevelSet.levelPackState = 1;
    }

    @Test
    public void buyMoreOpensThePurchasePageAndBackReturns() {
        GameHost host = toPurchasePage(GameHost.withStore(1280, 720, store));
        String[] texts = host.activity.getResources().getStringArray(R.array.purchase_button_text);
        String[] titles = host.activity.getResources().getStringArray(R.array.purchase_button_title);
        // Each row must show its thumbnail, text and button, and the fourth bounds value of the
        // text and the button must match the thumbnail's. The button text only has to start with
        // its title, because the pack button adds its price, as in "Buy 0,99 EUR".
        for (int row = 0; row < 4; row++) {
            GuiBase thumbnail = panels(host, "levelIconButtons")[row];
            TextPanel text = panels(host, "buyButtons")[row], button = panels(host, "purchaseButtons")[row];
            assertTrue("row " + row + " shows", thumbnail.isHovered() && text.isHovered() && button.isHovered());
            assertEquals(GameHost.bounds(thumbnail)[3], GameHost.bounds(text)[3], 0.01f);
            assertEquals(GameHost.bounds(thumbnail)[3], GameHost.bounds(button)[3], 0.01f);
            assertEquals(texts[row], shown(text));
            assertTrue(shown(button).startsWith(titles[row]));
        }

        // Both the toggle and the Back key must return the camera to the map page (0,0);
        // toPurchasePage then reuses the host because its map is already built.
        host.tap(host.find(MapDecoToggleHolder.class));
        host.settle();
        assertPage(host, 0, 0);
        toPurchasePage(host);
        host.view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.settle();
        assertPage(host, 0, 0);
        assertNoError();
    }

    @Test
    public void likeTweetAndReferOpenTheirPageAndUnlockTheirSet() {
        GameHost host = toPurchasePage(new GameHost(1280, 720));
        ShadowActivity activity = shadowOf(host.activity);
        SharedPreferences prefs = host.activity.getSharedPreferences(AfternoonTripGameView.preferencesName, Context.MODE_PRIVATE);
        String[] flags = { "pba_like", "pba_tweet", "pba_refer" };
        String[] levels = { "Havana", "Bangkok", "Denver" };
        // Each social row must be locked before its tap. The tap must start a Facebook or Twitter
        // view intent (rows 0 and 1) or a chooser around a send intent (row 2), store the row's
        // pba_ flag as true and hide the row's text.
        for (int row = 0; row < 3; row++) {
            assertFalse(host.level(levels[row]).ready);
            host.tap(panels(host, "purchaseButtons")[row]);
            Intent opened = activity.getNextStartedActivity();
            if (row < 2) {
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertTrue(opened.getDataString().startsWith(row == 0 ? "http://www.facebook.com/" : "https://twitter.com/intent/tweet"));
            } else {
                assertEquals(Intent.ACTION_CHOOSER, opened.getAction());
                assertEquals(Intent.ACTION_SEND, ((Intent) opened.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            }
            assertTrue(flags[row], prefs.getBoolean(flags[row], false));
            assertFalse("row text hidden", panels(host, "buyButtons")[row].isVisible());
        }
        host.tap(host.find(MapDecoToggleHolder.class)); // back to the map
        host.settle();
        TextPanel play = host.find(PlaySelectedLevelButton.class);
        // Back on the map, the three unlocked cities offer Play once selected, while Reykjavik can
        // be selected but not played.
        for (String name : new String[] { "Havana", "Bangkok", "Denver", "Reykjavik" }) {
            host.tapLevel(name);
            assertSame(host.level(name), host.view.mapView.getSelectedLevel());
            // the level pack's set stays locked
            assertEquals(name + " offers Play", !name.equals("Reykjavik"), play.isVisible());
        }
        assertNoError();
    }

    @Test
    public void levelPackWithoutStoreOrWhileItConnects() {
        GameHost host = toPurchasePage(new GameHost(1280, 720));
        TextPanel pack = panels(host, "purchaseButtons")[3];
        assertFalse((Boolean) field(pack, "enabled"));
        assertTrue(shown(status(host)).contains("Buying levels on your device is not possible!"));

        // the store is on the device but its connection has not come yet
        GameHost.installStore(store);
        // installStore registers the store on the device rather than on one host, so the plain
        // GameHost built next finds it, while declareActionUnbindable makes Robolectric refuse the
        // bind. Tapping the pack must then only ask the user to wait, by status text and toast,
        // and must start no purchase.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PlayStoreStandIn.BIND_ACTION);
        host = toPurchasePage(new GameHost(1280, 720));
        host.tap(panels(host, "purchaseButtons")[3]);
        assertTrue(shown(status(host)).contains("Please wait, trying to connect."));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please wait"));
        assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
    }

    @Test
    public void levelPackPurchaseFlowThroughTheStore() {
        GameHost host = toPurchasePage(GameHost.withStore(1280, 720, store));
        TextPanel pack = panels(host, "purchaseButtons")[3];
        assertEquals("Buy 0,99 EUR", shown(pack));

        ShadowActivity.IntentSenderRequest request = buy(host, pack);
        // The request carries the PendingIntent that getBuyIntent put under BUY_INTENT; its saved
        // sku extra shows that the game asked for levelpack2.
        assertEquals("levelpack2", shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent().getStringExtra("sku"));
        // Android returns a result only to a request code >= 0
        assertTrue("request code " + request.requestCode, request.requestCode >= 0);
        // A cancel with response code 1 must only be reported in the status text, with no error
        // dialog.
        host.activity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(shown(status(host)).contains("Purchase canceled."));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        request = buy(host, pack);
        // store.buy makes the item owned and returns an empty signature. Here it is replaced by a
        // non-empty signature the store never made, and the game must still refuse it: the state
        // stays 1, Reykjavik stays locked on the rebuilt map, and the status text and a dialog
        // report error 'HSE'.
        Intent result = store.buy("levelpack2").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vIHN0b3Jl");
        host.activity.onActivityResult(request.requestCode, Activity.RESULT_OK, result);
        assertEquals("unpaid", 1, MapLevelSet.levelPackState);
        host.frames(1); // the map is built anew
        assertFalse(host.level("Reykjavik").ready);
        assertTrue(shown(status(host)).contains("Error 'HSE' handling purchase."));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Continue without sending"
        host.frames(1);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anOwnedItemTheStoreReturnsUnsignedStaysUnpaid() {
        // The item is owned before the game starts, so building the host alone must make the game
        // read it. The game must refuse its empty signature, keep it unpaid and log the qFUP
        // failure.
        store.buy("levelpack2");
        GameHost.withStore(1280, 720, store);
        assertEquals(1, MapLevelSet.levelPackState);
        assertTrue(errorLogged("qFUP signature verification failed"));
    }

    @Test
    public void errorDialogMailsTheReportToTheDeveloper() {
        GameHost host = toPurchasePage(GameHost.withStore(1280, 720, store));
        ShadowActivity.IntentSenderRequest request = buy(host, panels(host, "purchaseButtons")[3]);
        // This result keeps the store's empty signature, which must fail with a dialog. The
        // dialog's negative button must close it and start a chooser around a mail whose text
        // holds the reason, a stack trace and device information.
        host.activity.onActivityResult(request.requestCode, Activity.RESULT_OK, store.buy("levelpack2"));
        assertEquals("unpaid", 1, MapLevelSet.levelPackState);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.frames(1);
        assertFalse(dialog.isShowing());
        Intent mail = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        String text = ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("dataSignature is null or empty") && text.contains("Stacktrace:")
                && text.contains("Debug Device Information:"));
    }

    @Test
    public void leavingTheAppUnbindsTheBillingService() {
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
        // without a store nothing was bound: on a device, unbinding it would throw in onDestroy
        new GameHost(1280, 720).controller.pause().stop().destroy();
        assertTrue(device.getUnboundServiceConnections().isEmpty());

        // With a store, exactly one connection is bound; leaving by the menu's exit button and
        // then destroying the activity must unbind exactly that connection.
        GameHost host = toMap(GameHost.withStore(1280, 720, store));
        assertEquals(1, device.getBoundServiceConnections().size());
        Object connection = device.getBoundServiceConnections().get(0);
        host.tap(host.find(NewMenuButton.class));
        host.tap(host.find(ExitButton.class));
        assertTrue(host.activity.isFinishing());
        host.controller.pause().stop().destroy();
        assertEquals(List.of(connection), device.getUnboundServiceConnections());
    }

    /**
     * Loads the game, settles it, leaves the story by its scroll button and checks that the camera
     * is on the map page (0,0).
     */
    private static GameHost toMap(GameHost host) {
        host.load();
        host.settle();
        host.tap(host.find(ScrollStoryButton.class));
        host.settle();
        assertPage(host, 0, 0);
        return host;
    }

    /**
     * A built world map means the host is already on the map; the menu's Buy More entry then leads
     * to page (-1,1).
     */
    private static GameHost toPurchasePage(GameHost host) {
        if (host.view.worldMap == null) toMap(host);
        host.tap(host.find(NewMenuButton.class));
        host.tap(host.find(BuyMoreButton.class));
        host.settle();
        assertPage(host, -1, 1);
        return host;
    }

    /**
     * Taps the pack and returns the activity's last intent-sender request; onActivityResult must
     * be given that request's code.
     */
    private static ShadowActivity.IntentSenderRequest buy(GameHost host, TextPanel pack) {
        host.tap(pack);
        ShadowActivity.IntentSenderRequest request = shadowOf(host.activity).getLastIntentSenderRequest();
        assertNotNull("purchase flow started", request);
        return request;
    }

    /**
     * Pages form a grid: x is px screen widths and y is py screen heights plus one pixel. At
     * 1280×720 the purchase page (-1,1) is therefore at (-1280, 721), checked within half a pixel.
     */
    private static void assertPage(GameHost host, int px, int py) {
        assertEquals(px * host.width, host.view.camera.getPosition().x, 0.5f);
        assertEquals(py * (host.height + 1), host.view.camera.getPosition().y, 0.5f);
    }

    private static TextPanel[] panels(GameHost host, String name) {
        return (TextPanel[]) field(host.view, name);
    }

    private static TextPanel status(GameHost host) {
        return (TextPanel) field(host.view, "purchaseStatusText");
    }

    /** The line the panel shows. */
    private static String shown(TextPanel panel) {
        // A panel keeps several lines in its private lines vector and shows the one at
        // currentLine.
        return (String) ((java.util.Vector<?>) field(panel, "lines")).elementAt(panel.currentLine);
    }

    private static boolean errorLogged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.contains(part)) return true;
        }
        return false;
    }

    /**
     * Fails on the first error-level log entry and passes its throwable as the cause, so the
     * game's own stack trace shows in the failure.
     */
    private static void assertNoError() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR) throw new AssertionError(item.tag + ": " + item.msg, item.throwable);
        }
    }

}

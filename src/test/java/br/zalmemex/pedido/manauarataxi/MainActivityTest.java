/*
 * Drives MainActivity and HistoryActivity under Robolectric. It covers the sign-up dialog's
 * checks, the extras of the confirmation intent, a sent request's path through a local
 * TaxiCallServer playing the driver, and the history list, details and clearing. startAndRequest
 * sets up the stored user, permission and position that requestTaxi checks, so a click reaches the
 * intent. The waits come from ConfirmRequestActivityTest, because hub events land on another
 * thread and the status line changes only once the main looper runs.
 */
package br.zalmemex.pedido.manauarataxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.zalmemex.pedido.manauarataxi.db.History;
import br.zalmemex.pedido.manauarataxi.db.HistoryDataSource;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import hubserver.TaxiCallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static br.zalmemex.pedido.manauarataxi.ConfirmRequestActivityTest.waitUntil;
import static br.zalmemex.pedido.manauarataxi.ConfirmRequestActivityTest.waitUntilFinishing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Starts MainActivity with a stored user, the location permission and a last known position,
     * and asks for a taxi to the typed address.
     */
    private MainActivity startAndRequest(String address) {
        // In MainActivity, getPreferences reads the file named after the activity's class, so
        // writing to "MainActivity" stores the user it will find; commit writes at once.
        mApp.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("name", "Ana").putString("phone", "(092)9999-1234").commit();
        // Without this grant, requestTaxi would only ask for the permission and return.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-3.1);
        location.setLongitude(-60.0);
        // A GPS fix means requestTaxi never falls back to the network provider.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.address)).setText(address);
        ((EditText) activity.findViewById(R.id.city)).setText("Manaus");
        activity.findViewById(R.id.btn_request).performClick();
        return activity;
    }

    /**
     * Both helpers read a TextView's text; the fragment version needs the fragment's view to exist
     * already.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signUpShowsAtFirstStartAndStaysUntilNameAndPhoneAreGiven() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the dialog fragment's show transaction run, so the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.signupName);
        EditText phone = (EditText) dialog.findViewById(R.id.signupPhone);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Each OK tap validates the name first, then the phone, and leaves the dialog open with
        // the field error until both are filled.
        ok.performClick();
        assertEquals("Por favor, digite o seu nome", name.getError().toString());
        assertTrue(dialog.isShowing());
        name.setText("Ana");
        ok.performClick();
        assertEquals("Por favor, digite o seu telefone", phone.getError().toString());
        assertTrue(dialog.isShowing());
        phone.setText("(092)9999-1234");
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Ana", activity.getPreferences(Context.MODE_PRIVATE).getString("name", null));
        assertEquals("(092)9999-1234", activity.getPreferences(Context.MODE_PRIVATE).getString("phone", null));
    }

    @Test
    public void requestOpensConfirmWithTheAddressUserAndPosition() {
        // An address of one space trims to empty, so nothing starts and the field gets an error.
        MainActivity activity = startAndRequest(" ");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(((EditText) activity.findViewById(R.id.address)).getError());

        ((EditText) activity.findViewById(R.id.address)).setText("Rua São Luís, 10");
        // Same activity and stored user, now with a real address, so the click reaches
        // startActivityForResult.
        activity.findViewById(R.id.btn_request).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmRequestActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals("Rua São Luís, 10", extras.getString("address"));
        assertEquals("Manaus", extras.getString("city"));
        assertEquals("Ana", extras.getString("name"));
        assertEquals("(092)9999-1234", extras.getString("phone"));
        // The sent address loses its diacritics, while the history address keeps them.
        assertEquals("Rua Sao Luis, 10, Manaus", extras.getString("addressSend"));
        assertEquals("Rua São Luís, 10, Manaus", extras.getString("addressHistory"));
        assertEquals(-3.1, extras.getDouble("latitude"), 0);
        assertEquals(-60.0, extras.getDouble("longitude"), 0);
    }

    @Test
    public void followsTheSentRequestThroughTheHub() throws Exception {
        TaxiCallServer server = new TaxiCallServer(TaxiCallServer.PORT);
        try {
            final MainActivity main = startAndRequest("Rua São Luís, 10");
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            // The confirmation screen is built by hand from MainActivity's intent, because
            // Robolectric only records started activities and does not launch them.
            ConfirmRequestActivity confirm = Robolectric.buildActivity(ConfirmRequestActivity.class, request).setup().get();
            confirm.findViewById(R.id.btn_confirm).performClick();
            waitUntilFinishing(confirm);
            Intent result = shadowOf(confirm).getResultIntent();
            // Hands the confirmation result to MainActivity's onActivityResult, which stores the
            // guid and registers for hub events.
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
            String guid = result.getStringExtra("request_guid");

            // The fields follow the server's order NOME;CELULAR;MODELO;PLACA;PREFIXO, which is why
            // the status shows the prefix 42 before the model.
            server.command("accept " + guid + " João;(092)9888-7777;Gol;ABC-1234;42");
            waitUntilStatus(main, "João está a caminho: 42 - Gol, placa ABC-1234.");
            // The details fragment is added directly for the guid; commitNow creates its view at
            // once, so the driver fields can be read.
            HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
            Fragment details = HistoryFragment.HistoryDetailsFragment.newInstance(guid);
            history.getSupportFragmentManager().beginTransaction().add(R.id.history_container, details).commitNow();
            assertEquals("João", text(details, R.id.textDriver));
            // The vehicle reads "prefix - model", the same pairing the status line uses.
            assertEquals("42 - Gol", text(details, R.id.textVehicle));
            assertEquals("ABC-1234", text(details, R.id.textLicensePlate));

            server.command("location " + guid + " -3.12 -60.02");
            waitUntilStatus(main, "Táxi em -3.12, -60.02.");
            server.command("complete " + guid);
            waitUntilStatus(main, "Corrida concluída.");
            main.findViewById(R.id.btn_cancel).performClick();
            // Cancel removed the request on the server, which getRequest returning null confirms.
            waitUntilStatus(main, "Pedido cancelado.");
            assertNull(server.getRequest(guid));
            // The hub no longer holds the request, so it refuses both.
            main.findViewById(R.id.btn_finish).performClick();
            waitUntilStatus(main, "Não foi possível finalizar o pedido.");
            main.findViewById(R.id.btn_cancel).performClick();
            waitUntilStatus(main, "Não foi possível cancelar o pedido.");
        } finally {
            server.stop();
        }
    }

    /**
     * Polls the status TextView until it equals the given text, and fails after waitUntil's time
     * limit.
     */
    private static void waitUntilStatus(final MainActivity activity, final String status) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.textStatus).equals(status);
            }
        });
    }

    @Test
    public void historyListsNewestFirstOpensDetailsAndClears() throws Exception {
        // Each row uses its address as guid; "Rua B", inserted last, is expected first in the
        // list.
        HistoryDataSource db = new HistoryDataSource(mApp);
        db.open();
        for (String address : new String[]{"Rua A, Manaus", "Rua B, Manaus"}) {
            History history = new History();
            history.guid = address;
            history.endereco = address;
            db.insert(history);
        }
        db.close();

        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        HistoryActivity activity = controller.get();
        final HistoryFragment list = (HistoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.history_container);
        // The adapter is null until the list has been given its data, so the test waits for it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getListAdapter() != null;
            }
        });
        assertEquals("Rua B, Manaus", list.getListAdapter().getItem(0).toString());
        // Clicking the first row replaces the list with the details in the same container; idling
        // runs that transaction.
        list.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.history_container);
        assertEquals("Rua B, Manaus", text(details, R.id.textAddress));

        // The clear menu item asks through a MaterialDialog, and its positive button empties both
        // the adapter and the table.
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, list.getListAdapter().getCount());
        db.open();
        assertTrue(db.getAll().isEmpty());
        db.close();
        // The open details, recreated after the clear, find no row.
        details = controller.recreate().get().getSupportFragmentManager().findFragmentById(R.id.history_container);
        // A missing row shows an empty address rather than failing.
        assertEquals("", text(details, R.id.textAddress));
    }
}

/*
 * Tests ConfirmRequestActivity under Robolectric with the extras MainActivity would send. The
 * screen shows the address and enables the date and time pickers only with scheduling. A confirm
 * against a local TaxiCallServer returns the hub's guid and saves the history row, and a confirm
 * with no server shows an error and re-enables the button. waitUntil, waitUntilFinishing and
 * requestIntent are shared with MainActivityTest. The failure test clears TaxiCallHub's singleton
 * at its end so that later tests connect afresh.
 */
package br.zalmemex.pedido.manauarataxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.zalmemex.pedido.manauarataxi.db.History;
import br.zalmemex.pedido.manauarataxi.db.HistoryDataSource;

import com.google.gson.JsonObject;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import hubserver.TaxiCallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfirmRequestActivityTest {

    /**
     * Runs the main looper until condition holds, for what the hub's thread hands over.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Runs at most 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper
        // so that work posted from the hub's thread runs before the condition is checked again.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking once more makes a condition that never turned true fail the test instead of
        // passing silently.
        assertTrue("timed out", condition.call());
    }

    static void waitUntilFinishing(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Matches what MainActivity.requestTaxi puts in its intent, with addressSend being
     * addressHistory without diacritics.
     */
    static Intent requestIntent() {
        Intent intent = new Intent();
        intent.putExtra("address", "Rua São Luís, 10");
        intent.putExtra("city", "Manaus");
        intent.putExtra("name", "Ana");
        intent.putExtra("phone", "(092)9999-1234");
        intent.putExtra("addressSend", "Rua Sao Luis, 10, Manaus");
        intent.putExtra("addressHistory", "Rua São Luís, 10, Manaus");
        intent.putExtra("latitude", -3.1);
        intent.putExtra("longitude", -60.0);
        return intent;
    }

    @Test
    public void showsAddressAndSchedulingEnablesPickers() {
        // setup() takes the activity through create, start and resume, so its views are filled in.
        ConfirmRequestActivity activity = Robolectric.buildActivity(ConfirmRequestActivity.class, requestIntent()).setup().get();

        assertEquals("Rua São Luís, 10", ((TextView) activity.findViewById(R.id.textAddress)).getText().toString());
        assertEquals("Manaus", ((TextView) activity.findViewById(R.id.textCity)).getText().toString());
        Button date = (Button) activity.findViewById(R.id.btn_date);
        // The date and time buttons stay disabled until the schedule option is clicked.
        assertFalse(date.isEnabled());
        activity.findViewById(R.id.schedule).performClick();
        assertTrue(date.isEnabled());
        assertTrue(activity.findViewById(R.id.btn_time).isEnabled());
    }

    @Test
    public void confirmSendsTheRequestAndSavesItsHistory() throws Exception {
        // Binding PORT places the server at HubConnectionFactory.SERVER_URL; the finally block
        // stops it so the port is free for the next test.
        TaxiCallServer server = new TaxiCallServer(TaxiCallServer.PORT);
        try {
            ConfirmRequestActivity activity = Robolectric.buildActivity(ConfirmRequestActivity.class, requestIntent()).setup().get();
            // The card option is what makes the sent pagamento 2, as checked below.
            activity.findViewById(R.id.paymentCard).performClick();
            ((EditText) activity.findViewById(R.id.reference)).setText("Em frente à praça");
            ((EditText) activity.findViewById(R.id.note)).setText("Duas malas");
            activity.findViewById(R.id.btn_confirm).performClick();
            // The activity finishes only after the hub answers, so the result intent is set by
            // then.
            waitUntilFinishing(activity);

            Intent result = shadowOf(activity).getResultIntent();
            assertTrue(result.getBooleanExtra("request_sent", false));
            String guid = result.getStringExtra("request_guid");
            // The server keeps the JSON the app sent under the guid it returned. That copy carries
            // addressSend, while the history row keeps addressHistory, the reference and the note.
            JsonObject request = server.getRequest(guid);
            assertEquals(2, request.get("pagamento").getAsInt());
            assertEquals("Rua Sao Luis, 10, Manaus", request.get("endereco").getAsString());
            HistoryDataSource db = new HistoryDataSource(activity);
            db.open();
            History history = db.get(guid);
            db.close();
            assertEquals("Rua São Luís, 10, Manaus", history.endereco);
            assertEquals("Em frente à praça", history.referencia);
            assertEquals("Duas malas", history.observacao);
        } finally {
            server.stop();
        }
    }

    @Test
    public void confirmWithoutServerShowsTheErrorAndEnablesConfirmAgain() throws Exception {
        final ConfirmRequestActivity activity = Robolectric.buildActivity(ConfirmRequestActivity.class, requestIntent()).setup().get();
        final Button confirm = (Button) activity.findViewById(R.id.btn_confirm);
        // Confirm is disabled at once while the send runs; the test then waits for it to be
        // enabled again after the connection fails.
        confirm.performClick();
        assertFalse(confirm.isEnabled());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return confirm.isEnabled();
            }
        });

        Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
        assertEquals("Não foi possível enviar o pedido.", snackbar.getText().toString());
        assertTrue(snackbar.isShowing());

        // The hub attaches its event handlers only once its first connect succeeds, so the next
        // test gets a new one.
        Field instance = TaxiCallHub.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new hub.
        instance.set(null, null);
    }
}

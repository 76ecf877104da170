/*
 * Runs the taxi request screen. On a first start with no stored name it opens the sign-up dialog,
 * and the request button then checks sign-up, address, location permission and a last known
 * position before handing everything to ConfirmRequestActivity. When that activity reports the
 * request as sent, the guid is kept, this activity registers with TaxiCallHub for driver events,
 * and cancel and finish are enabled; both send that guid through the hub. Every hub answer and
 * event ends in showStatus, which writes the single status line, and an accepted request also
 * updates its history row.
 */
package br.zalmemex.pedido.manauarataxi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.zalmemex.pedido.manauarataxi.db.History;
import br.zalmemex.pedido.manauarataxi.db.HistoryDataSource;
import br.zalmemex.pedido.manauarataxi.model.Driver;
import br.zalmemex.pedido.manauarataxi.model.LocationUpdate;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ErrorCallback;

/**
 * The launcher: signs the user up, opens ConfirmRequestActivity for the typed address and then
 * follows the sent request through the hub's events.
 */
public class MainActivity extends AppCompatActivity implements TaxiCallHub.OnTaxiHubUpdate {

    /**
     * REQUEST_CONFIRM ties onActivityResult to the confirmation screen; REQUEST_LOCATION marks the
     * permission prompt.
     */
    private static final int REQUEST_CONFIRM = 1;
    private static final int REQUEST_LOCATION = 2;

    private EditText mAddress;
    private EditText mCity;
    private TextView mStatus;
    private Button mCancel;
    private Button mFinish;
    /**
     * The guid of the request sent last, as the hub returned it.
     */
    private String mRequestGuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAddress = (EditText) findViewById(R.id.address);
        mCity = (EditText) findViewById(R.id.city);
        mStatus = (TextView) findViewById(R.id.textStatus);
        mCancel = (Button) findViewById(R.id.btn_cancel);
        mFinish = (Button) findViewById(R.id.btn_finish);

        findViewById(R.id.btn_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTaxi();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the guid that onActivityResult stored last; the status line shows the
                // outcome whether the hub succeeds or answers with an error.
                TaxiCallHub.getInstance().sendCancelRequest(mRequestGuid, showStatusAction("Pedido cancelado."),
                        showStatusOnError("Não foi possível cancelar o pedido."));
            }
        });
        mFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiCallHub.getInstance().sendFinishRequest(mRequestGuid, showStatusAction("Pedido finalizado."),
                        showStatusOnError("Não foi possível finalizar o pedido."));
            }
        });
        findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, HistoryActivity.class));
            }
        });

        // A restored activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null && getPreferences(Context.MODE_PRIVATE).getString("name", null) == null) {
            showSignup();
        }
    }

    /**
     * SignupDialogFragment keeps the dialog open until a name and phone are given, then stores
     * them as "name" and "phone" in this activity's preferences, as MainActivityTest checks.
     */
    private void showSignup() {
        new SignupDialogFragment().show(getSupportFragmentManager(), "signup");
    }

    /**
     * Each check returns early, so one tap stops at the first missing piece: sign-up, a non-blank
     * address, the fine location permission, then a last known position. The permission branch
     * only asks and returns without building the request.
     */
    private void requestTaxi() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref.getString("name", null) == null) {
            showSignup();
            return;
        }

        String address = mAddress.getText().toString();
        // trim makes an address of only spaces count as empty: " " sets the field error and starts
        // nothing.
        if (address.trim().equals("")) {
            mAddress.setError("Por favor, digite o endereço");
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first, and the network provider only when GPS has no last fix; if both are
        // null, the user gets a toast and no request is made.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            Toast.makeText(this, "Não foi possível obter a sua localização.", Toast.LENGTH_SHORT).show();
            return;
        }

        String city = mCity.getText().toString();
        // Address "Rua A" and city "X" give "Rua A, X"; an empty city still leaves the ", "
        // separator at the end.
        String fullAddress = String.format("%s, %s", address, city);
        Intent intent = new Intent(this, ConfirmRequestActivity.class);
        intent.putExtra("address", address);
        intent.putExtra("city", city);
        // The name is known to be stored by this point; the phone falls back to an empty string
        // when missing.
        intent.putExtra("name", pref.getString("name", ""));
        intent.putExtra("phone", pref.getString("phone", ""));
        // The hub gets the address without diacritics; the history keeps it as typed.
        intent.putExtra("addressSend", Utils.removeDiacritics(fullAddress));
        intent.putExtra("addressHistory", fullAddress);
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        // The outcome comes back in onActivityResult under REQUEST_CONFIRM.
        startActivityForResult(intent, REQUEST_CONFIRM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three must hold; a cancelled confirmation, or one without "request_sent", leaves the
        // previous guid and the buttons as they were.
        if (requestCode == REQUEST_CONFIRM && resultCode == RESULT_OK && data.getBooleanExtra("request_sent", false)) {
            mRequestGuid = data.getStringExtra("request_guid");
            // Registering once a request exists lets its driver events reach
            // onTaxiRequestAccepted, onLocationUpdate and onTaxiRequestCompleted.
            TaxiCallHub.getInstance().setOnLocationUpdateListener(this);
            mStatus.setText("Pedido enviado. Aguardando um motorista...");
            mCancel.setEnabled(true);
            mFinish.setEnabled(true);
        }
    }

    /**
     * Hub events and answers arrive on the connection's thread, so the state line changes on the
     * UI thread.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus.setText(status);
            }
        });
    }

    /**
     * Wraps showStatus as the success callback of a hub call; the Void result is ignored.
     */
    private Action<Void> showStatusAction(final String status) {
        return new Action<Void>() {
            @Override
            public void run(Void aVoid) {
                showStatus(status);
            }
        };
    }

    /**
     * The error counterpart drops the Throwable and shows only the fixed message.
     */
    private ErrorCallback showStatusOnError(final String status) {
        return new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                showStatus(status);
            }
        };
    }

    @Override
    public void onTaxiRequestAccepted(Driver msg) {
        // Only the guid and the driver fields are set; the row to update is the one under this
        // guid, which was saved when the request was confirmed.
        History history = new History();
        history.guid = mRequestGuid;
        history.motorista = msg.Nome;
        history.telefoneMotorista = msg.Celular;
        history.veiculo = msg.NumeroPrefixo;
        history.modeloVeiculo = msg.ModeloVeiculo;
        history.placa = msg.Placa;

        // A fresh data source is opened and closed around this single update, on the thread that
        // delivered the event.
        HistoryDataSource db = new HistoryDataSource(this);
        db.open();
        db.update(history);
        db.close();

        // With prefix 42, model M and plate P, the line reads "<Nome> está a caminho: 42 - M,
        // placa P.".
        showStatus(String.format("%s está a caminho: %s - %s, placa %s.", msg.Nome, msg.NumeroPrefixo, msg.ModeloVeiculo, msg.Placa));
    }

    @Override
    public void onLocationUpdate(LocationUpdate update) {
        // The doubles print through %s, so -3.12 and -60.02 give "Táxi em -3.12, -60.02.".
        showStatus(String.format("Táxi em %s, %s.", update.Latitude, update.Longitude));
    }

    @Override
    public void onTaxiRequestCompleted() {
        showStatus("Corrida concluída.");
    }
}

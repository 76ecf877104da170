/*
 * Collects the details of a taxi order on top of the name, phone, addresses and coordinates passed
 * in the launching Intent's extras, and sends it through TaxiCallHub. The user chooses the payment
 * method, a reference, a note and an optional scheduled moment. That moment lives in mCalendar,
 * which onCreate seeds with the current time and each picker callback replaces with an edited
 * clone. On success the order is stored as a History row, and the activity finishes with RESULT_OK
 * and the server's guid. On failure the confirm button is re-enabled and a snackbar offers a
 * delayed resend of the same request object.
 */
package br.zalmemex.pedido.manauarataxi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.zalmemex.pedido.manauarataxi.db.History;
import br.zalmemex.pedido.manauarataxi.db.HistoryDataSource;
import br.zalmemex.pedido.manauarataxi.model.TaxiRequest;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class ConfirmRequestActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";

    /**
     * Holds the scheduled moment; the int-argument setters replace it with an edited clone rather
     * than changing it in place, so date and time edits never undo each other.
     */
    private Calendar mCalendar;
    private DatePickerDialog mDatePicker;
    private TimePickerDialog mTimePicker;
    private RadioGroup mPayment;
    private Button mDatePick;
    private Button mTimePick;
    private EditText mReference;
    private EditText mNote;
    private CheckBox mSchedule;
    private Button mConfirm;
    private int mAttempts = 0;
    private ProgressBar mProgressBar;
    /**
     * Created in onCreate on the UI thread, so the delayed resend posted through it also runs on
     * the UI thread.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_request);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);

        // The launching Intent must carry extras; with none, getExtras returns null and the
        // getString call throws.
        Bundle args = getIntent().getExtras();
        String address = args.getString("address");
        String city = args.getString("city");

        // Registers the Android platform component with the SignalR client before this screen
        // makes any hub call.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        mDatePick = (Button) findViewById(R.id.btn_date);
        mTimePick = (Button) findViewById(R.id.btn_time);

        TextView addressView = (TextView) findViewById(R.id.textAddress);
        addressView.setText(address);
        TextView cityView = (TextView) findViewById(R.id.textCity);
        cityView.setText(city);
        mPayment = (RadioGroup) findViewById(R.id.paymentMethods);
        mReference = (EditText) findViewById(R.id.reference);
        mNote = (EditText) findViewById(R.id.note);
        mSchedule = (CheckBox) findViewById(R.id.schedule);
        mConfirm = (Button) findViewById(R.id.btn_confirm);

        // Both setters store this same instance; it must exist before any picker callback, because
        // setDate(int...) and setTime(int...) clone mCalendar.
        Calendar calendar = Calendar.getInstance();
        setDate(calendar);
        setTime(calendar);

        mDatePick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDatePicker.show(getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });
        mTimePick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimePicker.show(getSupportFragmentManager(), TIMEPICKER_TAG);
            }
        });

        // The date and time buttons are enabled only while scheduling is checked; whatever moment
        // was picked is still sent when it is unchecked.
        mSchedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTimePick.setEnabled(isChecked);
                mDatePick.setEnabled(isChecked);
            }
        });

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleConfirm();
            }
        });
        mHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The pickers are rebuilt on every start from the current clock, so they open on today and
        // the present time rather than on mCalendar; the year range allows only this year and the
        // next.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        mDatePicker = DatePickerDialog.newInstance(this, year, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        mTimePicker = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true, false);

        mDatePicker.setYearRange(year, year + 1);
        mDatePicker.setCloseOnSingleTapDay(false);
        mTimePicker.setCloseOnSingleTapMinute(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        setDate(year, month, day);
    }

    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute) {
        setTime(hour, minute);
    }

    /**
     * Example: with mCalendar on day 3 at 14:30, picking day 10 gives day 10 at 14:30; month is
     * zero-based, like Calendar.MONTH, which onStart hands to the picker.
     */
    public void setDate(int year, int month, int day) {
        // Keeps the time already chosen
        Calendar calendar = (Calendar) mCalendar.clone();
        calendar.set(year, month, day);
        setDate(calendar);
    }

    private void setDate(Calendar calendar) {
        mCalendar = calendar;
        // The button label becomes the chosen date in the device's locale format.
        mDatePick.setText(DateUtils.formatDateTime(getBaseContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
    }

    /**
     * Year, month and day are copied back from the clone together with the new hour and minute,
     * and seconds and milliseconds stay as they were; for example, day 10 at 14:30 with a pick of
     * 9:05 becomes day 10 at 09:05.
     */
    public void setTime(int hour, int minute) {
        // Keeps the date already chosen
        Calendar calendar = (Calendar) mCalendar.clone();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, hour, minute);
        setTime(calendar);
    }

    public void setTime(Calendar calendar) {
        mCalendar = calendar;

        mTimePick.setText(DateUtils.formatDateTime(getBaseContext(), calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME));
    }

    private boolean canRetry() {
        mAttempts++;

        return mAttempts < 2;
    }

    /**
     * INVISIBLE rather than GONE keeps the spinner's space in the layout, so the screen does not
     * shift when it toggles.
     */
    private void setIndeterminateVisibility(boolean isVisible) {
        mProgressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void handleConfirm() {
        int payment;

        // Card maps to 2 and voucher to 3; any other id, including -1 when nothing is checked,
        // maps to 1.
        switch (mPayment.getCheckedRadioButtonId()) {
            case R.id.paymentCard:
                payment = 2;
                break;
            case R.id.paymentVoucher:
                payment = 3;
                break;
            default:
                payment = 1;
                break;
        }

        // Name, phone, the address sent to the server (addressSend) and the coordinates come from
        // the Intent; a missing coordinate reads as 0.0 from Bundle.getDouble.
        Bundle args = getIntent().getExtras();
        final TaxiRequest taxiRequest = new TaxiRequest();
        taxiRequest.setNome(args.getString("name"));
        taxiRequest.setTelefone(args.getString("phone"));
        taxiRequest.setPagamento(payment);
        taxiRequest.setAgendada(mSchedule.isChecked());
        taxiRequest.setSms(true);
        taxiRequest.setReferencia(mReference.getText().toString());
        taxiRequest.setObservacao(mNote.getText().toString());
        taxiRequest.setEndereco(args.getString("addressSend"));
        // mCalendar is attached even when the schedule box is unchecked; agendada carries the
        // checkbox state.
        taxiRequest.setDataAgendamento(mCalendar);
        taxiRequest.setLatitude(args.getDouble("latitude"));
        taxiRequest.setLongitude(args.getDouble("longitude"));

        sendTaxiRequest(taxiRequest);
    }

    /**
     * Locks the confirm button and shows the spinner until the hub answers; each resend calls this
     * again with the same request object.
     */
    private void sendTaxiRequest(final TaxiRequest request) {
        mConfirm.setEnabled(false);
        setIndeterminateVisibility(true);

        TaxiCallHub.getInstance().sendTaxiRequest(request, new Action<String>() {
            @Override
            public void run(String guid) throws Exception {
                // The history row takes its address from addressHistory, a separate extra from
                // addressSend, and keeps the server guid so the history list can later look the
                // row up by it.
                Bundle args = getIntent().getExtras();
                History history = new History();
                history.endereco = args.getString("addressHistory");
                history.referencia = request.referencia;
                history.observacao = request.observacao;
                history.pagamento = request.pagamento;
                history.agendada = request.agendada;
                history.dataAgendamento = request.dataAgendamento;
                history.guid = guid;

                // The data source is opened, written once and closed within this callback.
                HistoryDataSource db = new HistoryDataSource(ConfirmRequestActivity.this);
                db.open();
                db.insert(history);
                db.close();

                // Tells the caller the order went out and passes the guid along.
                Intent result = new Intent();
                result.putExtra("request_sent", true);
                result.putExtra("request_guid", guid);
                setResult(RESULT_OK, result);
                finish();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                // runOnUiThread makes the view updates run on the UI thread, whichever thread
                // delivers the error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setIndeterminateVisibility(false);
                        mConfirm.setEnabled(true);
                        // Indefinite and not swipeable, so the snackbar stays until its resend
                        // action is used.
                        SnackbarManager.show(
                                Snackbar.with(ConfirmRequestActivity.this)
                                        .type(SnackbarType.MULTI_LINE)
                                        .text("Não foi possível enviar o pedido.")
                                        .swipeToDismiss(false)
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionLabel("Reenviar")
                                        .actionColor(getResources().getColor(R.color.colorPrimary))
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                // Waits 5000 ms before resending; the button stays
                                                // enabled during that wait and is disabled again
                                                // only when the delay ends.
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setIndeterminateVisibility(true);
                                                        mConfirm.setEnabled(false);
                                                        Toast.makeText(ConfirmRequestActivity.this, "Reenviando seu pedido...", Toast.LENGTH_SHORT).show();
                                                        // A further failure comes back through this same
                                                        // error path and offers another resend.
                                                        sendTaxiRequest(request);
                                                    }
                                                }, 5000);
                                            }
                                        }), ConfirmRequestActivity.this);
                    }
                });
            }
        });
    }
}

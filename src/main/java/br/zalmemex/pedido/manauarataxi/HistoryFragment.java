/*
 * Lists saved History rows, loaded once on a background task when the fragment is created, and
 * opens a detail fragment for a tapped row by its guid. The options menu clears the stored history
 * after a confirmation dialog and empties the adapter to match. The detail fragment reads its row
 * again from HistoryDataSource, using the guid in its arguments. It fills the detail views,
 * mapping the payment code and the scheduled flag to display text.
 */
package br.zalmemex.pedido.manauarataxi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.zalmemex.pedido.manauarataxi.db.History;
import br.zalmemex.pedido.manauarataxi.db.HistoryDataSource;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

public class HistoryFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Created before the load task starts, but attached to the list only in onPostExecute, so the
     * list has no adapter until the rows arrive.
     */
    private ArrayAdapter<History> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // simple_list_item_1 shows each History through its toString().
        mAdapter = new ArrayAdapter<History>(getActivity(), android.R.layout.simple_list_item_1);
        LoadHistoryTask task = new LoadHistoryTask();
        task.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both calls need the list view, which exists by onResume; they run again on every resume.
        setEmptyText("Não existem pedidos salvos.");
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mAdapter directly, because mAdapter is the list's adapter.
        History item = mAdapter.getItem(position);
        HistoryDetailsFragment fragment = HistoryDetailsFragment.newInstance(item.guid);
        // add rather than replace keeps the list underneath, and addToBackStack lets Back or Up
        // remove only the details.
        getFragmentManager().beginTransaction()
                .add(R.id.history_container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                showConfirmDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showConfirmDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Confirmar")
                .content("Deseja realmente limpar seu histórico? Essa ação não pode ser desfeita.")
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Deletes every stored row, opening and closing the data source around the
                        // single call.
                        HistoryDataSource db = new HistoryDataSource(getActivity());
                        db.open();
                        db.clear();
                        db.close();

                        // Limpar também a lista
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build().show();
    }

    public static class HistoryDetailsFragment extends Fragment {

        private History mHistory;

        /**
         * The guid travels in the arguments Bundle, under "id", so it survives fragment recreation.
         */
        public static HistoryDetailsFragment newInstance(String guid) {
            HistoryDetailsFragment fragment = new HistoryDetailsFragment();

            Bundle args = new Bundle();
            args.putString("id", guid);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this, the fragment would not receive onOptionsItemSelected for the Up button
            // below.
            setHasOptionsMenu(true);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_history_detail, container, false);
            // The row is looked up by the guid stored in the arguments each time the view is
            // built.
            HistoryDataSource db = new HistoryDataSource(getActivity());
            db.open();
            mHistory = db.get(getArguments().getString("id"));
            db.close();
            if (mHistory == null) {
                // The row is gone, as after clearing the history: the details stay empty.
                return rootView;
            }

            String pagamento;

            // ConfirmRequestActivity stores 1 for cash or no selection, 2 for card and 3 for
            // voucher; here any value other than 1 or 2 is shown as Boleto.
            if (mHistory.pagamento == 1) {
                pagamento = "Dinheiro";
            } else if (mHistory.pagamento == 2) {
                pagamento = "Cartão";
            } else {
                pagamento = "Boleto";
            }

            String agendada;

            if (mHistory.agendada) {
                agendada = "Sim";
            } else {
                agendada = "Não";
            }

            String veiculo;

            // Needs both parts; for example, veiculo "A" with modelo "B" gives "A - B", and if
            // either is null the field is left blank.
            if (mHistory.veiculo != null && mHistory.modeloVeiculo != null) {
                veiculo = String.format("%s - %s", mHistory.veiculo, mHistory.modeloVeiculo);
            } else {
                veiculo = "";
            }

            TextView driver = (TextView) rootView.findViewById(R.id.textDriver);
            driver.setText(mHistory.motorista);
            TextView vehicle = (TextView) rootView.findViewById(R.id.textVehicle);
            vehicle.setText(veiculo);
            TextView license = (TextView) rootView.findViewById(R.id.textLicensePlate);
            license.setText(mHistory.placa);
            TextView address = (TextView) rootView.findViewById(R.id.textAddress);
            address.setText(mHistory.endereco);
            TextView referenceText = (TextView) rootView.findViewById(R.id.referenceText);
            referenceText.setText(mHistory.referencia);
            TextView noteText = (TextView) rootView.findViewById(R.id.noteText);
            noteText.setText(mHistory.observacao);
            TextView payment = (TextView) rootView.findViewById(R.id.textPayment);
            payment.setText(pagamento);
            TextView scheduled = (TextView) rootView.findViewById(R.id.textScheduled);
            scheduled.setText(agendada);
            TextView scheduleDate = (TextView) rootView.findViewById(R.id.textScheduleDate);
            scheduleDate.setText(mHistory.dataAgendamento);

            return rootView;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Up pops the back stack entry that added this fragment, which uncovers the list
                    // underneath.
                    getFragmentManager().popBackStack();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Reads all rows on a background thread; onPostExecute fills mAdapter with them on the UI
     * thread.
     */
    public class LoadHistoryTask extends AsyncTask<Void, Void, List<History>> {
        @Override
        protected List<History> doInBackground(Void... params) {
            // Opens, reads every row and closes the data source within the background call, so
            // onPostExecute gets a finished list.
            HistoryDataSource db = new HistoryDataSource(getActivity());
            db.open();
            List<History> values = db.getAll();
            db.close();

            return values;
        }

        @Override
        protected void onPostExecute(List<History> values) {
            super.onPostExecute(values);

            // Adds the rows in the order getAll returns them.
            for (int i = 0; i < values.size(); i++) {
                mAdapter.add(values.get(i));
            }

            setListAdapter(mAdapter);
        }
    }
}

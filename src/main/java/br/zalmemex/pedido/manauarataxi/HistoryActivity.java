/*
 * Shows the ride history screen. It makes the toolbar the action bar with an up arrow and puts
 * HistoryFragment in history_container, the container that the details later take over.
 */
package br.zalmemex.pedido.manauarataxi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Hosts HistoryFragment, which opens the details over the list in the same container.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment manager restores the fragment itself after recreation.
        if (savedInstanceState == null) {
            // Added only on a first creation, because adding again after a restore would put a
            // second list over the restored fragment.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.history_container, new HistoryFragment()).commit();
        }
    }
}

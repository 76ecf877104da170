/*
 * Checks rules of the data layer and models under Robolectric. An unscheduled history row keeps no
 * date, the database upgrade leaves an empty history table, a driver's cellphone needs the area
 * code in parentheses, and a TaxiRequest survives a Parcel round trip along with its formatted
 * schedule.
 */
package br.zalmemex.pedido.manauarataxi;

import android.os.Parcel;

import br.zalmemex.pedido.manauarataxi.db.DatabaseHelper;
import br.zalmemex.pedido.manauarataxi.db.History;
import br.zalmemex.pedido.manauarataxi.db.HistoryDataSource;
import br.zalmemex.pedido.manauarataxi.model.Driver;
import br.zalmemex.pedido.manauarataxi.model.TaxiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void historyWithoutScheduleKeepsNoDate() {
        HistoryDataSource db = new HistoryDataSource(RuntimeEnvironment.getApplication());
        db.open();
        History history = new History();
        history.guid = "guid";
        // A date is set while agendada stays false, so reading back an empty date shows that
        // insert drops it.
        history.dataAgendamento = "2026-12-24 18:30";
        db.insert(history);
        History read = db.get("guid");
        db.close();

        assertEquals("", read.dataAgendamento);
        assertFalse(read.agendada);
    }

    @Test
    public void upgradeLeavesAnEmptyHistoryTable() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The upgrade from version 1 to 2 is called directly on the writable database; getAll then
        // returning an empty list shows the table exists and holds no rows.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        helper.close();
        HistoryDataSource db = new HistoryDataSource(RuntimeEnvironment.getApplication());
        db.open();
        assertTrue(db.getAll().isEmpty());
        db.close();
    }

    @Test
    public void cellphoneMustHaveTheAreaCodeInParentheses() {
        Driver driver = new Driver();
        driver.Celular = "(092)9999-1234";
        assertTrue(driver.isCellphoneValid());
        // The same digits without parentheses around the area code are rejected.
        driver.Celular = "92 9999-1234";
        assertFalse(driver.isCellphoneValid());
    }

    @Test
    public void taxiRequestCrossesAParcelAndFormatsItsSchedule() {
        TaxiRequest request = new TaxiRequest();
        request.nome = "Ana";
        request.endereco = "Rua Sao Luis, 10, Manaus";
        request.pagamento = 3;
        request.agendada = true;
        request.latitude = -3.1;
        request.longitude = -60.0;
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, 24, 18, 30);
        // setDataAgendamento formats the calendar into dataAgendamento as year-month-day, then
        // hour:minute.
        request.setDataAgendamento(calendar);
        assertEquals("2026-12-24 18:30", request.dataAgendamento);

        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading what was just written.
        parcel.setDataPosition(0);
        TaxiRequest read = TaxiRequest.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("Ana", read.nome);
        assertEquals("Rua Sao Luis, 10, Manaus", read.endereco);
        assertEquals(3, read.pagamento);
        assertTrue(read.agendada);
        assertEquals(-3.1, read.latitude, 0);
        assertEquals(-60.0, read.longitude, 0);
        // Only the minute is checked, read back through getDataAgendamento from the string that
        // crossed the parcel.
        assertEquals(30, read.getDataAgendamento().get(Calendar.MINUTE));
    }
}

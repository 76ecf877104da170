/*
 * Carries the details of one taxi request between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order and with the
 * same types, because a Parcel holds no field names. The scheduled time is kept as text and
 * converted to and from Calendar by the date accessors, which share one pattern.
 */
package br.zalmemex.pedido.manauarataxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressWarnings("WeakerAccess,unused")
public class TaxiRequest implements Parcelable {

    public String nome;
    public String telefone;
    public String endereco;
    public boolean sms;
    public boolean agendada;
    public String observacao;
    public String referencia;
    public int pagamento;
    public String dataAgendamento;
    public double longitude;
    public double latitude;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(nome);
        out.writeString(telefone);
        out.writeString(endereco);
        // Booleans are written as single bytes, 1 for true and 0 for false, and the constructor
        // treats any non-zero byte as true.
        out.writeByte((byte) (sms ? 1 : 0));
        out.writeByte((byte) (agendada ? 1 : 0));
        out.writeString(observacao);
        out.writeString(referencia);
        out.writeInt(pagamento);
        out.writeString(dataAgendamento);
        // Latitude goes before longitude here, the reverse of the field declarations; the
        // constructor reads them in this same order.
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    /**
     * Used by CREATOR; reading must mirror writeToParcel exactly, or every later field would be
     * read from the wrong bytes.
     */
    public TaxiRequest(Parcel in) {
        this.nome = in.readString();
        this.telefone = in.readString();
        this.endereco = in.readString();
        this.sms = in.readByte() != 0;
        this.agendada = in.readByte() != 0;
        this.observacao = in.readString();
        this.referencia = in.readString();
        this.pagamento = in.readInt();
        this.dataAgendamento = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public TaxiRequest() {
    }

    /**
     * Android finds this static field by the name CREATOR and uses it to rebuild instances and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<TaxiRequest> CREATOR =
            new Parcelable.Creator<TaxiRequest>() {

                public TaxiRequest createFromParcel(Parcel in) {
                    return new TaxiRequest(in);
                }

                @Override
                public TaxiRequest[] newArray(int i) {
                    return new TaxiRequest[i];
                }
            };

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public boolean getSms() {
        return sms;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public boolean getAgendada() {
        return agendada;
    }

    public void setAgendada(boolean agendada) {
        this.agendada = agendada;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public int getPagamento() {
        return pagamento;
    }

    public void setPagamento(int pagamento) {
        this.pagamento = pagamento;
    }

    /**
     * Parses the stored text with the pattern year-month-day hours:minutes in 24-hour time and the
     * default time zone. If parsing fails, the stack trace is printed and the current time is
     * returned instead, so callers cannot tell a bad value from now.
     */
    public Calendar getDataAgendamento() {
        Calendar calendar = Calendar.getInstance();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            calendar.setTime(sdf.parse(dataAgendamento));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }

    /**
     * Writes the same pattern the getter parses, so a value round-trips, but the seconds and
     * milliseconds of the Calendar are dropped.
     */
    public void setDataAgendamento(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dataAgendamento = sdf.format(calendar.getTime());
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}

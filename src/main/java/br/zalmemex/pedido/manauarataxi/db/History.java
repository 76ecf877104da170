/*
 * Plain row holder for one stored request, filled by HistoryDataSource from the historico table;
 * agendada has no column of its own and is derived from whether dataAgendamento is non-empty.
 */
package br.zalmemex.pedido.manauarataxi.db;

@SuppressWarnings("WeakerAccess,unused")
public class History {
    public int id;
    public String guid;
    public String endereco;
    public String observacao;
    public int pagamento;
    public String dataAgendamento;
    public String referencia;
    public String motorista;
    public String telefoneMotorista;
    public String veiculo;
    public String placa;
    public String modeloVeiculo;
    public int status;
    public boolean agendada;

    public String toString() {
        return String.format("%s", endereco);
    }
}

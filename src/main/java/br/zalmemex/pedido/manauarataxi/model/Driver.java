/*
 * Driver and vehicle details with bean-style accessors over public fields, plus a check on the
 * format of the phone number.
 */
package br.zalmemex.pedido.manauarataxi.model;

import android.text.TextUtils;

public class Driver {

    public String Nome;
    public String Celular;
    public String ModeloVeiculo;
    public String Placa;
    public String NumeroPrefixo;

    public String getNome() {
        return Nome;
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    public String getCelular() {
        return Celular;
    }

    public void setCelular(String celular) {
        Celular = celular;
    }

    public String getModeloVeiculo() {
        return ModeloVeiculo;
    }

    public void setModeloVeiculo(String modeloVeiculo) {
        ModeloVeiculo = modeloVeiculo;
    }

    public String getPlaca() {
        return Placa;
    }

    public void setPlaca(String placa) {
        Placa = placa;
    }

    public String getNumeroPrefixo() {
        return NumeroPrefixo;
    }

    public void setNumeroPrefixo(String numeroPrefixo) {
        NumeroPrefixo = numeroPrefixo;
    }

    public boolean isCellphoneValid() {
        // Accepts only the exact form of three digits in parentheses, then four digits, a hyphen
        // and four digits, with no spaces: (123)4567-8901 passes, while (12)3456-7890 or
        // 1234567890 fails, and null or empty returns false.
        return (Celular != null && !TextUtils.isEmpty(Celular)) && Celular.matches("^\\(\\d{3}\\)\\d{4}-\\d{4}$");
    }
}

/*
 * Strips accents by NFD-decomposing text and deleting combining marks, so "Cartão" becomes
 * "Cartao"; null or empty input returns "".
 */
package br.zalmemex.pedido.manauarataxi;

import java.text.Normalizer;

public class Utils {

    public static String removeDiacritics(String s) {
        if (s != null && !s.equals("")) {
            return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        }

        return "";
    }
}

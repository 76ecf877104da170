/*
 * Asks a new user for name and phone in a dialog that does not close on an outside touch. It saves
 * both, as typed, to the host activity's private preferences under "name" and "phone" only when
 * neither is blank. The positive button's click listener is replaced once the dialog is shown. A
 * failed check therefore leaves the dialog open, with an error on the offending field, instead of
 * closing it.
 */
package br.zalmemex.pedido.manauarataxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SignupDialogFragment extends DialogFragment {

    private EditText mName;
    private EditText mPhone;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.signup_dialog, null);
        mName = (EditText) view.findViewById(R.id.signupName);
        mPhone = (EditText) view.findViewById(R.id.signupPhone);
        // Formats the phone number as it is typed, following the device locale.
        mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        final AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle("Novo usuário")
                .setView(view).setPositiveButton(android.R.string.ok, null).create();
        alert.setCanceledOnTouchOutside(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // AlertDialog buttons exist only after show, which is why the listener is set here
                // and not at build time.
                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Name is checked first, so when both fields are blank only the name error
                        // appears.
                        if (mName.getText().toString().trim().equals("")) {
                            mName.setError("Por favor, digite o seu nome");
                        } else if (mPhone.getText().toString().trim().equals("")) {
                            mPhone.setError("Por favor, digite o seu telefone");
                        } else {
                            SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("name", mName.getText().toString());
                            editor.putString("phone", mPhone.getText().toString());
                            // commit writes synchronously before the dialog is dismissed.
                            editor.commit();

                            alert.dismiss();
                        }
                    }
                });
            }
        });
        return alert;
    }
}

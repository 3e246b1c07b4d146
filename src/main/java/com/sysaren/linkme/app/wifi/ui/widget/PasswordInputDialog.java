/*
 * Collects a username and password in a dialog and enables the positive button only once the
 * password reaches `minPasswordLength` characters. A text watcher re-checks the button on every
 * password edit. A checkbox switches the password field between masked and visible text.
 * `showUsername` and `showPassword` control whether the username row is visible and which field
 * gets focus. `clear` hides the soft keyboard and empties both fields.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.lib.widget.SpecialDialog;

public class PasswordInputDialog extends SpecialDialog {

    private EditText usernameEdit;
    private EditText passwordEdit;
    private CheckBox showPasswordBox;
    private LinearLayout usernameLayout;
    private LinearLayout passwordLayout;

    /**
     * Inclusive minimum: a 7-character password leaves OK disabled and 8 characters enables it.
     */
    private int minPasswordLength = 8;

    public PasswordInputDialog(Context context) {
        super(context, 2);
        // main view
        View view = LayoutInflater.from(context).inflate(R.layout.pwd_input_contain, null);
        usernameLayout = (LinearLayout) view.findViewById(R.id.ll_username);
        usernameEdit = (EditText)view.findViewById(R.id.edit_username);
        passwordLayout = (LinearLayout) view.findViewById(R.id.ll_password);
        passwordEdit = (EditText)view.findViewById(R.id.edit_password);
        // Runs before any text exists, so the button starts disabled because an empty password has
        // length 0, which is below 8.
        updateButtons();
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                // Text is already updated when this fires, so `updateButtons` sees the new length.
                updateButtons();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        // password
        showPasswordBox = (CheckBox) view.findViewById(R.id.check_password);
        showPasswordBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                }
                else
                {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Puts the cursor after the last character so typing continues at the end after
                // the input type changes.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
        addContainerView(view);
    }

    public void clear() {
        // hide soft input
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the password field's window token; both fields live in the same window.
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        // clear
        usernameEdit.setText("");
        // Emptying the password also fires the watcher, which disables the positive button again.
        passwordEdit.setText("");
    }

    public String getUsername() {
        return usernameEdit.getText().toString();
    }

    public String getPassword() {
        return passwordEdit.getText().toString();
    }

    public void showUsername() {
        // The password row's visibility is not changed here, so whatever state it had stays.
        usernameLayout.setVisibility(View.VISIBLE);
        usernameEdit.requestFocus();
    }

    public void showPassword() {
        // Hides the username row, leaving only the password field in view.
        usernameLayout.setVisibility(View.GONE);
        passwordEdit.requestFocus();
    }

    private void updateButtons() {
        // The username is never checked; only the password length decides whether OK is enabled.
        if (passwordEdit.getText().length() >= minPasswordLength) {
            setPositiveButtonEnable(true);
            setPositiveButtonTextColor(context, R.color.dialog_ok);
        } else {
            setPositiveButtonEnable(false);
            setPositiveButtonTextColor(context, R.color.dialog_cancel);
        }
    }
}

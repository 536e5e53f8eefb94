/*
 * Stand-in for the Facebook sign-in, which can't be had here: a small screen where the person
 * enters the provider account's id, name and email. OK returns them with a fresh access token;
 * Cancel returns a cancelled result. No identity is built in. Google's stand-in reuses it.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public class StandInLoginActivity extends Activity {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    public EditText idField;
    public EditText nameField;
    public EditText emailField;
    public Button okButton;
    public Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        idField = field(layout, "Account id");
        nameField = field(layout, "Name");
        emailField = field(layout, "Email");
        okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> {
            Intent data = new Intent()
                    .putExtra(EXTRA_ID, idField.getText().toString())
                    .putExtra(EXTRA_NAME, nameField.getText().toString())
                    .putExtra(EXTRA_EMAIL, emailField.getText().toString())
                    .putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString());
            setResult(RESULT_OK, data);
            finish();
        });
        cancelButton = new Button(this);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(okButton);
        layout.addView(cancelButton);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        layout.addView(field);
        return field;
    }
}

/*
 * Shows a login form; on each click it reads both fields and posts them as a URL-encoded form body
 * to the site's login action on a background thread. Back on the UI thread it either stores the
 * login and password in the default shared preferences and finishes with RESULT_OK, or shows an
 * error text and stays open.
 */
package com.example.myapplication;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EditText login = findViewById(R.id.editTextText);
        EditText password = findViewById(R.id.editTextTextPassword);
        TextView textView = findViewById(R.id.textView);
        Button button = findViewById(R.id.button);
        button.setOnClickListener(v -> {
            // The field text is read here on the UI thread, so the worker thread never touches
            // views.
            String user = login.getText().toString();
            String pass = password.getText().toString();
            new Thread(() -> {
                // The site's session cookies reach the WebView's CookieManager through sendRequest
                String res = MainActivity.sendRequest("https://news-portal.example/wp-admin/admin-ajax.php?action=login_user",
                        "login=" + Uri.encode(user) + "&pass=" + Uri.encode(pass));
                runOnUiThread(() -> {
                    // Only a body of exactly "1" counts as success; any other answer, such as "0",
                    // shows the failure text and keeps the form open for another try.
                    if (res.compareTo("1") == 0) {
                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                                .putString("LOGIN", user).putString("PARAM", pass).commit();
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        textView.setText("Неверный логин или пароль");
                    }
                });
            }).start();
        });
    }
}

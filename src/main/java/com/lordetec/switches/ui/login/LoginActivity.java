/*
 * Shows the login layout; either login button records the role in a static flag and then starts
 * MainActivity.
 */
package com.lordetec.switches.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lordetec.switches.MainActivity;
import com.lordetec.switches.R;

/** The launcher screen: log in as administrator or as child, then open MainActivity. */
public class LoginActivity extends AppCompatActivity {

    /** A child login hides the network, scene loop and names pages in MainActivity's menu. */
    public static boolean isChild = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    public void onClickLogin(View v) {
        // Any view other than R.id.child counts as an administrator login. The flag is static, so
        // it stays set for later screens in the process until the next login.
        isChild = v.getId() == R.id.child;
        startActivity(new Intent(this, MainActivity.class));
    }
}

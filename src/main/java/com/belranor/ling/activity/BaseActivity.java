package com.belranor.ling.activity;

import android.support.v7.app.AppCompatActivity;

/** The base of the app's AppCompat screens (they use the support AlertDialog). */
public class BaseActivity extends AppCompatActivity {
}

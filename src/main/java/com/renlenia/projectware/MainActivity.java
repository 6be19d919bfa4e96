/*
 * Hosts the tutorial screen by adding a TutorialFragmentActivity to the content view on first
 * creation only. After a recreation, the fragment manager restores the fragment it already holds.
 */
package com.renlenia.projectware;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        if (_savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TutorialFragmentActivity()).commit();
        }
    }
}

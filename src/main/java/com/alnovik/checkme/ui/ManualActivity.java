/*
 * Shows a series of layouts whose ids come from the intent, one per tap or back press, and
 * finishes after the last.
 */
package com.alnovik.checkme.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alnovik.checkme.R;

import java.util.ArrayList;

public class ManualActivity extends Activity {
    public static int pageIndex = 0;
    private ArrayList<Integer> pageIds;

    private void showNextPage() {
        // Uses up the list from the front; every page layout needs a layManual view, and a tap on
        // it acts like back.
        setContentView(pageIds.get(0));
        pageIds.remove(0);

        findViewById(R.id.layManual).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An empty list finishes, and onCreate shows the first page without checking, so the
        // intent list must hold at least one id.
        if (pageIds.size() != 0) {
            showNextPage();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get ui resource ids
        Intent intent = getIntent();
        pageIds = intent.getIntegerArrayListExtra("bundleManualUI");

        showNextPage();
    }

}

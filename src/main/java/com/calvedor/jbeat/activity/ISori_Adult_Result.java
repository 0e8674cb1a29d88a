/*
 * Shows the result of an adult heart-rate recording. The elapsed time and beats per minute arrive
 * as intent extras. The time is printed as minutes and seconds, and the bpm picks one of four
 * colored description bands. Both buttons and the system back key only finish the activity, which
 * returns to the previous screen on the back stack.
 */
package com.calvedor.jbeat.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.custom.activity.BaseActivity;

/**
 * 
 * 성인용 심박 결과 화면
 */

public class ISori_Adult_Result extends BaseActivity {

    Context mContext;

    float nTime = 0;

    int nBpm = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.isori_recording_adult_result);

        mContext = this;

        Intent intent = getIntent();

        // Missing extras default to zero, which prints 00:00 and a bpm of 0 with no band text.
        nTime = intent.getFloatExtra("time", 0f);

        nBpm = intent.getIntExtra("bpm", 0);

        initControls();
    }

    private void initControls() {
        Button backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goRecord();
            }
        });

        TextView timeTv = (TextView) findViewById(R.id.txt_elapsed_time);
        // The int cast applies to nTime before the division, so fractions are dropped: 75.8
        // becomes 75, giving 01:15. %02d only sets a minimum width, so 6000 seconds prints 100:00.
        if (nTime >= 60) {
            timeTv.setText(String.format("%02d:%02d", (int) nTime / 60, (int) nTime % 60));

        } else {
            // Under a minute only the seconds are formatted, so 42.9 truncates to 00:42.
            timeTv.setText(String.format("00:%02d", (int) nTime));

        }

        TextView bpmTv = (TextView) findViewById(R.id.bpmTextView);
        bpmTv.setText(String.valueOf(nBpm));

        TextView bpmDescTitleText = (TextView) findViewById(R.id.bpmDescTitleText);
        TextView bpmDescText = (TextView) findViewById(R.id.bpmDescText);

        // The bands are contiguous from 40 upward. A bpm under 40, including the default 0,
        // matches none of them, so both description views keep whatever text the layout gives
        // them.
        if (nBpm >= 40 && nBpm <= 50) {
            bpmDescTitleText.setTextColor(Color.BLUE);
            bpmDescTitleText.setText(getString(R.string.bpmResultDescTitleText40));
            bpmDescText.setText(getString(R.string.bpmResultDescText40));
        } else if (nBpm >= 51 && nBpm <= 79) {
            bpmDescTitleText.setTextColor(Color.parseColor("#05C900"));
            bpmDescTitleText.setText(getString(R.string.bpmResultDescTitleText50));
            bpmDescText.setText(getString(R.string.bpmResultDescText50));
        } else if (nBpm >= 80 && nBpm <= 99) {
            bpmDescTitleText.setTextColor(Color.parseColor("#ff70ec"));
            bpmDescTitleText.setText(getString(R.string.bpmResultDescTitleText80));
            bpmDescText.setText(getString(R.string.bpmResultDescText80));
        } else if (nBpm >= 100) {
            bpmDescTitleText.setTextColor(Color.RED);
            bpmDescTitleText.setText(getString(R.string.bpmResultDescTitleText100));
            bpmDescText.setText(getString(R.string.bpmResultDescText100));
        }

        // Re-record does the same as back: it closes this screen rather than opening a new
        // recording screen.
        Button reRecodeBtn = (Button) findViewById(R.id.reRecodeBtn);
        reRecodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goRecord();
            }
        });

    }

    private void goRecord() {
        finish();
    }

    private void goMain() {
        Intent intent = new Intent(this, ISori_Main.class);
        startActivity(intent);
    }

    /**
     * The back key is routed through goRecord so it behaves like both on-screen buttons.
     */
    @Override
    public void onBackPressed() {
        goRecord();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Stand-in for libzxing's CaptureActivity (camera QR scanner, a device): a screen where the
 * device code is typed instead of scanned. Confirm returns it with RESULT_OK under the extra key
 * DeviceFragment reads (its literal there is blank, so the key is "").
 */
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    private EditText codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        codeView = new EditText(this);
        codeView.setHint("请输入设备二维码上的编号");
        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("", codeView.getText().toString().trim()));
                finish();
            }
        });
        layout.addView(codeView);
        layout.addView(confirm);
        setContentView(layout);
    }
}

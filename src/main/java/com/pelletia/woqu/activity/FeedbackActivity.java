/*
 * Lets the user type a feedback message and sends it as a single "content" parameter through
 * HttpClient.post. onCreate sets the layout and runs the base class initViews before
 * initFeedbackViews, which sets up the inherited titleView and backView and wires the submit
 * button. When the button is tapped, submitFeedback reads the text and posts it. The callback
 * parses a JSON "status" from the reply: 200 shows a success toast, any other status is handed to
 * NotificationHandler, and parse or network failures show an error toast.
 */
package com.pelletia.woqu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends BaseTitleActivity {

    /**
     * Holds the feedback text, which is read only when the submit button is tapped.
     */
    private EditText contentInput;


    private void initFeedbackViews() {
        contentInput = findViewById(R.id.content_tv);
        titleView.setText("APP问题反馈");
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.feedback_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        NetworkUtils.showNetworkDialog(FeedbackActivity.this);
        // Read at tap time with no blank or length check, so an empty field is posted as an empty
        // string.
        String content = contentInput.getText().toString();

        Map<String,Object> params = new HashMap<>();
        params.put("content",content);

        HttpClient.post()
                .url("https://api.bikeservice.example/v1/feedback")
                .params(params)
                .build()
                .execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                // The result is turned into a string and parsed with org.json. A body that isn't
                // JSON, or has no integer "status", throws and ends in the catch block.
                String res = response.getResult().toString();
                try {
                    JSONObject resultObject = new JSONObject(res);
                    int status = resultObject.getInt("status");
                    if (status == 200) {
                        ToastUtils.showToast(FeedbackActivity.this,"提交成功");
                    } else {
                        dismissDialog();
                        // Receives the whole raw response string, so the handler can read any
                        // server message in it.
                        NotificationHandler.handleServerMessage(FeedbackActivity.this,res);
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(FeedbackActivity.this,"操作失败");
                    e.printStackTrace();
                    dismissDialog();
                }
            }

            @Override
            public void onFailure(NetResponse response) {
                // Network-level failures use the shared error_msg resource rather than the reply
                // text.
                ToastUtils.showToast(FeedbackActivity.this,getString(R.string.error_msg));
                dismissDialog();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initViews();
        initFeedbackViews();
    }
}

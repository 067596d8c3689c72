/*
 * Opens the single JMessage conversation with the target, or makes one if none exists. While the
 * screen is resumed, it rebuilds a plain text list of the conversation every 3 s: onResume starts
 * a refresh runnable that posts itself again, and onPause removes it. Sending passes the text to
 * JMessageClient, redraws the list at once, and hands a ChatHistoryModel to MainService with the
 * action "userAction".
 */
package com.belranor.ling.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.model.ChatHistoryModel;
import com.belranor.ling.service.MainService;

import java.util.List;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

/**
 * 聊天: a one-to-one text conversation with "targetId" (extras targetId, targetAppKey,
 * conv_title). Sent messages are also recorded on the server through MainService (213).
 */
public class ChatActivity extends Activity {

    /**
     * Delay in ms between list rebuilds while the screen is resumed.
     */
    private static final long REFRESH_MS = 3000;

    private Conversation conv;
    private String targetId;
    private String title;
    private EditText et_content;
    private ArrayAdapter<String> adapter;
    private Handler handler = new Handler();
    /**
     * Posts itself again after each rebuild, so one post in onResume keeps it going until onPause
     * removes it.
     */
    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showMessages();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        targetId = getIntent().getStringExtra("targetId");
        String targetAppKey = getIntent().getStringExtra("targetAppKey");
        title = getIntent().getStringExtra("conv_title");
        // Looks up an existing conversation with this user and app key; only when there is none is
        // a new one made.
        conv = JMessageClient.getSingleConversation(targetId, targetAppKey);
        if (conv == null) {
            conv = Conversation.createSingleConversation(targetId, targetAppKey);
        }
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        // Without a conv_title extra, the layout's own title text stays.
        if (title != null) {
            tv_title.setText(title);
        }
        ListView lv_messages = (ListView) findViewById(R.id.lv_messages);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        lv_messages.setAdapter(adapter);
        et_content = (EditText) findViewById(R.id.et_content);
        Button btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    private void showMessages() {
        // The list is cleared and rebuilt from every stored message each time, so it always shows
        // the full conversation and never adds to an old list.
        adapter.clear();
        List<Message> messages = conv.getAllMessage();
        if (messages != null) {
            for (Message m : messages) {
                // Messages whose content is not text, such as images, are skipped.
                if (!(m.getContent() instanceof TextContent)) continue;
                // Only messages whose sender's user name equals targetId get the target's label
                // (title, or targetId when there is no title); any other message, including one
                // with no sender, shows as "我".
                boolean fromTarget = m.getFromUser() != null && targetId != null
                        && targetId.equals(m.getFromUser().getUserName());
                String who = fromTarget ? (title != null ? title : targetId) : "我";
                adapter.add(who + ": " + ((TextContent) m.getContent()).getText());
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void send() {
        String text = et_content.getText().toString().trim();
        // Text that is empty after trim, for example only spaces, is not sent.
        if (text.equals("")) {
            return;
        }
        Message msg = conv.createSendTextMessage(text);
        JMessageClient.sendMessage(msg);
        et_content.setText("");
        // Redraws at once, without waiting up to 3 s for the next refresh.
        showMessages();

        ChatHistoryModel history = new ChatHistoryModel();
        UserInfo me = JMessageClient.getMyInfo();
        // Uses an empty sender name when JMessage has no logged-in user.
        history.setFrom_user(me != null ? me.getUserName() : "");
        history.setTo_user(targetId);
        history.setContent(text);
        // Seconds since the epoch, cut to int for the model.
        history.setCreate_time((int) (System.currentTimeMillis() / 1000));
        Intent in = new Intent(this, MainService.class);
        in.setAction("userAction");
        in.putExtra("method", 213);
        in.putExtra("chat", history);
        // From API 26, a service started from here must go through startForegroundService, and the
        // service then has to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(in);
        } else {
            startService(in);
        }
    }
}

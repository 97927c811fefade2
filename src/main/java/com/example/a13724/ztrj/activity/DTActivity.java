/*
 * Shows one exam question at a time, fetched from a remote service, and lets the user answer it
 * and move between questions with buttons, horizontal swipes or a grid answer sheet in a bottom
 * sheet. loadQuestion requests a question by id and, on the main thread, fills the title, image,
 * option list and answer panel; the up_test and down_test ids it returns drive previous/next
 * navigation. Tapping an option in MyAdapter either uploads a single-choice answer at once or
 * builds a selection for the submit button, and uploadAnswer then advances or reveals the correct
 * answer. submitTest fetches totals for a result dialog. Every request runs on an OkHttp
 * background thread and reports back through a Handler whose message 0 shows loading, 1 hides it
 * and 2 toasts its text.
 */
package com.example.a13724.ztrj.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.imageview.Config;
import com.example.a13724.ztrj.imageview.ShowImagesDialog;
import com.example.a13724.ztrj.model.AnswerSheetItem;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.flipboard.bottomsheet.BottomSheetLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DTActivity extends BaseActivity {
    /**
     * Clickable areas bound in bindViews: back, previous question, answer sheet toggle, submit the
     * whole paper, and next question.
     */
    RelativeLayout backLayout;
    RelativeLayout prevLayout;
    RelativeLayout sheetLayout;
    RelativeLayout submitLayout;
    RelativeLayout nextLayout;

    /**
     * sheetTitleView is not bound in bindViews; it comes from the sheet layout inflated each time
     * the answer sheet opens.
     */
    TextView titleView;
    TextView numberView;
    TextView contentView;
    TextView answerView;
    TextView analysisView;
    TextView collectView;
    TextView sheetTitleView;

    ImageView imageView;

    /**
     * sheetView, like sheetTitleView, belongs to the freshly inflated sheet layout, so it is
     * replaced on every opening of the sheet.
     */
    RecyclerView optionsView;
    RecyclerView sheetView;
    Button submitButton;

    /**
     * optionsAdapter is created once in initOptionsList and reset for each question; sheetAdapter
     * is rebuilt by initSheetList every time answer sheet data arrives.
     */
    MyAdapter optionsAdapter;
    MyAdapter2 sheetAdapter;

    BottomSheetLayout bottomSheet;

    LinearLayout answerLayout;

    Context context;
    /**
     * Replaced in initData by a Handler that reacts to message codes 0, 1 and 2; a message sent to
     * this first instance would reach a plain Handler, which ignores it.
     */
    Handler handler = new Handler();

    /**
     * The server's "testnum" for the shown question, shown zero-padded in numberView.
     */
    int currentNumber = 0;
    /**
     * Backing list of optionsAdapter; it is cleared and refilled only inside the Runnable that
     * loadQuestion posts to the main thread.
     */
    List<String> options = new ArrayList<>();
    /**
     * Each URL field is rebuilt right before its request from form, the flags and the ids of the
     * last loaded question.
     */
    String submitUrl;
    String uploadUrl;
    String collectUrl;
    String answerUrl;
    String answerSheetUrl;

    /**
     * Ids of the neighbouring questions from the last load; an empty value means there is no
     * neighbour in that direction, and an empty downId also marks the last question.
     */
    String upId;
    String downId;
    /**
     * Totals from a successful submitTest, shown as received in showResultDialog.
     */
    String trueCount;
    String falseCount;
    String allCount;

    /**
     * parsing, qId, artId and subId are overwritten by every successful loadQuestion; qId starts
     * as the intent's "q_id". form comes from the intent and picks the endpoint family ("1", "2"
     * or "3"); aid comes from the intent and is bumped by the result dialog's restart choice.
     */
    String parsing;
    String qId;
    String artId;
    String subId;
    String form;
    String aid;
    /**
     * secretFlag is read only when form is "3", to choose between the two answer endpoints.
     */
    String secretFlag;
    /**
     * Sent as "state" with each uploaded answer: "1" when the question has no next question,
     * otherwise "0".
     */
    String answerState;

    /**
     * rightKeys holds the correct options as 1-based numbers in string form ("1" is A);
     * userAnswers holds the numbers the server reports the user already chose, and an empty list
     * means the question is unanswered.
     */
    List<String> rightKeys = new ArrayList<>();
    List<String> userAnswers = new ArrayList<>();
    List<AnswerSheetItem> sheetItems = new ArrayList<>();
    /**
     * "1" marks a question answered by a single tap (uploaded at once, submit button hidden); any
     * other value uses the submit button and the multi-answer endpoints.
     */
    String choices;
    /**
     * Value posted as the user's answer: the 1-based tapped position for single-choice, or the
     * selected numbers joined with "/;/" for the others.
     */
    String userAnswer;

    /**
     * Read from shared preferences in initData, with "" as the default; both are sent with every
     * request.
     */
    String token;
    String userId;

    /**
     * Coordinates of the last ACTION_DOWN and ACTION_UP, compared in dispatchTouchEvent to detect
     * swipes.
     */
    float downX = 0.0f;
    float upX = 0.0f;
    float downY = 0.0f;
    float upY = 0.0f;
    /**
     * 1 while answering, 2 for review (answer panel always visible). initData sets 2 unless the
     * intent's position is 1, a successful submitTest sets 2, and the result dialog sets 1 to
     * restart or 2 to review. Separate from optionsAdapter.mode.
     */
    int mode = 1;

    // Horizontal swipes: left goes to the next question, right to the previous one.
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            downX = motionEvent.getX();
            downY = motionEvent.getY();
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            upX = motionEvent.getX();
            upY = motionEvent.getY();
            // A swipe counts when the finger travels more than 200 px horizontally and the signed
            // vertical change is under 50, so moving down by any amount still passes. Example:
            // down (500, 300), up (250, 320) gives 250 > 200 and -20 < 50, so the next question
            // loads.
            if (downX - upX > 200 && downY - upY < 50) {
                // An open answer sheet is closed first so it does not stay over the newly loaded
                // question.
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }
                if (TextUtils.isEmpty(downId)) {
                    Toast.makeText(context, "当前为最后一题", Toast.LENGTH_SHORT).show();
                } else {
                    loadQuestion(downId);
                }
            } else if (upX - downX > 200 && upY - downY < 50)

            {
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }
                if (TextUtils.isEmpty(upId)) {
                    Toast.makeText(context, "当前为第一题", Toast.LENGTH_SHORT).show();
                } else {
                    loadQuestion(upId);
                }
            }
        }
        // The event is always passed on, so taps and scrolls on the views below still work after a
        // swipe has been handled.
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: initData writes titleView and submitLayout, so bindViews must run
        // first; initOptionsList needs the context that initData sets; loadQuestion needs form,
        // ids, the Handler and the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dt);

        bindViews();
        initData();
        setListeners();
        initOptionsList();
        loadQuestion(qId);
    }


    /**
     * Loads question questionId. The URL depends on form: "1" uses the secret-parsing endpoint
     * with aid (both mode branches build the same URL), "2" uses doAnswer with aid, and "3" picks
     * between the two by secretFlag without aid. On success the question state and the option list
     * are rebuilt on the main thread.
     */
    public void loadQuestion(final String questionId) {
        // Shows the loading indicator; both callbacks send 1 before anything else, so it is hidden
        // on success and on failure alike.
        handler.sendEmptyMessage(0);
        if (form.equals("1")) {
            if (mode == 2) {
                answerUrl = "https://exam.example/V2/Test/doAnswerSecretParsing?user_id=" + userId + "&token=" + token + "&q_id=" + questionId + "&aid=" + aid;
            } else {
                answerUrl = "https://exam.example/V2/Test/doAnswerSecretParsing?user_id=" + userId + "&token=" + token + "&q_id=" + questionId + "&aid=" + aid;
            }
        } else if (form.equals("2")) {
            answerUrl = "https://exam.example/V2/Test/doAnswer?user_id=" + userId + "&token=" + token + "&q_id=" + questionId + "&aid=" + aid;
        } else if (form.equals("3")) {
            if (secretFlag.equals("1")) {
                answerUrl = "https://exam.example/V2/Test/doAnswerSecretParsing?user_id=" + userId + "&token=" + token + "&q_id=" + questionId;
            } else {
                answerUrl = "https://exam.example/V2/Test/doAnswer?user_id=" + userId + "&token=" + token + "&q_id=" + questionId;
            }
        }

        // A new OkHttpClient is built for each call; enqueue runs the request and its callbacks
        // off the main thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(answerUrl).get().build();
        // The token parameter is cut out of the URL before it is written to the log.
        Log.i("url", answerUrl.replace("&token=" + token, ""));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Only HTTP 200 is parsed; any other status closes the response and toasts its
                // status message.
                if (response.code() == 200) {
                    try {
                        // The whole body is read as UTF-8 text and parsed as one JSON object; a
                        // parse error lands in the JSONException handler and is toasted.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // Success is signalled by the JSON "code" field being 200 as well; any
                        // other value toasts "msg" and hides the number, content, collect view,
                        // submit button and answer panel.
                        if (code == 200) {
                            // All per-question state is cleared before parsing, so nothing from
                            // the previous question carries over. The options are parsed into a
                            // list of their own; the lists the adapter reads are cleared and
                            // refilled only inside the posted block below.
                            final List<String> parsedOptions = new ArrayList<>();
                            rightKeys.clear();
                            userAnswers.clear();
                            JSONObject resObject = jsonObject.optJSONObject("res");
                            // The server's q_id replaces the stored id, and the answer sheet,
                            // upload, collect and review calls all use it afterwards.
                            qId = resObject.optString("q_id");
                            final String id = resObject.optString("id");
                            final String title = resObject.optString("title");
                            final String titleImage = resObject.optString("title_img");
                            choices = resObject.optString("choices");
                            final String answer1 = resObject.optString("answer1");
                            final String answer2 = resObject.optString("answer2");
                            final String answer3 = resObject.optString("answer3");
                            final String answer4 = resObject.optString("answer4");
                            final String answer5 = resObject.optString("answer5");
                            // Empty entries are skipped, so rightKeys and userAnswers hold only
                            // non-empty option numbers.
                            final JSONArray rightKeyArrays = resObject.optJSONArray("rightkey");
                            if (rightKeyArrays != null && rightKeyArrays.length() > 0) {
                                for (int i = 0; i < rightKeyArrays.length(); i++) {
                                    if (!TextUtils.isEmpty(rightKeyArrays.optString(i))) {
                                        rightKeys.add((String) rightKeyArrays.opt(i));
                                    }
                                }
                            }
                            JSONArray userAnswerArrays = resObject.optJSONArray("userAnswer");
                            if (userAnswerArrays != null && userAnswerArrays.length() > 0) {
                                for (int i = 0; i < userAnswerArrays.length(); i++) {
                                    if (!TextUtils.isEmpty(userAnswerArrays.optString(i))) {
                                        userAnswers.add((String) userAnswerArrays.opt(i));
                                    }
                                }
                            }
                            parsing = resObject.optString("parsing");
                            final String distinguish = resObject.optString("distinguish");
                            final String content = resObject.optString("content");
                            final String image_answer1 = resObject.optString("imganswer1");
                            final String image_answer2 = resObject.optString("imganswer2");
                            final String image_answer3 = resObject.optString("imganswer3");
                            final String image_answer4 = resObject.optString("imganswer4");
                            final String image_answer5 = resObject.optString("imganswer5");
                            subId = resObject.optString("sub_id");
                            artId = resObject.optString("art_id");
                            final int number = resObject.optInt("testnum");
                            upId = resObject.optString("up_test");
                            downId = resObject.optString("down_test");
                            // With no next question the upload is flagged as the final one; the
                            // same empty downId blocks swipes and the next button.
                            if (TextUtils.isEmpty(downId)) {
                                answerState = "1";
                            } else {
                                answerState = "0";
                            }
                            // An empty or "null" answer1 switches the adapter to image options,
                            // otherwise text. Text answers 1–5 come before image answers 1–5 in
                            // parsedOptions, and each option's position gives both its letter and
                            // its 1-based number.
                            if (TextUtils.isEmpty(answer1) || answer1.equals("null")) {
                                optionsAdapter.showImage = 1;
                            } else {
                                optionsAdapter.showImage = 0;
                                parsedOptions.add(answer1);
                            }
                            if (!TextUtils.isEmpty(answer2) && !answer2.equals("null")) {
                                parsedOptions.add(answer2);
                            }
                            if (!TextUtils.isEmpty(answer3) && !answer3.equals("null")) {
                                parsedOptions.add(answer3);
                            }
                            if (!TextUtils.isEmpty(answer4) && !answer4.equals("null")) {
                                parsedOptions.add(answer4);
                            }
                            if (!TextUtils.isEmpty(answer5) && !answer5.equals("null")) {
                                parsedOptions.add(answer5);
                            }
                            if (!TextUtils.isEmpty(image_answer1) && !image_answer1.equals("null")) {
                                parsedOptions.add(image_answer1);
                            }
                            if (!TextUtils.isEmpty(image_answer2) && !image_answer2.equals("null")) {
                                parsedOptions.add(image_answer2);
                            }
                            if (!TextUtils.isEmpty(image_answer3) && !image_answer3.equals("null")) {
                                parsedOptions.add(image_answer3);
                            }
                            if (!TextUtils.isEmpty(image_answer4) && !image_answer4.equals("null")) {
                                parsedOptions.add(image_answer4);
                            }
                            if (!TextUtils.isEmpty(image_answer5) && !image_answer5.equals("null")) {
                                parsedOptions.add(image_answer5);
                            }
                            // OkHttp callbacks run on a background thread, so every view change
                            // and the swap of the adapter's list are posted to the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // In mode 1 the answer panel is hidden for form "1" and for
                                    // other forms shown only when the user already answered; in
                                    // mode 2 it is always shown.
                                    if (mode == 1) {
                                        if (form.equals("1")) {
                                            answerLayout.setVisibility(View.GONE);
                                        } else {
                                            if (userAnswers.size() == 0) {
                                                answerLayout.setVisibility(View.GONE);
                                            } else {
                                                answerLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } else {
                                        answerLayout.setVisibility(View.VISIBLE);
                                    }
                                    // The submit button appears only for an unanswered question
                                    // that is not single-choice; single-choice answers upload on
                                    // tap.
                                    if (userAnswers.size() == 0) {
                                        if (choices.equals("1")) {
                                            submitButton.setVisibility(View.GONE);
                                        } else {
                                            submitButton.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        submitButton.setVisibility(View.GONE);
                                    }
                                    currentNumber = number;
                                    // Numbers under 10 get a leading zero: 7 shows as "07", 12 as
                                    // "12".
                                    if (currentNumber < 10) {
                                        numberView.setText("0" + currentNumber);
                                    } else {
                                        numberView.setText("" + currentNumber);
                                    }
                                    // Each "&nbsp;" in the title is replaced with two spaces
                                    // before display.
                                    contentView.setText(title.replaceAll("&nbsp;", "  "));
                                    // An empty or "null" title image hides the ImageView;
                                    // otherwise Glide loads it, and a tap opens ShowImagesDialog
                                    // with that single URL starting at index 0.
                                    if (TextUtils.isEmpty(titleImage) || titleImage.equals("null")) {
                                        imageView.setVisibility(View.GONE);
                                    } else {
                                        imageView.setVisibility(View.VISIBLE);
                                        Glide.with(context).load(titleImage).into(imageView);
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                List<String> imageUrls = new ArrayList<>();
                                                imageUrls.add(titleImage);
                                                Dialog showImagesDialog = new ShowImagesDialog(context, imageUrls, 0);
                                                showImagesDialog.show();
                                            }
                                        });
                                    }
                                    // Each right key n is shown as letters[n - 1]. Single-choice
                                    // reads only the first key; otherwise all keys are joined, so
                                    // ["2", "4"] gives "BD".
                                    if (choices.equals("1")) {
                                        answerView.setText("正确答案 " + optionsAdapter.letters[Integer.parseInt(rightKeys.get(0)) - 1]);
                                        analysisView.setText("解析：\n" + parsing);
                                    } else {
                                        String answers = "正确答案 ";
                                        for (int i = 0; i < rightKeys.size(); i++) {
                                            answers = answers + optionsAdapter.letters[Integer.parseInt(rightKeys.get(i)) - 1];
                                        }
                                        answerView.setText(answers);
                                        analysisView.setText("解析：\n" + parsing);
                                    }
                                    // The adapter is reset for the new question: no checked row,
                                    // mode 1, empty selection, and the saved answers copied in so
                                    // that binding marks them.
                                    optionsAdapter.checkedPosition = -1;
                                    optionsAdapter.mode = 1;
                                    options.clear();
                                    options.addAll(parsedOptions);
                                    optionsAdapter.selectedAnswers.clear();
                                    optionsAdapter.userAnswers.clear();
                                    optionsAdapter.userAnswers.addAll(userAnswers);
                                    optionsAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    numberView.setVisibility(View.GONE);
                                    contentView.setVisibility(View.GONE);
                                    collectView.setVisibility(View.GONE);
                                    submitButton.setVisibility(View.GONE);
                                    answerLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    public void showResultDialog() {
        // Builds a dialog pinned to the top of the window with the totals from submitTest and four
        // choices: restart, review, and two exits that broadcast "back".
        final Dialog dialog = new Dialog(context);
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_2_3, null);
        TextView accuracyView = (TextView) linearLayout.findViewById(R.id.textView1);
        TextView trueView = (TextView) linearLayout.findViewById(R.id.textView2);
        TextView falseView = (TextView) linearLayout.findViewById(R.id.textView3);
        ImageView closeView = (ImageView) linearLayout.findViewById(R.id.imageView);
        RelativeLayout layout1 = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayout1);
        RelativeLayout layout2 = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayout2);
        RelativeLayout layout3 = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayout3);
        RelativeLayout layout4 = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayout4);
        // allCount is shown exactly as the server sent it after the accuracy label; trueCount and
        // falseCount follow as right and wrong counts.
        accuracyView.setText("正确率 " + allCount);
        trueView.setText("做对" + trueCount + "题");
        falseView.setText("做错" + falseCount + "题");
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Restart: returns to mode 1, raises aid by one as an integer (e.g. "3" becomes "4") and
        // reloads the question id first passed in the intent. aid must therefore parse as an int.
        layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 1;
                aid = String.valueOf(Integer.parseInt(aid) + 1);
                loadQuestion(getIntent().getStringExtra("q_id"));
                dialog.dismiss();
            }
        });
        // Review: switches to mode 2 and reloads the current question, so the answer panel and
        // analysis are shown.
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 2;
                loadQuestion(qId);
                dialog.dismiss();
            }
        });
        layout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both exits broadcast the "back" action with the list to reload as "fy" (2, the
                // chapter exams, here; 1, the mock exams, in the next one) before finishing.
                Intent intent = new Intent("back");
                intent.putExtra("fy", 2);
                sendBroadcast(intent);
                dialog.dismiss();
                finish();
            }
        });
        // Same as the exit above, only with a different "fy" value.
        layout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("back");
                intent.putExtra("fy", 1);
                sendBroadcast(intent);
                dialog.dismiss();
                finish();
            }
        });
        dialog.setContentView(linearLayout);
        // Gravity.TOP places the dialog window at the top of the screen instead of the centre.
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.show();
    }

    public void bindViews() {
        // The ids refer to the activity_dt layout; the textView4 id is not bound here.
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        prevLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
        sheetLayout = (RelativeLayout) findViewById(R.id.relativeLayout3);
        submitLayout = (RelativeLayout) findViewById(R.id.relativeLayout4);
        nextLayout = (RelativeLayout) findViewById(R.id.relativeLayout5);
        titleView = (TextView) findViewById(R.id.textView1);
        numberView = (TextView) findViewById(R.id.textView2);
        contentView = (TextView) findViewById(R.id.textView3);
        answerView = (TextView) findViewById(R.id.textView5);
        analysisView = (TextView) findViewById(R.id.textView6);
        collectView = (TextView) findViewById(R.id.textView7);
        imageView = (ImageView) findViewById(R.id.imageView);
        optionsView = (RecyclerView) findViewById(R.id.recyclerView);
        submitButton = (Button) findViewById(R.id.button);
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheetLayout);
        answerLayout = (LinearLayout) findViewById(R.id.linearLayout);
    }

    public void initData() {
        // Must be set first, since the Handler, the toasts and the adapters all use context.
        context = this;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Stores the screen's pixel size in Config's static fields so that other classes can read
        // it.
        Config.EXACT_SCREEN_HEIGHT = displayMetrics.heightPixels;
        Config.EXACT_SCREEN_WIDTH = displayMetrics.widthPixels;
        form = getIntent().getStringExtra("form");
        qId = getIntent().getStringExtra("q_id");
        aid = getIntent().getStringExtra("aid");
        userId = (String) AppSharePreferenceMgr.get(context, "user_id", "");
        token = (String) AppSharePreferenceMgr.get(context, "token", "");
        titleView.setText(getIntent().getStringExtra("title"));
        // The intent's "position" decides the session: 1 shows the submit area and starts in
        // answering mode; any other value, including a missing extra, hides it and starts in
        // review mode 2. initOptionsList also accepts taps only when it is 1.
        int position = getIntent().getIntExtra("position", 0);
        if (position == 1) {
            submitLayout.setVisibility(View.VISIBLE);
        } else {
            mode = 2;
            submitLayout.setVisibility(View.GONE);
        }
        // Message codes: 0 shows loading, 1 hides it, 2 toasts msg.obj, which must be a String;
        // other codes are ignored. Created here, so it is bound to the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        showLoading();
                        break;
                    case 1:
                        hideLoading();
                        break;
                    case 2:
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one option must be selected. The selected numbers are joined in list
                // order with "/;/", so ["1", "3"] becomes "1/;/3".
                if (optionsAdapter.selectedAnswers.size() == 0) {
                    Toast.makeText(context, "请选择答案", Toast.LENGTH_SHORT).show();
                } else {
                    StringBuffer stringBuffer = new StringBuffer();
                    for (int i = 0; i < optionsAdapter.selectedAnswers.size(); i++) {
                        if (i == optionsAdapter.selectedAnswers.size() - 1) {
                            stringBuffer.append(optionsAdapter.selectedAnswers.get(i));
                        } else {
                            stringBuffer.append(optionsAdapter.selectedAnswers.get(i) + "/;/");
                        }
                    }
                    userAnswer = stringBuffer.toString();
                    uploadAnswer();
                }
            }
        });
        prevLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }
                if (TextUtils.isEmpty(upId)) {
                    Toast.makeText(context, "当前为第一题", Toast.LENGTH_SHORT).show();
                } else {
                    loadQuestion(upId);
                }
            }
        });
        // Toggles the answer sheet: closes it if open, otherwise inflates a new layout, starts
        // loading the sheet data, and shows it at full screen width and half the screen height.
        sheetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                } else {
                    LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_2_2, null);
                    sheetTitleView = (TextView) linearLayout.findViewById(R.id.textView);
                    sheetView = (RecyclerView) linearLayout.findViewById(R.id.recyclerView);
                    // The request only starts here; the grid is filled later by initSheetList once
                    // the response arrives.
                    loadAnswerSheet();
                    Display display = getWindowManager().getDefaultDisplay();
                    linearLayout.setLayoutParams(new FrameLayout.LayoutParams(display.getWidth() * 1, (int) (display.getHeight() * 0.5)));
                    bottomSheet.showWithSheetView(linearLayout);
                }
            }
        });
        // For form "1" the paper can be handed in only on the last question (empty downId); every
        // other form submits at once.
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }
                if (form.equals("1")) {
                    if (TextUtils.isEmpty(downId)) {
                        submitTest();
                    } else {
                        Toast.makeText(context, "做完全部才能交卷", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    submitTest();
                }
            }
        });
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }
                if (TextUtils.isEmpty(downId)) {
                    Toast.makeText(context, "当前为最后一题", Toast.LENGTH_SHORT).show();
                } else {
                    loadQuestion(downId);
                }
            }
        });
        collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectQuestion();
            }
        });
    }

    public void loadAnswerSheet() {
        // Requests the answer sheet for the current question's art_id, sub_id and q_id; form "1"
        // uses the secret endpoint, every other form the plain one. On success the rows become
        // AnswerSheetItem objects for the grid.
        handler.sendEmptyMessage(0);
        if (form.equals("1")) {
            answerSheetUrl = "https://exam.example/V2/Test/answerSheetSecret?user_id=" + userId
                    + "&token=" + token + "&art_id=" + artId + "&sub_id=" + subId + "&q_id=" + qId + "&aid=" + aid;
        } else {
            answerSheetUrl = "https://exam.example/V2/Test/answerSheet?user_id=" + userId
                    + "&token=" + token + "&art_id=" + artId + "&sub_id=" + subId + "&q_id=" + qId + "&aid=" + aid;
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(answerSheetUrl).get().build();
        Log.i("dtk_url", answerSheetUrl.replace("&token=" + token, ""));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("答题卡", jsonObject.toString());
                        if (code == 200) {
                            // Each "data" row is copied field by field, as strings, into a new
                            // AnswerSheetItem.
                            sheetItems.clear();
                            JSONArray dataArray = jsonObject.optJSONArray("data");
                            if (dataArray != null && dataArray.length() > 0) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    AnswerSheetItem sheetItem = new AnswerSheetItem();
                                    JSONObject dataObject = dataArray.optJSONObject(i);
                                    // These locals shadow the fields of the same names, so reading
                                    // the sheet leaves the activity's qId, subId and choices
                                    // unchanged.
                                    String qId = dataObject.optString("q_id");
                                    String subId = dataObject.optString("sub_id");
                                    String rightKey = dataObject.optString("rightkey");
                                    String distinguish = dataObject.optString("distinguish");
                                    String choices = dataObject.optString("choices");
                                    String done = dataObject.optString("done");
                                    String stTrue = dataObject.optString("st_true");
                                    String coState = dataObject.optString("co_state");
                                    String current = dataObject.optString("current");
                                    String count = dataObject.optString("count");
                                    sheetItem.setQId(qId);
                                    sheetItem.setSubId(subId);
                                    sheetItem.setRightKey(rightKey);
                                    sheetItem.setDistinguish(distinguish);
                                    sheetItem.setChoices(choices);
                                    sheetItem.setDone(done);
                                    sheetItem.setStTrue(stTrue);
                                    sheetItem.setCoState(coState);
                                    sheetItem.setCurrent(current);
                                    sheetItem.setCount(count);
                                    sheetItems.add(sheetItem);
                                }
                                // The grid is updated only when at least one row arrived; the
                                // title uses the first row's count.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sheetTitleView.setText("综合题目 " + sheetItems.get(0).getCount());
                                        initSheetList();
                                    }
                                });
                            }
                        } else {
                            // Any other code is handled as the end of the session: toast msg, open
                            // LoginActivity with position 1, finish, then clear every stored
                            // preference.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("position", 1);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    /**
     * Submits the whole paper; form "1" uses submitTest and form "2" submitTests, both with sub_id
     * and aid. On success the right, wrong and accuracy totals are stored and the result dialog
     * opens.
     */
    public void submitTest() {
        handler.sendEmptyMessage(0);
        if (form.equals("1")) {
            submitUrl = "https://exam.example/V2/Test/submitTest?" +
                    "user_id=" + userId + "&token=" + token + "&sub_id=" + subId + "&aid=" + aid;
        } else if (form.equals("2")) {
            submitUrl = "https://exam.example/V2/Test/submitTests?" +
                    "user_id=" + userId + "&token=" + token + "&sub_id=" + subId + "&aid=" + aid;
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(submitUrl).get().build();
        Log.i("tj_url", submitUrl.replace("&token=" + token, ""));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("交卷", jsonObject.toString());
                        if (code == 200) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            trueCount = dataObject.optString("trueTest");
                            falseCount = dataObject.optString("falseTest");
                            allCount = dataObject.optString("allTest");
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Mode 2 is set before the dialog opens, so any question
                                    // loaded afterwards shows its answer panel unless the restart
                                    // choice sets mode 1 again.
                                    mode = 2;
                                    showResultDialog();
                                }
                            });
                        } else {
                            // A non-200 code is handled like the answer sheet's: toast,
                            // LoginActivity with position 1, finish, clear preferences.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("position", 1);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    public void uploadAnswer() {
        // Posts the current answer. The endpoint depends on form ("1" picks the secret variants)
        // and on choices ("1" picks the single-answer endpoint). On success the next question
        // loads, or, outside form "1", a wrong answer reveals the right one.
        handler.sendEmptyMessage(0);
        if (form.equals("1")) {
            if (choices.equals("1")) {
                uploadUrl = "https://exam.example/V2/Test/inAnswerOneSecret";
            } else {
                uploadUrl = "https://exam.example/V2/Test/inAnswerMoreSecret";
            }
        } else {
            if (choices.equals("1")) {
                uploadUrl = "https://exam.example/V2/Test/inAnswerOne";
            } else {
                uploadUrl = "https://exam.example/V2/Test/inAnswerMore";
            }
        }
        Log.i("dt_url", uploadUrl);
        OkHttpClient client = new OkHttpClient();
        // userAnswer must already be set by the submit button or the single-choice tap;
        // answerState tells the server whether this is the last question.
        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("token", token)
                .add("art_id", artId)
                .add("sub_id", subId)
                .add("q_id", qId)
                .add("user_anwer", userAnswer)
                .add("aid", aid)
                .add("state", answerState)
                .build();
        Request request = new Request.Builder().url(uploadUrl).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("上传答案", jsonObject.toString());
                        if (code == 200) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // For form "1" there is no correctness check here: success
                                    // moves to the next question, or toasts a finish message on
                                    // the last one.
                                    if (form.equals("1")) {
                                        if (TextUtils.isEmpty(downId)) {
                                            Toast.makeText(context, "答题完毕", Toast.LENGTH_SHORT).show();
                                        } else {
                                            loadQuestion(downId);
                                        }
                                    } else {
                                        // Both lists are sorted and concatenated before comparing,
                                        // so order does not matter: right ["3", "1"] and selected
                                        // ["1", "3"] both become "13". For single-choice,
                                        // selectedAnswers was filled when the tapped row was
                                        // rebound. Sorting also leaves rightKeys reordered in
                                        // place.
                                        if (rightKeys.size() == optionsAdapter.selectedAnswers.size()) {
                                            Collections.sort(rightKeys);
                                            Collections.sort(optionsAdapter.selectedAnswers);
                                            String rightAnswer = "";
                                            String userAnswer = "";
                                            for (int i = 0; i < rightKeys.size(); i++) {
                                                rightAnswer = rightAnswer + rightKeys.get(i);
                                                userAnswer = userAnswer + optionsAdapter.selectedAnswers.get(i);
                                            }
                                            // A correct answer moves on like form "1"; a wrong one
                                            // shows the answer panel, sets adapter mode 3 so that
                                            // further taps are ignored, hides submit and writes
                                            // the correct letters and the analysis.
                                            if (rightAnswer.equals(userAnswer)) {
                                                if (TextUtils.isEmpty(downId)) {
                                                    Toast.makeText(context, "答题完毕", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    loadQuestion(downId);
                                                }
                                            } else {
                                                answerLayout.setVisibility(View.VISIBLE);
                                                optionsAdapter.mode = 3;
                                                submitButton.setVisibility(View.GONE);
                                                String answerText = "正确答案 ";
                                                for (int i = 0; i < rightKeys.size(); i++) {
                                                    answerText = answerText + optionsAdapter.letters[Integer.parseInt(rightKeys.get(i)) - 1];
                                                }
                                                answerView.setText(answerText);
                                                analysisView.setText("解析：\n" + parsing);
                                            }
                                        } else {
                                            answerLayout.setVisibility(View.VISIBLE);
                                            optionsAdapter.mode = 3;
                                            submitButton.setVisibility(View.GONE);
                                            String answerText = "正确答案 ";
                                            for (int i = 0; i < rightKeys.size(); i++) {
                                                answerText = answerText + optionsAdapter.letters[Integer.parseInt(rightKeys.get(i)) - 1];
                                            }
                                            answerView.setText(answerText);
                                            analysisView.setText("解析：\n" + parsing);
                                        }
                                    }
                                }
                            });
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    /**
     * Posts the current question ids and form to the collection endpoint ("1" uses the secret one)
     * and toasts the server's message. A non-200 code ends the session like the other requests.
     */
    public void collectQuestion() {
        handler.sendEmptyMessage(0);
        if (form.equals("1")) {
            collectUrl = "https://exam.example/V2/Test/collectionSecret";
        } else {
            collectUrl = "https://exam.example/V2/Test/collection";
        }
        Log.i("collect_url", collectUrl);
        OkHttpClient client = new OkHttpClient();
        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("token", token)
                .add("art_id", artId)
                .add("sub_id", subId)
                .add("q_id", qId)
                .add("form", form)
                .build();
        Log.i("收藏上传数据", userId + " " + artId + " " + subId + " " + qId + " " + form);
        Request request = new Request.Builder().url(collectUrl).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("收藏", jsonObject.toString());
                        if (code == 200) {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("position", 1);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    public void initOptionsList() {
        // The adapter shares the options list, so loadQuestion's refill plus notifyDataSetChanged
        // is what changes the rows.
        optionsAdapter = new MyAdapter(context, options);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        optionsView.setLayoutManager(layoutManager);
        optionsView.setAdapter(optionsAdapter);
        optionsAdapter.setOnItemClickListener(new MyAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String data) {
                // Taps take effect only when the intent's position is 1, the adapter is not locked
                // in mode 3, and the question has no saved answer.
                if (getIntent().getIntExtra("position", 0) == 1) {
                    if (optionsAdapter.mode != 3 && optionsAdapter.userAnswers.size() == 0) {
                        // Mode 2 with checkedPosition makes the next bind of that row flip its
                        // checkbox and add or remove its number in selectedAnswers.
                        optionsAdapter.mode = 2;
                        optionsAdapter.checkedPosition = position;
                        optionsAdapter.notifyDataSetChanged();
                        if (choices.equals("1")) {
                            // Single-choice uploads the 1-based position right away: a tap on the
                            // first row sends "1".
                            userAnswer = position + 1 + "";
                            uploadAnswer();
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the sheet as an eight-column grid; tapping a cell loads that row's question id and
     * closes the sheet.
     */
    public void initSheetList() {
        sheetAdapter = new MyAdapter2(context, sheetItems);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 8);
        sheetView.setLayoutManager(gridLayoutManager);
        sheetView.setAdapter(sheetAdapter);
        sheetAdapter.setOnItemClickListener(new MyAdapter2.GridItemClickListener() {
            @Override
            public void onItemClick(View view, int position, AnswerSheetItem data) {
                loadQuestion(sheetItems.get(position).getQId());
                bottomSheet.dismissSheet();
            }
        });
    }

    /**
     * Option list adapter. mode 1 shows the saved answers from userAnswers; in any other mode only
     * the row at checkedPosition changes when bound, and that state lives in the holder's
     * CheckBox.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Context context;
        List<String> data;
        ItemClickListener itemClickListener;
        ItemLongClickListener itemLongClickListener;
        int mode = 1;
        int checkedPosition = -1;
        /**
         * Row n gets letters[n]; the same table turns a 1-based answer number k into letters[k -
         * 1].
         */
        String[] letters = {"A", "B", "C", "D", "E"};
        /**
         * 0 shows each option's text; any other value loads the option string into the ImageView
         * with Glide.
         */
        int showImage = 0;
        /**
         * selectedAnswers holds 1-based numbers as strings, changed only while binding the checked
         * row; userAnswers is a copy of the server's saved answers for the current question.
         */
        List<String> selectedAnswers = new ArrayList<>();
        List<String> userAnswers = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            TextView textView;
            ImageView imageView;

            public ViewHolder(final View itemView) {
                super(itemView);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
                textView = (TextView) itemView.findViewById(R.id.textView);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyAdapter.ItemClickListener listener = parentAdapter().itemClickListener;
                        if (listener != null) {
                            // getAdapterPosition gives the row the holder shows now, and that
                            // row's string is passed to the listener.
                            listener.onItemClick(itemView, getAdapterPosition(), parentAdapter().data.get(getAdapterPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MyAdapter.ItemLongClickListener listener = parentAdapter().itemLongClickListener;
                        if (listener != null) {
                            listener.onItemLongClick(itemView, getAdapterPosition(), parentAdapter().data.get(getAdapterPosition()));
                        }
                        // Returning true consumes the long press, so no plain click follows it.
                        return true;
                    }
                });
            }

            final MyAdapter parentAdapter() {
                return MyAdapter.this;
            }
        }

        public interface ItemClickListener {
            void onItemClick(View view, int position, String data);
        }

        public interface ItemLongClickListener {
            void onItemLongClick(View view, int position, String data);
        }

        public MyAdapter(Context context, List<String> data) {
            this.context = context;
            this.data = data;
        }

        public void setOnItemClickListener(ItemClickListener listener) {
            this.itemClickListener = listener;
        }

        public void setOnItemLongClickListener(ItemLongClickListener listener) {
            this.itemLongClickListener = listener;
        }

        @Override
        public void onBindViewHolder(final MyAdapter.ViewHolder holder, int position) {
            holder.checkBox.setText(letters[position]);
            if (showImage == 0) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(data.get(position));
            } else {
                holder.textView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                Glide.with(context).load(data.get(position)).into(holder.imageView);
            }
            // In mode 1 a row is drawn checked (white text, circle_2) only if its 1-based number
            // is in userAnswers, otherwise unchecked (blue, circle_1).
            if (mode == 1) {
                if (userAnswers.size() > 0) {
                    if (userAnswers.contains(String.valueOf(position + 1))) {
                        holder.checkBox.setTextColor(context.getResources().getColor(R.color.app_white));
                        holder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_2));
                        holder.checkBox.setChecked(true);
                        Log.i("111", "111");
                    } else {
                        holder.checkBox.setTextColor(context.getResources().getColor(R.color.app_blue));
                        holder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_1));
                        holder.checkBox.setChecked(false);
                        Log.i("222", "222");
                    }
                } else {
                    holder.checkBox.setTextColor(context.getResources().getColor(R.color.app_blue));
                    holder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_1));
                    holder.checkBox.setChecked(false);
                    Log.i("333", "333");
                }
            } else if (checkedPosition == position) {
                if (holder.checkBox.isChecked()) {
                    holder.checkBox.setTextColor(context.getResources().getColor(R.color.app_blue));
                    holder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_1));
                    holder.checkBox.setChecked(false);
                    selectedAnswers.remove(String.valueOf(position + 1));
                    Log.i("444", "444");
                } else {
                    holder.checkBox.setTextColor(context.getResources().getColor(R.color.app_white));
                    holder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_2));
                    holder.checkBox.setChecked(true);
                    selectedAnswers.add(String.valueOf(position + 1));
                    Log.i("555", "555");
                }
            } else {
                Log.i("666", "666");
            }
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            return new MyAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_7, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Returning the position gives every row its own view type; RecyclerView pools holders by
         * type, so a holder is only rebound to its own row and the CheckBox state stays with that
         * option.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

    }

    /**
     * Answer sheet grid adapter: each cell shows its 1-based position, zero-padded, and a
     * background chosen by the item's "current" value.
     */
    public static class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {
        Context context;
        List<AnswerSheetItem> data;
        GridItemClickListener itemClickListener;
        GridItemLongClickListener itemLongClickListener;

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView numberView;

            public ViewHolder(final View itemView) {
                super(itemView);
                numberView = (TextView) itemView.findViewById(R.id.textView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyAdapter2.GridItemClickListener listener = parentAdapter().itemClickListener;
                        if (listener != null) {
                            listener.onItemClick(itemView, getAdapterPosition(), parentAdapter().data.get(getAdapterPosition()));
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MyAdapter2.GridItemLongClickListener listener = parentAdapter().itemLongClickListener;
                        if (listener != null) {
                            listener.onItemLongClick(itemView, getAdapterPosition(), parentAdapter().data.get(getAdapterPosition()));
                        }
                        return true;
                    }
                });
            }

            final MyAdapter2 parentAdapter() {
                return MyAdapter2.this;
            }
        }

        public interface GridItemClickListener {
            void onItemClick(View view, int position, AnswerSheetItem data);
        }

        public interface GridItemLongClickListener {
            void onItemLongClick(View view, int position, AnswerSheetItem data);
        }

        public MyAdapter2(Context context, List<AnswerSheetItem> data) {
            this.context = context;
            this.data = data;
        }

        public void setOnItemClickListener(MyAdapter2.GridItemClickListener listener) {
            this.itemClickListener = listener;
        }

        public void setOnItemLongClickListener(MyAdapter2.GridItemLongClickListener listener) {
            this.itemLongClickListener = listener;
        }

        /**
         * Context.getDrawable needs API 21, and the annotation silences the lint warning for it.
         */
        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(MyAdapter2.ViewHolder holder, int position) {
            // Position 0 shows "01" and position 11 shows "12"; the cell number comes from the
            // grid position, not from the item's q_id.
            int number = position + 1;
            if (number < 10) {
                holder.numberView.setText("0" + number);
            } else {
                holder.numberView.setText(number + "");
            }
            // "current" values "0" to "4" each pick one of the drawables circle_3 to circle_7; any
            // other value leaves the background the cell already had.
            if (data.get(position).getCurrent().equals("0")) {
                holder.numberView.setBackgroundDrawable(context.getDrawable(R.drawable.circle_3));
            } else if (data.get(position).getCurrent().equals("1")) {
                holder.numberView.setBackgroundDrawable(context.getDrawable(R.drawable.circle_4));
            } else if (data.get(position).getCurrent().equals("2")) {
                holder.numberView.setBackgroundDrawable(context.getDrawable(R.drawable.circle_5));
            } else if (data.get(position).getCurrent().equals("3")) {
                holder.numberView.setBackgroundDrawable(context.getDrawable(R.drawable.circle_6));
            } else if (data.get(position).getCurrent().equals("4")) {
                holder.numberView.setBackgroundDrawable(context.getDrawable(R.drawable.circle_7));
            }
        }

        @Override
        public MyAdapter2.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            return new MyAdapter2.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_2_8, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * A unique view type per cell, as in MyAdapter, so holders are never shared between cells.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

    }
}

/*
 * Main screen with four tabs over a pager. Each select method redraws all four tab icons and label
 * colours, moves the pager, and for tabs two to four sends a broadcast whose action names a
 * fragment. Tabs change on click, or when a broadcast with action "MainActivity" carries a
 * position from 1 to 4; while no user_id is stored, tabs two and four open LoginActivity instead.
 * On start the agreement dialog is shown until its acceptance flag is saved, and
 * PolyvApplication.init() runs only once that flag exists or has just been written.
 */
package com.example.a13724.ztrj;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.UrlActivity;
import com.example.a13724.ztrj.blws.PolyvApplication;
import com.example.a13724.ztrj.dialog.AgreementDialog;
import com.example.a13724.ztrj.fragment.F1Fragment;
import com.example.a13724.ztrj.fragment.F2Fragment;
import com.example.a13724.ztrj.fragment.F3Fragment;
import com.example.a13724.ztrj.fragment.F4Fragment;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.utils.PrefsHelper;
import com.example.a13724.ztrj.view.NoScrollViewPager;

public class MainActivity extends BaseActivity {
    RelativeLayout tab1Layout, tab2Layout, tab3Layout, tab4Layout;
    ImageView tab1Icon, tab2Icon, tab3Icon, tab4Icon;
    TextView tab1Text, tab2Text, tab3Text, tab4Text;
    NoScrollViewPager viewPager;
    TabReceiver tabReceiver;
    Adapter pagerAdapter;
    /**
     * Time of the last back press in ms; 0 means none yet, so the first press always falls outside
     * the two-second window.
     */
    private long lastBackPressTime = 0;
    Dialog agreementDialog;
    /**
     * Item position last received for tab three, kept so that later tab-three clicks resend it.
     */
    int pendingItemPosition = 0;
    /**
     * Set to this activity in initViewPager; listeners and the agreement check read it, so it is
     * null before that call.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Order matters: bindViews fills viewPager before initViewPager uses it, and initViewPager
        // sets context before the preference check below and the click listeners read it.
        bindViews();
        initViewPager();
        setupTabClickListeners();

        // Checks for the key that the accept button writes; without it the dialog is shown and SDK
        // init waits for acceptance.
        if (!PrefsHelper.contains(context, "")) {
            showAgreementDialog();
        } else {
            PolyvApplication.init();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call that every onCreate makes through initViewPager.
        unregisterReceiver(tabReceiver);
        if (agreementDialog != null) {
            agreementDialog = null;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long currentTime = System.currentTimeMillis();
        if(keyCode== KeyEvent.KEYCODE_BACK){
            // Example: a press at 0 ms shows the toast and records the time; another at 1500 ms is
            // under 2000 and exits; one at 2500 ms instead shows the toast again and restarts the
            // window.
            if((currentTime - lastBackPressTime) < 2000) {
                // System.exit ends the whole process, not just this activity.
                System.exit(0);
            } else {
                Toast.makeText(context,"再按一次退出程序",Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
            // Returning true consumes every back press, so default back handling never finishes
            // the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void bindViews() {
        viewPager = findViewById(R.id.viewPager);
        tab1Layout = findViewById(R.id.relativeLayout1);
        tab2Layout = findViewById(R.id.relativeLayout2);
        tab3Layout = findViewById(R.id.relativeLayout3);
        tab4Layout = findViewById(R.id.relativeLayout4);
        tab1Icon = findViewById(R.id.imageView1);
        tab2Icon = findViewById(R.id.imageView2);
        tab3Icon = findViewById(R.id.imageView3);
        tab4Icon = findViewById(R.id.imageView4);
        tab1Text = findViewById(R.id.textView1);
        tab2Text = findViewById(R.id.textView2);
        tab3Text = findViewById(R.id.textView3);
        tab4Text = findViewById(R.id.textView4);
    }


    /**
     * Each select method sets all four icons and colours, so the previous highlight is cleared
     * whichever tab was active; highlighted icons are ztrj_1_5 to 8 and idle ones ztrj_1_1 to 4.
     */
    public void selectFirstTab() {
        tab1Icon.setImageResource(R.drawable.ztrj_1_5);
        tab2Icon.setImageResource(R.drawable.ztrj_1_2);
        tab3Icon.setImageResource(R.drawable.ztrj_1_3);
        tab4Icon.setImageResource(R.drawable.ztrj_1_4);

        tab1Text.setTextColor(getResources().getColor(R.color.app_blue));
        tab2Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab3Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab4Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        // The first tab sends no broadcast, unlike the other three.
        viewPager.setCurrentItem(0);

    }

    public void selectSecondTab() {
        tab1Icon.setImageResource(R.drawable.ztrj_1_1);
        tab2Icon.setImageResource(R.drawable.ztrj_1_6);
        tab3Icon.setImageResource(R.drawable.ztrj_1_3);
        tab4Icon.setImageResource(R.drawable.ztrj_1_4);

        tab1Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab2Text.setTextColor(getResources().getColor(R.color.app_blue));
        tab3Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab4Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        viewPager.setCurrentItem(1);
        // The action is "F21Fragment", not the class name F2Fragment, so a receiver must register
        // that exact string.
        sendBroadcast(new Intent("F21Fragment"));

    }

    public void selectThirdTab() {
        tab1Icon.setImageResource(R.drawable.ztrj_1_1);
        tab2Icon.setImageResource(R.drawable.ztrj_1_2);
        tab3Icon.setImageResource(R.drawable.ztrj_1_7);
        tab4Icon.setImageResource(R.drawable.ztrj_1_4);

        tab1Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab2Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab3Text.setTextColor(getResources().getColor(R.color.app_blue));
        tab4Text.setTextColor(getResources().getColor(R.color.app_grey_3));

        viewPager.setCurrentItem(2);

        Intent intent = new Intent("F3Fragment");
        // Forwards the position last stored by TabReceiver case 3, or 0 if none has arrived yet.
        intent.putExtra("", pendingItemPosition);
        sendBroadcast(intent);
    }

    public void selectFourthTab() {
        tab1Icon.setImageResource(R.drawable.ztrj_1_1);
        tab2Icon.setImageResource(R.drawable.ztrj_1_2);
        tab3Icon.setImageResource(R.drawable.ztrj_1_3);
        tab4Icon.setImageResource(R.drawable.ztrj_1_8);

        tab1Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab2Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab3Text.setTextColor(getResources().getColor(R.color.app_grey_3));
        tab4Text.setTextColor(getResources().getColor(R.color.app_blue));
        viewPager.setCurrentItem(3);
        sendBroadcast(new Intent("F4Fragment"));

    }

    public void initViewPager(){
        context = this;
        pagerAdapter = new Adapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every page in range of any current item, so all four
        // fragments are created up front and not destroyed when switching tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setNoScroll(true);
        //动态注册接收器
        tabReceiver = new TabReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MainActivity");
        // Registered at runtime, so the receiver hears "MainActivity" broadcasts only while this
        // activity exists; onDestroy unregisters it.
        registerReceiver(tabReceiver,filter);

    }


    public void setupTabClickListeners() {

        tab1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFirstTab();
            }
        });

        tab2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty user_id, which is the default when none is stored, counts as logged
                // out: LoginActivity opens with position 2 and the tab does not change.
                String user_id = (String) AppSharePreferenceMgr.get(context, "user_id", "");

                if (TextUtils.isEmpty(user_id)) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("position", 2);
                    startActivity(intent);
                } else {
                    selectSecondTab();
                }
            }
        });

        tab3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tabs one and three open without a login check.
                selectThirdTab();
            }
        });

        tab4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user_id = (String) AppSharePreferenceMgr.get(context, "user_id", "");

                if (TextUtils.isEmpty(user_id)) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    // Same login gate as tab two, passing position 4.
                    intent.putExtra("position", 4);
                    startActivity(intent);
                } else {
                    selectFourthTab();
                }
            }
        });

    }

    public void showAgreementDialog() {
        // Kept in a field because the button listeners below dismiss it.
        agreementDialog = new AgreementDialog(context, false, R.layout.dialog_1_3);
        CheckBox check = agreementDialog.findViewById(R.id.checkBox);
        TextView tv1 = agreementDialog.findViewById(R.id.textView1);
        TextView tv2 = agreementDialog.findViewById(R.id.textView2);

        Button btnReject = agreementDialog.findViewById(R.id.button1);
        Button btnAccept = agreementDialog.findViewById(R.id.button2);

        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UrlActivity.class);
                intent.putExtra("title", "");
                // Both links open in UrlActivity with a path appended to Constant.SERVER_IP.
                intent.putExtra("url", Constant.SERVER_IP + "agreement.html");
                startActivity(intent);
            }
        });

        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UrlActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("url", Constant.SERVER_IP + "Policy");
                startActivity(intent);
            }
        });

        /**
         * 拒绝按钮
         * 关闭弹窗并退出页面
         */
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                agreementDialog.dismiss();
                // Rejecting closes the main screen; no flag is saved, so the dialog appears again
                // on the next start.
                finish();
            }
        });

        /**
         * 同意按钮
         * 勾选后将其存储在本地，下次就不需要在弹窗了
         */
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceptance needs the checkbox. Only then is the flag stored, so later starts
                // skip the dialog and call PolyvApplication.init() directly.
                if (check.isChecked()) {
                    PrefsHelper.put(context, "", "");
                    agreementDialog.dismiss();
                    PolyvApplication.init();
                } else {
                    // Unchecked: the dialog stays open and only a toast is shown.
                    Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public class TabReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0, which matches no case, so such broadcasts change
            // nothing; positions 1 to 4 map to pager items 0 to 3.
            int position = intent.getIntExtra("position", 0);
            switch (position) {
                case 1:
                    selectFirstTab();
                    break;
                case 2:
                    selectSecondTab();
                    break;
                case 3:
                    // Read before selectThirdTab, so the broadcast it sends carries this new
                    // value.
                    pendingItemPosition = intent.getIntExtra("", 0);
                    selectThirdTab();
                    break;

                case 4:
                    selectFourthTab();
                    break;
            }
        }
    }

    public class Adapter extends FragmentStatePagerAdapter {

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 3 return null; getCount keeps the pager from asking for them.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new F1Fragment();
                    break;
                case 1:
                    fragment = new F2Fragment();
                    break;
                case 2:
                    fragment = new F3Fragment();
                    break;
                case 3:
                    fragment = new F4Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at four, one per tab layout bound in bindViews.
            return 4;
        }
    }

}

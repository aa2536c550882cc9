/*
 * Shows a non-cancelable dialog with fixed notice sections and a countdown that must reach zero
 * before the action button or Back will close it. Time is measured as a stored remainder plus the
 * interval since the last resume, so pauseTimer and resumeTimer can be called repeatedly without
 * losing elapsed time. A main-thread tick redraws the button label and progress bar until zero. On
 * completion the dialog dismisses itself and runs the callback exactly once.
 */
package com.priletia.space;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class StartupNotice extends Dialog {
    /**
     * Upper bound for the countdown and the progress bar's maximum.
     */
    static final long DURATION_MS = 2_000;
    static final String[] HEADINGS = {"01  使用边界", "02  免责通知", "03  责任说明"};
    /**
     * Read in step with HEADINGS by index; the loop runs over HEADINGS.length, so the two arrays
     * must stay the same length.
     */
    static final String[] PARAGRAPHS = {
            "请遵守适用法律法规及相关游戏平台的规则。请勿利用本程序实施违法、侵权或损害他人权益的行为；"
                    + "使用者应对自己的操作及由此产生的后果承担相应责任",
            "使用本程序可能导致游戏账号被限制、封禁、数据异常或其他损失。本程序不承诺账号安全、功能持续可用"
                    + "或任何使用收益。请在了解并接受相关风险后，自主决定是否继续使用。",
            "本程序是永久免费的不存在要你一分钱要你钱的就是被别人骗了请立即找他退回金额，"
                    + "如因您使用本程序去第三方平台宣传引起纠纷等请自行承担责任我方不承担任何法律责任"};

    private final Activity owner;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable onRead;
    private ProgressBar progress;
    private TextView action;
    /**
     * Milliseconds left, not counting the interval since started; started of -1 means the timer is
     * paused.
     */
    private long remaining;
    private long started = -1;
    private boolean finished;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long value = remainingMillis();
            render(value);
            // Reposts every 100 ms, or sooner near the end so the last tick lands on zero: at 40
            // ms left it waits 40, renders 0 and stops.
            if (started >= 0 && value > 0) timer.postDelayed(this, Math.min(100, value));
        }
    };

    StartupNotice(Activity source, long durationMillis, Runnable read) {
        super(source);
        owner = source;
        // Clamped into 0..DURATION_MS: 5000 becomes 2000, and a negative value makes the button
        // ready at once.
        remaining = Math.max(0, Math.min(DURATION_MS, durationMillis));
        onRead = read;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(source);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(22), dp(24), dp(22));
        root.setBackgroundColor(0xFF0B1116);
        TextView eyebrow = label("请先阅读", 11, 0xFFFF6238, true);
        eyebrow.setLetterSpacing(0.10f);
        root.addView(eyebrow);
        TextView title = label("免责声明", 28, 0xFFEEF4F1, true);
        title.setPadding(0, dp(10), 0, dp(14));
        root.addView(title);
        View accentView = new View(source);
        accentView.setBackgroundColor(0xFFEEF4F1);
        root.addView(accentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));

        ScrollView scroll = new ScrollView(source);
        scroll.setFillViewport(false);
        LinearLayout content = new LinearLayout(source);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(6), 0, dp(16));
        for (int index = 0; index < HEADINGS.length; index++) {
            TextView head = label(HEADINGS[index], 15, 0xFFEEF4F1, true);
            head.setPadding(0, dp(17), 0, dp(6));
            content.addView(head);
            content.addView(label(PARAGRAPHS[index], 13, 0xFF8D9DA7, false));
        }
        scroll.addView(content);
        // Zero height with weight 1 lets the text scroll in the leftover space while the button
        // stays visible.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        progress = new ProgressBar(source, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax((int) DURATION_MS);
        progress.setProgressTintList(ColorStateList.valueOf(0xFFFF6238));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3B4C58));
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));

        action = label("", 15, 0xFFEEF4F1, true);
        action.setId(0x2401);
        action.setGravity(Gravity.CENTER);
        action.setMinHeight(dp(54));
        action.setPadding(dp(12), dp(12), dp(12), dp(12));
        action.setBackground(SpaceVisuals.button(source, true));
        action.setOnClickListener(view -> complete());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(14);
        root.addView(action, params);
        setContentView(root);
        render(remainingMillis());
    }

    private void complete() {
        // Ignores early clicks, and finished blocks a second run of the callback from repeated
        // clicks.
        if (finished || remainingMillis() > 0) return;
        finished = true;
        pauseTimer();
        dismiss();
        onRead.run();
    }

    private int dp(int value) { return SpaceVisuals.dp(owner, value); }

    @Override public void dismiss() {
        // Stops ticks on every dismiss path, so none fire after the dialog closes.
        pauseTimer();
        super.dismiss();
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(owner);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    /**
     * Back acts like the button and does nothing before the countdown ends.
     */
    @Override public void onBackPressed() { complete(); }

    void pauseTimer() {
        // Must run before started is reset: with 2000 ms left and 700 elapsed, remaining becomes
        // 1300.
        remaining = remainingMillis();
        started = -1;
        timer.removeCallbacksAndMessages(null);
    }

    long remainingMillis() {
        // elapsedRealtime is monotonic, so wall-clock changes do not shift the countdown.
        long running = started < 0 ? 0 : SystemClock.elapsedRealtime() - started;
        return Math.max(0, remaining - running);
    }

    void resumeTimer() {
        // Prevents a second tick chain when already running or after completion.
        if (finished || started >= 0) return;
        started = SystemClock.elapsedRealtime();
        timer.post(tick);
    }

    private void render(long value) {
        boolean ready = value == 0;
        // Rounds seconds up: 1300 ms shows 2 and 1 ms shows 1, so 0 appears only when ready.
        action.setText(ready ? "已阅读，进入应用" : "请阅读声明（" + ((value + 999) / 1000) + " 秒）");
        action.setEnabled(ready);
        action.setAlpha(ready ? 1f : 0.55f);
        // Fills as time passes: 1300 ms left gives progress 700 of 2000.
        progress.setProgress((int) (DURATION_MS - value));
    }

    @Override public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(SpaceVisuals.shape(owner, 0xFF0B1116, 2));
            window.setDimAmount(0.78f);
            // Width is the screen minus a 32 dp margin, capped at 520 dp; height is 88 % of the
            // screen, capped at 680 dp.
            int width = Math.min(owner.getResources().getDisplayMetrics().widthPixels - dp(32), dp(520));
            int height = Math.min((int) (owner.getResources().getDisplayMetrics().heightPixels * 0.88f), dp(680));
            window.setLayout(width, height);
        }
        // The countdown starts only once the dialog is actually shown.
        resumeTimer();
    }
}

/*
 * The space's launcher screen, built in code over a drawn grid: a status strip, the hero art, one
 * card per product with its poster, state line and prepare / launch buttons, a row of icons for
 * refresh, diagnostics and settings, and a busy line. Cards are redrawn from GameRegistry's cached
 * state whenever the registry or SpaceWork reports a change, and the buttons stay disabled while
 * an operation runs. Prepare, repair and launch go through SpaceWork; a result with a title is
 * shown once in a dialog and acknowledged when that dialog closes, a result without one at once.
 * The startup notice is shown at every start until it has been read once.
 */
package com.priletia.space;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class SpaceActivity extends Activity {
    private final List<Card> cards = new ArrayList<>();
    private final GameRegistry.Listener registryListener = this::render;
    private final SpaceWork.Listener workListener = this::workChanged;
    private FrameLayout root;
    /**
     * The strip and the hero only start once attached, which on the first resume happens after
     * onResume returns, so the motion update is posted and runs after attach.
     */
    private final Runnable motion = () -> SpaceVisuals.setMotion(root, SpaceVisuals.motion(this));
    private SpaceVisuals.OpeningFX opening;
    private TextView busy;
    private StartupNotice notice;
    /**
     * The result whose dialog is showing, so repeated changes do not open it twice.
     */
    private SpaceWork.Result shown;

    /** Views of one product's card; state is the one drawn last. */
    private static final class Card {
        Product product;
        TextView status;
        SpaceVisuals.Icon check;
        TextView prepare;
        View launch;
        GameRegistry.State state;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(SpaceVisuals.BG);
        root.addView(new SpaceVisuals.MechanicalGrid(this), full());

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(18), dp(12), dp(18), dp(24));
        column.addView(new SpaceVisuals.HudStrip(this), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
        column.addView(new SpaceVisuals.HeroArt(this), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
        SharedPreferences space = getSharedPreferences("space", MODE_PRIVATE);
        String channel = space.getString("channel", "official");
        for (Product product : Product.PACKAGES) {
            column.addView(card(product, product.preferred(channel) == product), spaced(14));
        }

        LinearLayout tools = new LinearLayout(this);
        tools.setGravity(Gravity.END);
        tools.addView(tool("refresh", view -> {
            GameRegistry.invalidate();
            render();
        }));
        tools.addView(tool("log", view -> showDiagnostics()));
        tools.addView(tool("settings", view -> showSettings()));
        column.addView(tools, spaced(14));
        busy = label("", 13, SpaceVisuals.MUTED, false);
        column.addView(busy, spaced(8));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        root.addView(scroll, full());
        opening = new SpaceVisuals.OpeningFX(this);
        root.addView(opening, full());
        setContentView(root);

        if (!space.getBoolean("notice_read", false)) {
            notice = new StartupNotice(this, StartupNotice.DURATION_MS, () -> {
                space.edit().putBoolean("notice_read", true).apply();
                notice = null;
            });
            notice.show();
        }
    }

    private View card(Product product, boolean hero) {
        Card card = new Card();
        card.product = product;
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14), dp(14), dp(14), dp(14));
        body.setBackground(SpaceVisuals.panel(this));

        View poster = new View(this);
        GamePoster art = new GamePoster(this, product, hero);
        poster.setBackground(art);
        body.addView(poster, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(hero ? 150 : 96)));
        if (SpaceVisuals.motion(this)) {
            ValueAnimator reveal = ValueAnimator.ofFloat(0f, 1f);
            reveal.setDuration(700);
            reveal.addUpdateListener(value -> art.setReveal((float) value.getAnimatedValue()));
            art.setReveal(0f);
            reveal.start();
        }

        TextView name = label(product.NAME, 20, SpaceVisuals.INK, true);
        body.addView(name, spaced(12));
        LinearLayout status = new LinearLayout(this);
        status.setGravity(Gravity.CENTER_VERTICAL);
        card.check = new SpaceVisuals.Icon(this, "check", SpaceVisuals.ACCENT);
        LinearLayout.LayoutParams checkSize = new LinearLayout.LayoutParams(dp(16), dp(16));
        checkSize.rightMargin = dp(6);
        status.addView(card.check, checkSize);
        card.status = label("", 13, SpaceVisuals.MUTED, false);
        status.addView(card.status);
        body.addView(status, spaced(4));

        LinearLayout actions = new LinearLayout(this);
        card.prepare = label("准备空间", 15, SpaceVisuals.INK, true);
        card.prepare.setGravity(Gravity.CENTER);
        card.prepare.setBackground(SpaceVisuals.button(this, false));
        card.prepare.setOnClickListener(view -> prepare(card));
        SpaceVisuals.press(card.prepare);
        actions.addView(card.prepare, new LinearLayout.LayoutParams(0, dp(48), 1));

        LinearLayout launch = new LinearLayout(this);
        launch.setGravity(Gravity.CENTER);
        launch.setBackground(SpaceVisuals.button(this, true));
        launch.addView(label("启动游戏", 15, SpaceVisuals.INK, true));
        LinearLayout.LayoutParams arrowSize = new LinearLayout.LayoutParams(dp(18), dp(18));
        arrowSize.leftMargin = dp(6);
        launch.addView(new SpaceVisuals.Icon(this, "arrow", SpaceVisuals.INK), arrowSize);
        launch.setOnClickListener(view -> launch(card));
        SpaceVisuals.press(launch);
        LinearLayout.LayoutParams launchSize = new LinearLayout.LayoutParams(0, dp(48), 1);
        launchSize.leftMargin = dp(10);
        actions.addView(launch, launchSize);
        card.launch = launch;
        body.addView(actions, spaced(14));
        cards.add(card);
        return body;
    }

    private View tool(String kind, View.OnClickListener click) {
        SpaceVisuals.Icon icon = new SpaceVisuals.Icon(this, kind, SpaceVisuals.INK);
        icon.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(28), dp(28));
        params.leftMargin = dp(18);
        icon.setLayoutParams(params);
        return icon;
    }

    private void prepare(Card card) {
        Product product = card.product;
        Context application = getApplicationContext();
        if (card.state != null && card.state.ready()) {
            SpaceWork.submit("正在修复空间…", "修复未完成", () -> {
                GameRegistry.repairGame(application, product);
                return new SpaceWork.Result("修复完成", product.NAME + "的空间已修复，可以启动游戏。");
            });
        } else {
            SpaceWork.submit("正在准备空间…", "准备未完成", () -> {
                GameRegistry.prepareGame(application, product);
                return new SpaceWork.Result("准备完成", product.NAME + "的空间已就绪，可以启动游戏。");
            });
        }
    }

    private void launch(Card card) {
        SpaceWork.submit("正在启动游戏…", "启动未完成", () -> {
            GameRegistry.launch(card.product);
            return null;
        });
        // start() replays only after stop(), since a finished run keeps its animator.
        opening.stop();
        opening.start();
    }

    private void render() {
        boolean working = SpaceWork.busy();
        for (Card card : cards) {
            card.state = GameRegistry.inspect(this, card.product);
            boolean ready = card.state.ready();
            card.status.setText(card.state.label());
            card.check.setVisibility(ready ? View.VISIBLE : View.GONE);
            card.prepare.setText(ready ? "修复空间" : "准备空间");
            enable(card.prepare, !working);
            enable(card.launch, !working && ready);
        }
        busy.setText(SpaceWork.label());
        busy.setVisibility(working ? View.VISIBLE : View.GONE);
    }

    private void workChanged() {
        render();
        SpaceWork.Result result = SpaceWork.peekResult();
        if (result == null || result == shown) return;
        if (result.title == null) {
            SpaceWork.acknowledge(result);
            return;
        }
        shown = result;
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(result.title)
                .setMessage(result.message)
                .setPositiveButton("知道了", null)
                .create();
        dialog.setOnDismissListener(dismissed -> {
            shown = null;
            SpaceWork.acknowledge(result);
        });
        dialog.show();
    }

    private void showDiagnostics() {
        String text = GameDiagnostics.text(this);
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("诊断信息")
                .setMessage(text)
                .setPositiveButton("复制", (dialog, which) -> {
                    ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                    clipboard.setPrimaryClip(ClipData.newPlainText("诊断信息", text));
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void showSettings() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(24), dp(8), dp(24), dp(8));
        list.addView(setting("动效", "appearance", "motion", true));
        list.addView(setting("自适应性能", "appearance", "adaptive_performance", true));
        list.addView(setting("兼容叠加层", "overlay", "compat", false));
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("设置")
                .setView(list)
                .setPositiveButton("完成", null)
                .show();
    }

    private View setting(String text, String file, String key, boolean fallback) {
        SharedPreferences preferences = getSharedPreferences(file, MODE_PRIVATE);
        Switch toggle = new Switch(this);
        toggle.setText(text);
        toggle.setMinHeight(dp(48));
        toggle.setChecked(preferences.getBoolean(key, fallback));
        toggle.setOnCheckedChangeListener((view, checked) -> {
            preferences.edit().putBoolean(key, checked).apply();
            boolean allowed = SpaceVisuals.motion(this);
            SpaceVisuals.setMotion(root, allowed);
            if (!allowed) SpaceVisuals.settle(root);
        });
        return toggle;
    }

    @Override protected void onResume() {
        super.onResume();
        PerformancePolicy.refresh(this);
        GameRegistry.listen(registryListener);
        SpaceWork.listen(workListener);
        root.post(motion);
        if (notice != null && notice.isShowing()) notice.resumeTimer();
    }

    @Override protected void onPause() {
        GameRegistry.unlisten(registryListener);
        SpaceWork.unlisten(workListener);
        root.removeCallbacks(motion);
        SpaceVisuals.setMotion(root, false);
        if (notice != null) notice.pauseTimer();
        super.onPause();
    }

    private static void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.55f);
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }

    private static FrameLayout.LayoutParams full() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private LinearLayout.LayoutParams spaced(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }

    private int dp(int value) { return SpaceVisuals.dp(this, value); }
}

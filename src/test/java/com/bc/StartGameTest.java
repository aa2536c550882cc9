package com.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {

    @Before
    public void forgetButtons() {
        // 按钮状态是静态的：每个测试重新启动，先前测试的轮询在 start 之前不会再加按钮
        TransmitBtn.started = ReloadBtn.started = false;
        TransmitBtn.added = ReloadBtn.added = false;
        TransmitBtn.activity = ReloadBtn.activity = null;
    }

    @Test
    public void layersAreAddedAndTouchLayerFollowsMenuDrag() {
        login();
        View draw = overlays().get(0);
        assertTrue(draw instanceof DrawView);
        assertTrue((window(draw).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window(draw).width);
        assertDragMovesMenu(overlays().get(1));
    }

    @Test
    public void rootModeGoesThroughIPCService() {
        login();
        MainActivity.isRoot = true;
        try {
            IPCService.CONNECTION.onServiceConnected(null, Robolectric.setupService(IPCService.class).onBind(null));
            assertDragMovesMenu(overlays().get(1));
        } finally {
            MainActivity.isRoot = false;
        }
    }

    @Test
    public void transmitButtonShowsTogglesAndDrags() throws Exception {
        login();
        checkButton("传送", false);
    }

    @Test
    public void reloadButtonShowsTogglesAndDrags() throws Exception {
        login();
        checkButton("重载", true);
    }

    @Test
    public void antiRecordSecuresShowingWindows() throws Exception {
        MainActivity activity = login();
        awaitButtons();
        assertEquals(4, overlays().size());
        for (boolean on : new boolean[]{true, false}) {
            activity.findViewById(R.id.secureSwitch).performClick();
            assertEquals(on, AntiRecord.isOn(activity));
            for (View view : overlays()) {
                assertEquals(on, (window(view).flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
            }
        }
    }

    private static MainActivity login() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** 悬浮窗口按加入顺序：绘制层、触摸层，然后是按钮（由轮询在 1.5 秒后加入）。 */
    private static List<View> overlays() {
        List<View> found = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(StartGame.manager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) found.add(view);
        }
        return found;
    }

    /** 窗口实际使用的参数（updateViewLayout 之后才会变）。 */
    private static WindowManager.LayoutParams window(View view) {
        return view.getViewRootImpl().mWindowAttributes;
    }

    private static void assertDragMovesMenu(View touch) {
        touch(touch, MotionEvent.ACTION_DOWN, 300, 300);
        int x = window(touch).x, y = window(touch).y;
        touch(touch, MotionEvent.ACTION_MOVE, 350, 330);
        touch(touch, MotionEvent.ACTION_UP, 350, 330);
        assertEquals(x + 50, window(touch).x);
        assertEquals(y + 30, window(touch).y);
        assertEquals(770, window(touch).width);
    }

    private static void awaitButtons() throws InterruptedException {
        for (int i = 0; i < 100 && !(TransmitBtn.added && ReloadBtn.added); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Button button(String word) throws InterruptedException {
        awaitButtons();
        for (View view : overlays()) {
            if (view instanceof Button && ((Button) view).getText().toString().startsWith(word)) return (Button) view;
        }
        throw new AssertionError(word);
    }

    /** 默认靠右、在中线上方或下方；短按切换文字，拖动移动并限制在屏幕内。 */
    private static void checkButton(String word, boolean above) throws InterruptedException {
        Button button = button(word);
        int x = window(button).x, y = window(button).y, size = window(button).width;
        assertEquals(StartGame.width - size - 25, x);
        assertEquals(above, y + size < StartGame.height / 2);
        assertEquals(!above, y > StartGame.height / 2);
        String before = button.getText().toString();
        touch(button, MotionEvent.ACTION_DOWN, x + 10, y + 10);
        touch(button, MotionEvent.ACTION_UP, x + 10, y + 10);
        String toggled = word + (before.endsWith("开") ? "\n关" : "\n开");
        assertEquals(toggled, button.getText().toString());

        touch(button, MotionEvent.ACTION_DOWN, x + 10, y + 10);
        touch(button, MotionEvent.ACTION_MOVE, -1000, -1000);
        assertEquals(0, window(button).x);
        assertEquals(0, window(button).y);
        touch(button, MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(button, MotionEvent.ACTION_UP, 5000, 5000);
        assertEquals(StartGame.width - size, window(button).x);
        assertEquals(StartGame.height - size, window(button).y);
        assertEquals(toggled, button.getText().toString());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}

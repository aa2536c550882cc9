package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameRegistryTest {
    private static final Product GAME = Product.PACKAGES[0];
    private final Application app = RuntimeEnvironment.getApplication();

    /** b20's service with a runtime pass that answers only when the test hands it the list. */
    public static class Gate {
        final AtomicInteger calls = new AtomicInteger();
        final BlockingQueue<List<String>> answers = new LinkedBlockingQueue<>();

        public List<String> X() throws InterruptedException {
            calls.incrementAndGet();
            return answers.poll(10, TimeUnit.SECONDS);
        }
    }

    @Before public void reset() throws Exception {
        settle();
        stub("b20", "registered").clear();
        stub("a20", "stopped").clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(GameRegistry.class, "snapshots")).clear();
        GameRegistry.invalidate();
    }

    @After public void restore() throws Exception {
        settle();
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(Class.forName("b20"), "e"), "c", null);
    }

    @Test public void prepareRunsEveryStageAndTheNextScanShowsTheSpaceReady() throws Exception {
        install(app, GAME.TARGET, true);
        install(app, "com.tencent.mobileqq", true);
        ComponentUpdates.forGame(GAME).failed();
        GameRegistry.prepareGame(app, GAME);
        // WeChat is not on the phone, so only QQ joins the game.
        assertEquals(Arrays.asList(GAME.TARGET, "com.tencent.mobileqq"), stub("b20", "registered"));
        assertFalse(app.getSharedPreferences("component_updates", 0).contains(GAME.dataKey()));
        String text = GameDiagnostics.text(app);
        String events = text.substring(0, text.indexOf("\n\n[compatibility]")).replaceAll("(?m)^\\d+ chaoziran ", "");
        assertTrue(events, events.endsWith("LAUNCH_STAGE phone_package\nLAUNCH_STAGE component_recovery\n"
                + "COMPONENT_RECOVERED state=failed\nLAUNCH_STAGE runtime_ready\nLAUNCH_STAGE data_migration\n"
                + "LAUNCH_STAGE registration\nLAUNCH_STAGE companion_import"));
        assertEquals("空间已就绪", scanned(app, GameRegistry.State::ready).label());
    }

    @Test public void phoneCheckRefusesAnAbsentOrDisabledGame() throws Exception {
        assertEquals("手机游戏检查未完成。\n请先在手机上安装并启用对应渠道的游戏，然后返回重新检测。", refusal());
        install(app, GAME.TARGET, false);
        assertEquals("手机游戏检查未完成。\n请先在手机系统设置中启用超自然行动组，然后返回重新检测。", refusal());
        assertTrue(stub("b20", "registered").isEmpty());
    }

    @Test public void repairStopsTheGuestAndPreparesItAgain() throws Exception {
        install(app, GAME.TARGET, true);
        GameRegistry.repairGame(app, GAME);
        assertEquals(Collections.singletonList(GAME.TARGET), stub("a20", "stopped"));
        assertEquals(Collections.singletonList(GAME.TARGET), stub("b20", "registered"));
    }

    @Test public void scanPublishesThePhonePassFirstAndDropsResultsOvertakenByInvalidate() throws Exception {
        install(app, GAME.TARGET, true);
        Gate gate = new Gate();
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(Class.forName("b20"), "e"), "c", gate);
        GameRegistry.State phone = scanned(app, s -> s.known);
        assertEquals("已自动识别 · 独立运行", phone.label());
        GameRegistry.invalidate();
        gate.answers.add(Collections.singletonList(GAME.TARGET));
        // The overtaken runtime pass is dropped; the fresh scan's phone pass keeps imported false.
        for (int i = 0; i < 400 && gate.calls.get() < 2; i++) Thread.sleep(25);
        assertFalse(GameRegistry.inspect(app, GAME).imported);
        gate.answers.add(Collections.singletonList(GAME.TARGET));
        scanned(app, GameRegistry.State::ready);
    }

    @Test public void failingPackageKeepsItsOldFlagsAsUnknown() throws Exception {
        install(app, GAME.TARGET, true);
        stub("b20", "registered").add(GAME.TARGET);
        GameRegistry.State old = scanned(app, GameRegistry.State::ready);
        settle();
        GameRegistry.invalidate();
        Context denied = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public PackageManager getPackageManager() { throw new SecurityException("denied"); }
        };
        GameRegistry.State state = scanned(denied, s -> s.problem != null);
        assertTrue(state.installed && state.imported && !state.ready());
        assertEquals(old.phoneVersion, state.phoneVersion);
        assertEquals("SecurityException", state.problem);
        assertEquals("游戏识别暂未完成", state.label());
    }

    private String refusal() {
        try {
            GameRegistry.prepareGame(app, GAME);
        } catch (Exception failure) {
            return OperationErrors.message(failure);
        }
        throw new AssertionError("prepared");
    }

    /** Asks for a scan through inspect until its published state matches. */
    private GameRegistry.State scanned(Context context, Predicate<GameRegistry.State> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            GameRegistry.State state = GameRegistry.inspect(context, GAME);
            if (done.test(state)) return state;
            Thread.sleep(25);
        }
        throw new AssertionError("no matching scan");
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 800 && (boolean) ReflectionHelpers.getStaticField(GameRegistry.class, "scanning"); i++) {
            Thread.sleep(25);
        }
    }

    static void install(Context app, String pkg, boolean enabled) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = enabled;
        info.applicationInfo.sourceDir = File.createTempFile("base", ".apk").getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @SuppressWarnings("unchecked")
    static List<String> stub(String holder, String field) throws Exception {
        return (List<String>) ReflectionHelpers.getStaticField(Class.forName(holder), field);
    }
}

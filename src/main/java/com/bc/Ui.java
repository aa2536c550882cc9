package com.bc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * 界面外观设置与本地保存。
 */
public final class Ui {

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("bc_ui", Context.MODE_PRIVATE);
    }

    public static int bgMode(Context context) {
        return sp(context).getInt("bg", 0);
    }

    public static void setBgMode(Context context, int value) {
        sp(context).edit().putInt("bg", value).apply();
    }

    public static String ignoredVersion(Context context) {
        return sp(context).getString("ign", "");
    }

    public static void setIgnoredVersion(Context context, String value) {
        sp(context).edit().putString("ign", value).apply();
    }

    public static int uiStyle(Context context) {
        return sp(context).getInt("style", 0);
    }

    public static void setUiStyle(Context context, int value) {
        sp(context).edit().putInt("style", value).apply();
    }

    public static int themeMode(Context context) {
        return sp(context).getInt("theme", 0);
    }

    public static void setThemeMode(Context context, int value) {
        sp(context).edit().putInt("theme", value).apply();
    }

    public static boolean safeKey(Context context) {
        return sp(context).getBoolean("key", false);
    }

    public static void setSafeKey(Context context, boolean value) {
        sp(context).edit().putBoolean("key", value).apply();
    }

    public static void init(Activity activity) {
        try {
            sync(activity);
            applyBackground(activity);
            applyTheme(activity);
            applySafeKey(activity);
            applySecure(activity);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isDark(Context context) {
        int m = bgMode(context);
        if (m == 2) return true;
        if (m == 1) return false;
        try {
            int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return mode == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void applyBackground(Activity activity) {
        boolean dark = isDark(activity);
        int color = dark ? 0xff000000 : 0xffffffff;
        View root = activity.findViewById(R.id.mainBg);
        if (root != null) {
            root.setBackgroundColor(color);
        }
        View bg = activity.findViewById(R.id.BG);
        if (bg != null) {
            ((ImageView) bg).setImageResource(dark ? R.drawable.b1 : R.drawable.b);
        }
    }

    public static void applySafeKey(Activity activity) {
        View view = activity.findViewById(R.id.EditText);
        if (!(view instanceof EditText)) return;
        EditText edit = (EditText) view;
        int selection = edit.getSelectionStart();
        if (safeKey(activity)) {
            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        if (selection >= 0) {
            edit.setSelection(selection);
        }
    }

    /** 防录屏开关：给主窗口加/清 FLAG_SECURE。异常一律忽略。 */
    public static void applySecure(Activity activity) {
        try {
            boolean on = AntiRecord.isOn(activity);
            Window w = activity.getWindow();
            if (w != null) {
                if (on) {
                    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void applyTheme(Activity activity) {
        boolean liquid = themeMode(activity) == 1;
        boolean dark = isDark(activity);

        View leftStars = activity.findViewById(R.id.leftStars);
        View rightStars = activity.findViewById(R.id.rightStars);
        if (leftStars != null) leftStars.setVisibility(View.GONE);
        if (rightStars != null) rightStars.setVisibility(View.GONE);

        if (liquid) {
            if (!dark) {
                if (leftStars != null) leftStars.setVisibility(View.VISIBLE);
            } else {
                if (rightStars != null) rightStars.setVisibility(View.VISIBLE);
            }
        }

        View header = activity.findViewById(R.id.liquidHeader);
        if (header != null) {
            if (liquid) {
                header.setBackgroundResource(R.drawable.liquid_header);
            } else {
                header.setBackgroundResource(com.Mzixr.top.R.drawable.glass_tile);
            }
        }

        View key = activity.findViewById(R.id.liquidKey);
        if (key != null) {
            if (liquid) {
                key.setBackgroundResource(R.drawable.liquid_key);
            } else {
                key.setBackgroundResource(com.Mzixr.top.R.drawable.glass_input);
            }
        }

        styleButton(activity, R.id.login, true, liquid);
        styleButton(activity, R.id.pd, false, liquid);
        styleButton(activity, R.id.cnm, false, liquid);
        styleButton(activity, R.id.zz, false, liquid);
        styleButton(activity, R.id.tk, false, liquid);
        styleButton(activity, com.Mzixr.top.R.id.apklist, false, liquid);
    }

    private static void styleButton(Activity activity, int id, boolean primary, boolean liquid) {
        View view = activity.findViewById(id);
        if (!(view instanceof Button)) return;
        Button b = (Button) view;
        if (liquid) {
            if (primary) {
                b.setBackgroundResource(R.drawable.liquid_button_primary);
                b.setTextColor(0xffffffff);
            } else {
                b.setBackgroundResource(R.drawable.liquid_button);
                b.setTextColor(0xff7a1030);
            }
        } else {
            if (primary) {
                b.setBackgroundResource(com.Mzixr.top.R.drawable.glass_button_primary);
                b.setTextColor(0xffffffff);
            } else {
                b.setBackgroundResource(com.Mzixr.top.R.drawable.glass_button);
                b.setTextColor(0xff000000);
            }
        }
    }

    public static void onClick(Activity activity, View view) {
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.BG) {
            flip(activity, R.id.mainTools);
        } else if (id == R.id.toolUi) {
            toggle(activity, R.id.uiBox);
        } else if (id == R.id.toolBg) {
            toggle(activity, R.id.bgBox);
        } else if (id == R.id.toolTheme) {
            toggle(activity, R.id.themeBox);
        } else if (id == R.id.toolKey) {
            toggle(activity, R.id.keyBox);
        } else if (id == R.id.bgAuto) {
            setBgMode(activity, 0);
        } else if (id == R.id.bgLight) {
            setBgMode(activity, 1);
        } else if (id == R.id.bgDark) {
            setBgMode(activity, 2);
        } else if (id == R.id.keyBlack) {
            setThemeMode(activity, 0);
        } else if (id == R.id.keyLiquid) {
            setThemeMode(activity, 1);
        } else if (id == R.id.secureSwitch) {
            AntiRecord.setOn(activity, ((CompoundButton) view).isChecked());
            AntiRecord.refresh(activity);
        } else if (id == R.id.keySwitch) {
            setSafeKey(activity, ((CompoundButton) view).isChecked());
        } else if (id == R.id.uiNavigationLeft) {
            setUiStyle(activity, 0);
        } else if (id == R.id.uiNavigationBottom) {
            setUiStyle(activity, 1);
        } else {
            return;
        }

        sync(activity);
        applySecure(activity);
        applyBackground(activity);
        applyTheme(activity);
        applySafeKey(activity);
    }

    public static void sync(Activity activity) {
        int bg = bgMode(activity);
        one(activity, R.id.bgAuto, bg, 0);
        one(activity, R.id.bgLight, bg, 1);
        one(activity, R.id.bgDark, bg, 2);

        int theme = themeMode(activity);
        one(activity, R.id.keyBlack, theme, 0);
        one(activity, R.id.keyLiquid, theme, 1);

        int style = uiStyle(activity);
        one(activity, R.id.uiNavigationLeft, style, 0);
        one(activity, R.id.uiNavigationBottom, style, 1);

        one(activity, R.id.secureSwitch, AntiRecord.isOn(activity) ? 1 : 0, 1);
        one(activity, R.id.keySwitch, safeKey(activity) ? 1 : 0, 1);
    }

    private static void one(Activity activity, int id, int now, int item) {
        setSwitch(activity, id, now == item);
    }

    private static void flip(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) return;
        if (view.getVisibility() == View.VISIBLE) view.setVisibility(View.GONE);
        else view.setVisibility(View.VISIBLE);
    }

    private static void toggle(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) return;
        if (view.getVisibility() == View.VISIBLE) view.setVisibility(View.GONE);
        else view.setVisibility(View.VISIBLE);
    }

    private static void setSwitch(Activity activity, int id, boolean checked) {
        View view = activity.findViewById(id);
        if (!(view instanceof CompoundButton)) return;
        ((CompoundButton) view).setChecked(checked);
    }
}

package com.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void settingsApplyAndStayChecked() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.BG).performClick();
        activity.findViewById(R.id.toolBg).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainTools).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bgBox).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.uiBox).getVisibility());

        activity.findViewById(R.id.bgDark).performClick();
        assertBackground(activity, 0xff000000, R.drawable.b1);
        assertTrue(checked(activity, R.id.bgDark));
        assertFalse(checked(activity, R.id.bgAuto));

        activity.findViewById(R.id.uiNavigationBottom).performClick();
        assertTrue(checked(activity, R.id.uiNavigationBottom));
        assertFalse(checked(activity, R.id.uiNavigationLeft));

        activity.findViewById(R.id.keySwitch).performClick();
        assertTrue(((EditText) activity.findViewById(R.id.EditText)).getTransformationMethod()
                instanceof PasswordTransformationMethod);

        activity.findViewById(R.id.keyLiquid).performClick();
        assertEquals(R.drawable.liquid_header, background(activity, R.id.liquidHeader));
        assertEquals(R.drawable.liquid_key, background(activity, R.id.liquidKey));
        assertEquals(R.drawable.liquid_button_primary, background(activity, R.id.login));
        assertEquals(R.drawable.liquid_button, background(activity, R.id.pd));
    }

    @Test
    public void automaticBackgroundFollowsNightMode() {
        RuntimeEnvironment.setQualifiers("+night");
        assertBackground(Robolectric.buildActivity(MainActivity.class).setup().get(), 0xff000000, R.drawable.b1);
        RuntimeEnvironment.setQualifiers("+notnight");
        assertBackground(Robolectric.buildActivity(MainActivity.class).setup().get(), 0xffffffff, R.drawable.b);
    }

    private static void assertBackground(Activity activity, int color, int image) {
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.mainBg).getBackground()).getColor());
        assertEquals(image, shadowOf(((ImageView) activity.findViewById(R.id.BG)).getDrawable()).getCreatedFromResId());
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }
}

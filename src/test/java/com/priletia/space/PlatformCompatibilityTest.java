/*
 * Checks that PlatformCompatibility derives a vendor label and three lock timeouts from
 * Build.MANUFACTURER, Build.BRAND and the ro.build.version.harmony system property. Each check
 * first sets the Build fields and nulls two cached static answers, then asks for the label and the
 * initialization, profile and state timeouts in that order. Without the cache reset, the first
 * device's Huawei or Harmony answer would carry over to every later check in the same test.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformCompatibilityTest {
    /**
     * Leaves both Build fields empty and the caches cleared, so no vendor answer survives into the
     * next test.
     */
    @After public void forget() {
        device("", "");
    }

    @Test public void vendorFamiliesPickTheirTimeouts() {
        // A Huawei manufacturer gets the longest timeouts: 8000 ms to initialise, 2500 ms for the
        // profile lock and 6500 ms for the state lock.
        check("HUAWEI", "", 8000, 2500, 6500, "HUAWEI");
        // The brand alone, iQOO, puts this device in the vivo family, and the label prefixes the
        // manufacturer with "vivo/OriginOS".
        check("vivo", "iQOO", 4000, 2000, 3500, "vivo/OriginOS vivo");
        // OnePlus is counted in the OPPO family, which shares the vivo timeouts of 4000, 2000 and
        // 3500 ms.
        check("OnePlus", "OnePlus", 4000, 2000, 3500, "OPPO/ColorOS OnePlus");
        // A vendor in none of the families gets the shortest timeouts, and its label is just the
        // manufacturer.
        check("Google", "google", 2000, 1500, 2000, "Google");
    }

    @Test public void vendorLabelNamesHarmonyThenHuaweiThenVivoThenOppo() {
        // With a Huawei manufacturer and a vivo brand, the Huawei timeouts win and the label names
        // both fields.
        check("HUAWEI", "vivo", 8000, 2500, 6500, "HUAWEI vivo");
        // The brand match ignores case, since lowercase "iqoo" still selects the vivo family for a
        // realme manufacturer.
        check("realme", "iqoo", 4000, 2000, 3500, "vivo/OriginOS realme");
        ShadowSystemProperties.override("ro.build.version.harmony", "4.0");
        // Once the Harmony property is set, it outranks the Google build fields: the label reports
        // the Harmony version and the timeouts become Huawei's.
        check("Google", "google", 8000, 2500, 6500, "HarmonyOS 4.0");
    }

    private static void check(String manufacturer, String brand, long init, long profile, long state, String label) {
        device(manufacturer, brand);
        assertEquals(label, PlatformCompatibility.vendorLabel());
        assertEquals(init, PlatformCompatibility.initializationLockTimeoutMillis());
        assertEquals(profile, PlatformCompatibility.profileLockTimeoutMillis());
        assertEquals(state, PlatformCompatibility.stateLockTimeoutMillis());
    }

    /** Sets the Build fields and forgets the cached Huawei and Harmony answers. */
    private static void device(String manufacturer, String brand) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
        // Nulling the fields makes the next call read Build again, which matters because check
        // runs several times within one test.
        ReflectionHelpers.setStaticField(PlatformCompatibility.class, "huaweiFamily", null);
        ReflectionHelpers.setStaticField(PlatformCompatibility.class, "harmonyVersion", null);
    }
}

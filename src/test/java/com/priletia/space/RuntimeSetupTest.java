/*
 * Checks that RuntimeSetup.optional swallows a failing step, whether it throws an exception or a
 * linkage Error. Each failure is recorded in Compatibility's text as the step name, the
 * throwable's simple class name and its message, one line per failure, and the text keeps only a
 * bounded tail of records.
 */
package com.priletia.space;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimeSetupTest {
    @Test public void optionalRecordsAFailureAndGoesNoFurther() {
        RuntimeSetup.optional("STEP_IO", () -> { throw new IOException("disk"); });
        RuntimeSetup.optional("STEP_LINK", () -> { throw new NoClassDefFoundError("gone"); });
        String records = Compatibility.text();
        assertTrue(records, records.endsWith("STEP_IO IOException: disk\nSTEP_LINK NoClassDefFoundError: gone"));
        // Only the latest records are kept.
        for (int i = 0; i < 16; i++) RuntimeSetup.optional("STEP_MORE", () -> { throw new IOException(); });
        assertFalse(Compatibility.text().contains("STEP_LINK"));
    }
}

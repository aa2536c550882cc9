/*
 * Runs optional setup steps: a step that throws, with an exception or a linkage error, is recorded
 * through Compatibility under its token and goes no further, so the rest of the setup continues.
 */
package com.priletia.space;

final class RuntimeSetup {
    interface Step {
        void run() throws Exception;
    }

    private RuntimeSetup() { }

    static void optional(String token, Step step) {
        try {
            step.run();
        } catch (Exception | LinkageError failure) {
            Compatibility.record(token, failure);
        }
    }
}

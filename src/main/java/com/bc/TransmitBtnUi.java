package com.bc;

public class TransmitBtnUi implements Runnable {
    @Override
    public void run() {
        try { TransmitBtn.applyState(); } catch (Throwable ignored) {}
    }
}

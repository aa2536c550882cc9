/*
 * Turns any failure into a two-line user message: the operation name, taken from Failure's stage
 * or a default, followed by a hint chosen by inspecting the cause chain. Failure tags an exception
 * with the stage where it happened so message can name it.
 */
package com.priletia.space;

import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

final class OperationErrors {
    private OperationErrors() { }

    static final class Failure extends Exception {
        final String stage;

        Failure(String stage, Throwable cause) {
            super("游戏准备未完成（" + stage + "）", cause);
            this.stage = stage;
        }
    }

    /**
     * Checks the error itself and up to 11 causes; the cap of 12 also ends cause cycles.
     */
    private static boolean causedBy(Throwable error, Class<?> candidate) {
        Throwable current = error;
        for (int depth = 0; current != null && depth < 12; depth++) {
            if (candidate.isInstance(current)) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    static String message(Throwable error) {
        if (error instanceof ComponentUpdates.NotReadyException) {
            return error.getMessage();
        }
        String operation = error instanceof Failure ? ((Failure) error).stage : "空间运行";
        StringBuilder diagnostic = new StringBuilder();
        Throwable current = error;
        // Collects each cause's class and message, stopping at 4096 characters or a direct
        // self-cause. Longer cycles end only through the length cap.
        while (current != null && diagnostic.length() < 4096) {
            diagnostic.append(current.getClass().getSimpleName()).append(' ')
                    .append(current.getMessage()).append('\n');
            if (current.getCause() == current) {
                break;
            }
            current = current.getCause();
        }
        // Lowercasing with Locale.ROOT makes the matching independent of the device locale.
        String diagnosticText = diagnostic.toString().toLowerCase(Locale.ROOT);
        Throwable gameError = error;
        // A GameUnavailableException in the first 12 links wins over every other hint and supplies
        // its own message.
        for (int depth = 0; gameError != null && depth < 12; depth++) {
            if (gameError instanceof GameRegistry.GameUnavailableException) {
                return operation + "未完成。\n" + gameError.getMessage();
            }
            gameError = gameError.getCause();
        }
        String detail = "空间服务本次准备未完成，请稍候重试；若仍出现，请复制诊断信息交给管理员。";
        // The first matching branch wins. An ENOSPC IOException gets the storage hint rather than
        // the file hint, and InterruptedIOException, itself an IOException, gets the timeout hint.
        if (causedBy(error, PackageManager.NameNotFoundException.class)) {
            detail = "请先在手机上安装并启用对应渠道的游戏，然后返回重新检测。";
        } else if (causedBy(error, ActivityNotFoundException.class)) {
            detail = "游戏启动入口暂未识别，请在手机上完成游戏更新，再返回重新检测。";
        } else if (diagnosticText.contains("enospc")
                || diagnosticText.contains("no space left")
                || diagnosticText.contains("存储空间不足")) {
            detail = "可用存储空间不足，请释放空间后重试；游戏账号与已下载资源保持。";
        } else if (causedBy(error, TimeoutException.class)
                || causedBy(error, InterruptedException.class)
                || causedBy(error, InterruptedIOException.class)) {
            detail = "空间服务本次准备超时或已中止，请稍候重试。若反复出现，请复制诊断信息。";
        } else if (causedBy(error, DeadObjectException.class)) {
            detail = "系统刚回收了空间服务，请返回程序稍候重试；游戏数据保持。";
        } else if (causedBy(error, LinkageError.class)) {
            detail = "运行库与当前系统环境尚未匹配，请确认使用最新版程序，并复制诊断信息。";
        } else if (causedBy(error, SecurityException.class)) {
            detail = "系统权限尚未授予，请检查应用权限；游戏数据保持。";
        } else if (causedBy(error, IOException.class)) {
            detail = "空间文件暂时读写异常，请检查剩余存储空间并重试；原数据保持。";
        }
        return operation + "未完成。\n" + detail;
    }
}

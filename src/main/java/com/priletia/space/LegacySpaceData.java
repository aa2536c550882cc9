/*
 * Moves a guest's data, once per product, from the older layout under
 * blackbox/data/user/0/<TARGET> in the app data directory to data_anon/<TARGET>/0. prepare skips
 * products that already have a marker file or non-empty new data. Otherwise it measures the
 * source, copies it into a staging directory and renames the stage into place with a single
 * rename, writing the marker only after that. The recursive helpers all call checkCancelled, so
 * interrupting the thread aborts at any step. readableSource restores missing owner read
 * permission on the way. externalRoot separately redirects the external storage root when external
 * data in the old layout exists.
 */
package com.priletia.space;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class LegacySpaceData {
    /**
     * These names are skipped at every directory level, in both size and copy.
     */
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList("lib", "cache", "code_cache"));

    private static void checkCancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("空间准备已中止");
    }

    /**
     * Deletes recursively, but descends only into real directories; a symlink is deleted as a
     * link, not followed.
     */
    private static void clearStage(File root) throws IOException {
        checkCancelled();
        if (!root.exists()) return;
        if (regular(root) && root.isDirectory()) {
            File[] children = root.listFiles();
            if (children == null) throw new IOException("读取升级暂存目录失败");
            for (File child : children) clearStage(child);
        }
        if (!root.delete()) throw new IOException("清理升级暂存文件失败");
    }

    /**
     * Uses lstat, so symlinks and other special files are neither followed nor copied.
     */
    private static void copy(File source, File target) throws IOException {
        checkCancelled();
        StructStat stat = readableSource(source);
        if (stat == null) throw new IOException("旧空间文件发生变化，请关闭游戏后重试");
        if (OsConstants.S_ISDIR(stat.st_mode)) {
            if (!target.isDirectory() && !target.mkdirs()) throw new IOException("创建升级目录失败");
            File[] children = source.listFiles();
            if (children == null) throw new IOException("读取旧空间文件失败");
            for (File child : children) {
                if (!SKIP.contains(child.getName())) copy(child, new File(target, child.getName()));
            }
        } else if (OsConstants.S_ISREG(stat.st_mode)) {
            // The temporary file sits next to the target, so the rename stays in one directory and
            // the target never holds a partial file.
            File output = File.createTempFile(".bwl-copy-", ".tmp", target.getParentFile());
            try {
                try (FileInputStream input = new FileInputStream(source);
                     FileOutputStream stream = new FileOutputStream(output)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        checkCancelled();
                        stream.write(buffer, 0, count);
                    }
                    // The data is flushed to disk before the rename makes it visible.
                    stream.getFD().sync();
                }
                // A size mismatch means the source changed while it was being copied.
                if (output.length() != source.length())
                    throw new IOException("旧空间文件发生变化，请关闭游戏后重试");
                if (!output.renameTo(target)) throw new IOException("保存升级文件失败");
            } finally {
                // After a successful rename the temporary file no longer exists, so this only
                // removes it when the copy failed.
                if (output.exists() && !output.delete())
                    android.util.Log.w("BWLCompatibility", "LEGACY_TEMP_CLEANUP_DEFERRED");
            }
        }
    }

    /**
     * Returns the blackbox external root only for a known target that has Android/data or
     * Android/obb there; otherwise it returns current unchanged.
     */
    public static String externalRoot(String packageName, String current) {
        Context context = SpaceApplication.host;
        if (context == null || Product.findTarget(packageName) == null) return current;
        File external = context.getExternalFilesDir("blackbox");
        if (external == null) return current;
        File root = new File(external, "storage/emulated/0");
        File data = new File(root, "Android/data/" + packageName);
        File obb = new File(root, "Android/obb/" + packageName);
        if (!data.isDirectory() && !obb.isDirectory()) return current;
        return root.getAbsolutePath();
    }

    /**
     * synchronized runs migrations one at a time, since all of them share the staging parent
     * directory.
     */
    static synchronized void prepare(Context context, Product product) throws Exception {
        checkCancelled();
        File anon = new File(context.getDir("data_anon", Context.MODE_PRIVATE), product.TARGET + "/0");
        File marker = new File(context.getNoBackupFilesDir(), "mundo-migrated-" + product.dataKey());
        if (marker.isFile()) return;
        File[] existing = anon.listFiles();
        // Existing new data is kept and no marker is written, so this check runs again on every
        // call.
        if (existing != null && existing.length > 0) {
            android.util.Log.i("BWLCompatibility",
                    "EXISTING_NEW_SPACE_PRESERVED game=" + product.ID);
            return;
        }
        // The directory exists, but listFiles returned null, so it cannot be read; this stops
        // rather than overwriting it.
        if (anon.exists() && existing == null)
            throw new IOException("现有空间目录暂时无法读取，已保留数据，请从工具导出游戏日志");
        File source = new File(context.getApplicationInfo().dataDir).getCanonicalFile();
        // Each path component is checked with lstat. A missing component means there is nothing to
        // migrate, and a component that is not a directory, including a symlink, is an error.
        for (String part : new String[]{"blackbox", "data", "user", "0", product.TARGET}) {
            source = new File(source, part);
            StructStat stat = readableSource(source);
            if (stat == null) return;
            if (!OsConstants.S_ISDIR(stat.st_mode))
                throw new IOException("旧空间目录结构异常，已保留数据，请从工具导出游戏日志");
        }
        File stage = new File(context.getDir("bwl_upgrade", Context.MODE_PRIVATE), product.dataKey());
        // Removes any stage left by an interrupted earlier run.
        clearStage(stage);
        long bytes = size(source);
        // Needs the source size plus 64 MiB free; a 200 MiB source needs 264 MiB free.
        if (context.getFilesDir().getUsableSpace() < bytes + 64L * 1024 * 1024)
            throw new IOException("保留旧空间数据需要额外 " + (bytes / 1024 / 1024 + 64)
                    + " MB，请释放存储后重试");
        copy(source, stage);
        anon.getParentFile().mkdirs();
        checkCancelled();
        // The marker is written only after this rename, so a crash in between leaves no marker;
        // the next run then finds non-empty new data and keeps it.
        Os.rename(stage.getAbsolutePath(), anon.getAbsolutePath());
        try (FileOutputStream stream = new FileOutputStream(marker)) {
            stream.write("2.0.6".getBytes("UTF-8"));
            stream.getFD().sync();
        }
        android.util.Log.i("BWLCompatibility", "LEGACY_DATA_MIGRATED game="
                + product.ID + " bytes=" + bytes);
    }

    /**
     * Returns null when the file is missing and returns special files unchanged. It makes sure the
     * owner can read a file, and can also enter a directory. For example, a directory with mode
     * 0300 needs 0500 and becomes 0700. chmod runs only on files owned by this uid, and only on
     * regular files with a single link, so files hard-linked elsewhere are never changed.
     */
    private static StructStat readableSource(File file) throws IOException {
        checkCancelled();
        StructStat stat = stat(file);
        if (stat == null) return null;
        boolean directory = OsConstants.S_ISDIR(stat.st_mode);
        boolean regular = OsConstants.S_ISREG(stat.st_mode);
        if (!directory && !regular) return stat;
        int required = OsConstants.S_IRUSR | (directory ? OsConstants.S_IXUSR : 0);
        if ((stat.st_mode & required) == required) return stat;
        if (stat.st_uid != android.os.Process.myUid() || (!directory && stat.st_nlink != 1))
            throw new IOException("旧空间文件权限异常，无法自动恢复；原数据已保留，请从工具导出游戏日志");
        try {
            Os.chmod(file.getAbsolutePath(), (stat.st_mode & 07777) | required);
        } catch (ErrnoException e) {
            throw new IOException("旧空间读取权限恢复失败；原数据已保留，请从工具导出游戏日志", e);
        }
        android.util.Log.i("BWLCompatibility", "LEGACY_OWNER_READ_RESTORED");
        return stat;
    }

    /**
     * True when the last path component is not a symlink: its canonical path equals the canonical
     * parent plus its name.
     */
    private static boolean regular(File file) throws IOException {
        return file.getCanonicalFile().equals(
                new File(file.getParentFile().getCanonicalFile(), file.getName()));
    }

    /**
     * addExact throws on overflow instead of wrapping. Special files count as zero bytes.
     */
    private static long size(File file) throws IOException {
        checkCancelled();
        StructStat stat = readableSource(file);
        if (stat == null) throw new IOException("旧空间文件发生变化，请关闭游戏后重试");
        if (OsConstants.S_ISREG(stat.st_mode)) return stat.st_size;
        if (!OsConstants.S_ISDIR(stat.st_mode)) return 0;
        long total = 0;
        File[] children = file.listFiles();
        if (children == null) throw new IOException("读取旧空间目录失败");
        for (File child : children) {
            if (!SKIP.contains(child.getName())) total = Math.addExact(total, size(child));
        }
        return total;
    }

    /**
     * lstat does not follow symlinks; ENOENT maps to null, and any other error becomes an
     * IOException.
     */
    private static StructStat stat(File file) throws IOException {
        try {
            return Os.lstat(file.getAbsolutePath());
        } catch (ErrnoException e) {
            if (e.errno == OsConstants.ENOENT) return null;
            throw new IOException("读取旧空间文件状态失败", e);
        }
    }
}

/*
 * Stand-in for the phone's file system calls under Robolectric (registered in
 * robolectric.properties): lstat, chmod and rename of libcore.io.Linux behave as on a phone. lstat
 * does not follow links and reports ENOENT for a missing path, and a file that this process's user
 * owns reports the app's uid, as an app's own files do; chmod sets the permission bits; rename is
 * one atomic rename.
 */
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxFiles extends ShadowLinux {
    private static ErrnoException errno(String call, IOException e) {
        return new ErrnoException(call, e instanceof NoSuchFileException ? OsConstants.ENOENT : OsConstants.EIO);
    }

    @Implementation
    @Override
    protected StructStat lstat(String path) throws ErrnoException {
        try {
            Map<String, Object> attributes = Files.readAttributes(Paths.get(path), "unix:mode,uid,nlink,size",
                    LinkOption.NOFOLLOW_LINKS);
            int uid = (Integer) attributes.get("uid");
            if (uid == (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid")) {
                uid = android.os.Process.myUid();
            }
            return new StructStat(0, 0, (Integer) attributes.get("mode"), (Integer) attributes.get("nlink"), uid, 0, 0,
                    (Long) attributes.get("size"), 0, 0, 0, 4096, 0);
        } catch (IOException e) {
            throw errno("lstat", e);
        }
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
        for (int i = 0; i < 9; i++) {
            if ((mode & (0400 >> i)) != 0) permissions.add(bits[i]);
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException e) {
            throw errno("chmod", e);
        }
    }

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw errno("rename", e);
        }
    }
}

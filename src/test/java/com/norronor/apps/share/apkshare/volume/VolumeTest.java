/*
 * Tests volume discovery and the path rules of VolumeUtils. One test runs the real managers on the
 * host file system with /proc or a temp directory as external storage. Others build a
 * VolumeManagerImpl whose private lists are set by reflection, so getBestVolume and
 * isPathInBadMountPoint run on chosen volumes. The last test uses real temp files for the write
 * probe, links and file reading.
 */
package com.norronor.apps.share.apkshare.volume;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VolumeTest {

    static Volume volume(String mountPoint, boolean removable, boolean writable) {
        Volume volume = new Volume("", mountPoint, removable);
        volume.setWritable(writable);
        return volume;
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // The field is looked up on VolumeManagerImpl itself, so owner must be a VolumeManagerImpl
        // and name one of its own fields.
        Field field = VolumeManagerImpl.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** A manager whose discovered volumes and bad mount points are the given ones. */
    static VolumeManagerImpl discovered(List<String> badMountPoints, Volume... volumes) throws Exception {
        VolumeManagerImpl manager = new VolumeManagerImpl();
        set(manager, "mVolumeList", new ArrayList<Volume>(Arrays.asList(volumes)));
        set(manager, "mBadVolumeList", badMountPoints);
        set(manager, "mRemovableVolumeList", null);
        set(manager, "mRemovableSDVolumeList", null);
        set(manager, "mRemovableExtSDVolumeList", null);
        // Called after the removable lists are cleared, so what it derives comes from the injected
        // volumes alone before any test query.
        manager.getRemovableMountPoints();
        return manager;
    }

    @Test
    public void managersListTheApiVolumeThatProcMountsShows() throws Exception {
        // /proc is a mount point on every Linux host, and no directory can be made in it.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc"));
        VolumeManager manager = VolumeManagerFactory.getInstance(RuntimeEnvironment.getApplication());
        manager.refresh();
        Volume proc = VolumeUtils.getVolumeByPath(manager.getVolumeList(), "/proc/self");
        assertEquals("/proc", proc.getMountPoint());
        // Not writable, because no probe directory can be made under /proc.
        assertFalse(proc.isWritable());
        assertFalse(manager.isPathInBadMountPoint("/proc/self"));
        // The debug text lists the volume with its mount point and two flags, and has a
        // --/proc/mounts-- section.
        assertTrue(manager.getDebugInfo().contains("*/proc false false"));
        assertTrue(manager.getDebugInfo().contains("--/proc/mounts--"));

        // The Kitkat manager takes the API volume as writable without a probe or a mount check.
        File external = Files.createTempDirectory("external").toFile();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        VolumeManager kitkat = VolumeManagerImpl4Kitkat.newInstance(RuntimeEnvironment.getApplication());
        assertEquals(1, kitkat.getVolumeList().size());
        assertEquals(external.getAbsolutePath(), kitkat.getBestVolume().getMountPoint());
        assertTrue(kitkat.getDebugInfo().contains(external.getAbsolutePath() + " false true"));
    }

    @Test
    public void bestVolumePrefersAWritableExternalSdThenAnyWritableOne() throws Exception {
        Volume internal = volume("/storage/emulated/0", false, true);
        Volume sd = volume("/storage/sdcard1", true, true);
        Volume extSd = volume("/storage/extSdCard", true, true);
        // With internal, sdcard1 and extSdCard all writable, extSdCard wins.
        assertSame(extSd, discovered(new ArrayList<String>(), internal, sd, extSd).getBestVolume());
        // With no extSdCard, /storage/sdcard1 is picked over internal storage and a removable
        // /mnt/usb.
        assertSame(sd, discovered(new ArrayList<String>(), internal, volume("/mnt/usb", true, true), sd).getBestVolume());
        extSd.setWritable(false);
        // Once extSdCard is read-only, the expected pick falls to internal storage rather than
        // sdcard1.
        assertSame(internal, discovered(new ArrayList<String>(), internal, sd, extSd).getBestVolume());
        assertNull(discovered(new ArrayList<String>(), volume("/mnt/ro", false, false)).getBestVolume());
    }

    @Test
    public void pathsUnderABadMountPointDeeperThanTheirVolumeAreBad() throws Exception {
        List<String> bad = Arrays.asList("/mnt/sdcard/external_sd");
        VolumeManagerImpl manager = discovered(bad, volume("/mnt/sdcard", false, true));
        // /mnt/sdcard/external_sd is deeper than its volume /mnt/sdcard, so files under it are
        // bad.
        assertTrue(manager.isPathInBadMountPoint("/mnt/sdcard/external_sd/app.apk"));
        assertFalse(manager.isPathInBadMountPoint("/mnt/sdcard/app.apk"));
        // external_sd2 only shares a string prefix with the bad mount point, and that is not
        // enough to match.
        assertFalse(manager.isPathInBadMountPoint("/mnt/sdcard/external_sd2/app.apk"));
        // With no volumes at all, the bad mount point still marks the path.
        assertTrue(discovered(bad).isPathInBadMountPoint("/mnt/sdcard/external_sd/app.apk"));
        manager = discovered(bad, volume("/mnt/sdcard", false, true), volume("/mnt/sdcard/external_sd", true, true));
        // Once external_sd is a volume itself, it is no deeper than its volume and the path is
        // fine.
        assertFalse(manager.isPathInBadMountPoint("/mnt/sdcard/external_sd/app.apk"));
    }

    @Test
    public void pathRulesPickTheDeepestVolumeAndJoinWithOneSlash() {
        List<Volume> volumes = Arrays.asList(volume("/storage", false, true), volume("/storage/sdcard1/", true, true));
        // The trailing slash on /storage/sdcard1/ still matches, and the deeper volume wins over
        // /storage.
        assertEquals("/storage/sdcard1/", VolumeUtils.getVolumeByPath(volumes, "/storage/sdcard1/a").getMountPoint());
        // sdcard10 is not inside sdcard1, so the lookup falls back to /storage.
        assertEquals("/storage", VolumeUtils.getVolumeByPath(volumes, "/storage/sdcard10/a").getMountPoint());
        assertEquals("/storage/sdcard1/", VolumeUtils.getVolumeByPath(volumes, "/storage/sdcard1").getMountPoint());
        assertNull(VolumeUtils.getVolumeByPath(volumes, "/mnt/a"));

        assertEquals("/mnt/sd/a", VolumeUtils.buildFullPath("/mnt/sd", "/a"));
        // A slash on either side of the join gives exactly one.
        assertEquals("/mnt/sd/a", VolumeUtils.buildFullPath("/mnt/sd/", "a"));
    }

    @Test
    public void fileChecksWriteLinkAndReadForReal() throws Exception {
        File dir = Files.createTempDirectory("volume").toFile();
        assertTrue(VolumeUtils.isDirWritable(dir.getPath()));
        // The probe directory is removed after the check.
        assertFalse(new File(dir, VolumeUtils.WRITABLE_TESTING_DIR).exists());
        assertFalse(VolumeUtils.isDirWritable("/proc"));

        File target = new File(dir, "real");
        target.mkdir();
        File link = new File(dir, "link");
        Files.createSymbolicLink(link.toPath(), target.toPath());
        assertTrue(VolumeUtils.isSymLink(link.getPath()));
        assertFalse(VolumeUtils.isSymLink(target.getPath()));
        // Compared with the canonical path, which also resolves any link in the temp directory's
        // own path.
        assertEquals(target.getCanonicalPath(), new VolumeManagerImpl().getSymLinkRealPath(link.getPath()));

        File content = new File(dir, "vold.fstab");
        try (FileOutputStream out = new FileOutputStream(content)) {
            out.write("dev_mount sdcard /mnt/sdcard auto /devices\n".getBytes());
        }
        assertEquals("dev_mount sdcard /mnt/sdcard auto /devices\n", VolumeUtils.getFileContent(content));
        // A missing file reads as an empty string instead of failing.
        assertEquals("", VolumeUtils.getFileContent(new File(dir, "missing")));
    }
}

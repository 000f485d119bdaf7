/*
 * Sets up system and update folders in a per-test temporary folder, lets one job run, then checks
 * the files left behind and the order in which recording init scripts were called. write,
 * recordingScript and recorded also serve the rules test. Job 4 runs this class's main behind a
 * fake date command, and job 5 calls setHeapSize directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per job of the updater. Jobs 1-3 start Main in a child JVM, as a user does, since Main
 * keeps its state in static fields for one run. Init scripts use names of this test's own and are
 * removed afterwards.
 */
public class UpdaterJobsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void write(File file, String text) throws Exception
    {
        // Makes missing parent folders first, so callers can name nested paths; an existing file
        // is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** An init script that appends its own name and its argument to the record file. */
    static void recordingScript(File file, File record) throws Exception
    {
        // Appends, so calls to several scripts build one ordered log of "name argument" lines.
        write(file, "#!/bin/sh\necho \"$(basename $0) $1\" >> " + record + "\n");
        file.setExecutable(true);
    }

    static String[] recorded(File record) throws Exception
    {
        // No record file means no script ran, which gives an empty array.
        return record.exists() ? Files.readAllLines(record.toPath()).toArray(new String[0]) : new String[0];
    }

    /** Runs a main class on the built classes in a child JVM, with an optional PATH. */
    static void java(String path, String mainClass, String... args) throws Exception
    {
        String[] command = new String[args.length + 4];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        // Relative to the working directory, so the tests must run from the project root after
        // both class folders are built.
        command[2] = "target/classes" + File.pathSeparator + "target/test-classes";
        command[3] = mainClass;
        System.arraycopy(args, 0, command, 4, args.length);
        ProcessBuilder pb = new ProcessBuilder(command).inheritIO();
        if (path != null)
            pb.environment().put("PATH", path);
        // A non-zero exit, such as an uncaught exception in the child, fails the test.
        assertEquals(0, pb.start().waitFor());
    }

    /** Child entry of job 4: sets the machine date to the given epoch milliseconds. */
    public static void main(String[] args) throws Exception
    {
        PlatformUtils.setMaschineDate(new Date(Long.parseLong(args[0])));
    }

    @Test
    public void updatesAnAgentInstallAtBuild1070() throws Exception
    {
        File sys = tmp.newFolder("sys"), upd = tmp.newFolder("upd"), record = new File(tmp.getRoot(), "record");
        // Build 1070 sets every flag but updateWatchdog, per the rules test, so this run backs up,
        // deletes mail logs and installs the watchdog.
        write(new File(sys, "lib/version.nfo"), "version.agent=1.0\nversion.agentbuildno=1070\n");
        write(new File(sys, "lib/brand.nfo"), "agent.watchdogname=zzjobonewd\n");
        write(new File(sys, "lib/old.jar"), "old");
        write(new File(sys, "config/app.cfg"), "c");
        write(new File(sys, "db/app.db"), "d");
        write(new File(sys, "log/mail.log"), "m");
        write(new File(upd, "lib/new.jar"), "new");
        write(new File(upd, "watchdog.jar"), "wd");
        write(new File(upd, "zzjobone64.exe"), "exe");
        recordingScript(new File(upd, "initd/zzjobone/linux/zzjobone"), record);
        recordingScript(new File(upd, "initd/zzjobone/linux/zzjobonewd"), record);
        recordingScript(new File("/etc/init.d/zzjobone"), record);
        try
        {
            // Update folder, name, system folder, name.
            java(null, "Main", upd.getPath(), "zzjobone", sys.getPath(), "zzjobone");
        }
        finally
        {
            // Unregisters the watchdog and deletes both scripts even if the run fails, since they
            // lie outside the temporary folder.
            new ProcessBuilder("update-rc.d", "-f", "zzjobonewd", "remove").start().waitFor();
            new File("/etc/init.d/zzjobone").delete();
            new File("/etc/init.d/zzjobonewd").delete();
        }

        String[] names = sys.list();
        // Backups appear as config_ and db_ folders with a suffix, holding the old files.
        assertTrue(Arrays.stream(names).anyMatch(n -> n.startsWith("config_") && new File(sys, n + "/app.cfg").exists()));
        assertTrue(Arrays.stream(names).anyMatch(n -> n.startsWith("db_") && new File(sys, n + "/app.db").exists()));
        assertFalse(new File(sys, "lib/old.jar").exists());
        assertTrue(new File(sys, "lib/new.jar").exists());
        assertTrue(new File(sys, "watchdog.jar").exists());
        assertFalse(new File(sys, "zzjobone64.exe").exists());
        assertFalse(new File(sys, "log/mail.log").exists());
        assertTrue(new File(sys, "log/sequisoft.updater").exists());
        assertFalse(upd.exists());
        // The watchdog is expected to start twice, between the two stops and the service start.
        assertArrayEquals(new String[] { "zzjobone stop", "zzjobonewd stop", "zzjobonewd start", "zzjobonewd start", "zzjobone start" },
                recorded(record));
    }

    @Test
    public void updatesUnderUsrLocalWithTwoArguments() throws Exception
    {
        // With two arguments, Main uses /usr/local/ plus the service name as the system folder, so
        // this case needs write access there.
        File sys = new File("/usr/local/zzjobtwo"), upd = tmp.newFolder("upd"), record = new File(tmp.getRoot(), "record");
        // Build 1216 sets no flag: no backup and no watchdog work, just a stop and a start.
        write(new File(sys, "lib/version.nfo"), "version.agent=1.0\nversion.agentbuildno=1216\n");
        write(new File(sys, "lib/brand.nfo"), "agent.watchdogname=zzjobtwowd\n");
        write(new File(sys, "watchdog.jar"), "wd");
        write(new File(upd, "lib/new.jar"), "new");
        recordingScript(new File("/etc/init.d/zzjobtwo"), record);
        try
        {
            java(null, "Main", upd.getPath(), "zzjobtwo");
            // Checked before finally removes the folder.
            assertTrue(new File(sys, "lib/new.jar").exists());
        }
        finally
        {
            PathUtils.delete(sys.getPath(), true);
            new File("/etc/init.d/zzjobtwo").delete();
        }
        assertFalse(upd.exists());
        assertArrayEquals(new String[] { "zzjobtwo stop", "zzjobtwo start" }, recorded(record));
    }

    @Test
    public void restartsAService() throws Exception
    {
        File record = new File(tmp.getRoot(), "record");
        recordingScript(new File("/etc/init.d/zzjobthree"), record);
        try
        {
            // restartservice only stops and starts the named service.
            java(null, "Main", "restartservice", "zzjobthree", tmp.getRoot().getPath(), "zzjobthree");
        }
        finally
        {
            new File("/etc/init.d/zzjobthree").delete();
        }
        assertArrayEquals(new String[] { "zzjobthree stop", "zzjobthree start" }, recorded(record));
    }

    @Test
    public void setsTheMachineDateThroughDate() throws Exception
    {
        File bin = tmp.newFolder("bin"), record = new File(tmp.getRoot(), "record");
        // This date, first on PATH, stores its second argument instead of setting the clock.
        write(new File(bin, "date"), "#!/bin/sh\nprintf '%s\\n' \"$2\" > " + record + "\n");
        new File(bin, "date").setExecutable(true);
        long seconds = 1893456789L;

        // Passes 1893456789250 ms, which is 250 ms past a whole second.
        java(bin + File.pathSeparator + System.getenv("PATH"), "UpdaterJobsTest", Long.toString(seconds * 1000 + 250));

        // GNU date parses the recorded text back; it must give the whole second, so the text names
        // that instant and drops the 250 ms.
        Process date = new ProcessBuilder("date", "-d", recorded(record)[0], "+%s").start();
        assertEquals(Long.toString(seconds), FileUtils.toString(date.getInputStream()).trim());
    }

    @Test
    public void writesTheHeapSizeOnUnix() throws Exception
    {
        // The config folder is made first; setHeapSize then writes just the size to
        // config/heapsize inside it.
        tmp.newFolder("config");
        PlatformUtils.setHeapSize(tmp.getRoot().getPath(), "zzapp", "1.0", "root", "zzapp", "", 2048);
        assertEquals("2048", new String(Files.readAllBytes(new File(tmp.getRoot(), "config/heapsize").toPath())).trim());
    }
}

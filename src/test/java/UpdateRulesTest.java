/*
 * Checks Main's update rules and the file, string and platform helpers they use, calling them in
 * the test JVM. Each case resets the static fields of Main that the rule reads, runs the rule,
 * then asserts on those fields, on files in a class-wide temporary folder, or on lines from a
 * recording init script.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that an update rests on, run in this JVM: each case sets the static fields of Main
 * that the rule reads.
 */
public class UpdateRulesTest
{
    /**
     * Shared by all cases, so openLog's folder lasts the whole run; newFolder fails on a name that
     * already exists, so each fixed name is used only once.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void openLog() throws Exception
    {
        // Gives Main a log directory once, before any case calls into it.
        Main.initLog(tmp.newFolder("logs").getPath());
    }

    /** Runs setUpdateFlags from all flags false and returns them in a fixed order. */
    static boolean[] flags(String build, boolean agent, String systemPath)
    {
        Main.build = build;
        Main.isAgent = agent;
        Main.installWatchdog = Main.updateWatchdog = Main.createBackup = Main.updateServiceScripts = false;
        Main.updateAgentMemSize = Main.installlibnsswinbind = Main.deleteMailLogs = Main.deleteInterfaceLogs = false;
        Main.setUpdateFlags(systemPath);
        return new boolean[] { Main.installWatchdog, Main.updateWatchdog, Main.createBackup, Main.updateServiceScripts,
                Main.updateAgentMemSize, Main.installlibnsswinbind, Main.deleteMailLogs, Main.deleteInterfaceLogs };
    }

    @Test
    public void setUpdateFlagsTakesTheFirstBranchNotBelowTheBuild() throws Exception
    {
        // Only withJar holds watchdog.jar; at 1071 the jar switches installWatchdog to
        // updateWatchdog, as the 1071 cases with and without it show.
        String withJar = tmp.newFolder("withjar").getPath(), withoutJar = tmp.newFolder("withoutjar").getPath();
        UpdaterJobsTest.write(new File(withJar, "watchdog.jar"), "wd");
        // Expected at build 1070, for an empty build, and at 1071 when the jar is absent.
        boolean[] every = { true, false, true, true, true, true, true, true };

        assertArrayEquals(every, flags("1070", true, withJar));
        assertArrayEquals(new boolean[] { false, true, true, true, true, true, true, true }, flags("1071", true, withJar));
        // At 1073 an agent gets only the backup and both log deletions; a non-agent also gets
        // updateServiceScripts.
        assertArrayEquals(new boolean[] { false, false, true, false, false, false, true, true }, flags("1073", true, withJar));
        assertArrayEquals(new boolean[] { false, false, true, true, false, false, true, true }, flags("1073", false, withJar));
        assertArrayEquals(new boolean[8], flags("1216", true, withJar));
        // An empty build yields the 1070 flags, but the non-numeric 12a below yields none.
        assertArrayEquals(every, flags("", true, withJar));
        assertArrayEquals(new boolean[8], flags("12a", true, withoutJar));
        assertArrayEquals(every, flags("1071", true, withoutJar));
    }

    /**
     * Resets version, build and producttype to empty and the role to plain agent, then reads a
     * fresh folder that holds lib/version.nfo only for non-null text, so each call shows what that
     * file alone changes.
     */
    static void readVersion(String versionNfo) throws Exception
    {
        File system = tmp.newFolder();
        if (versionNfo != null)
            UpdaterJobsTest.write(new File(system, "lib/version.nfo"), versionNfo);
        Main.version = Main.build = Main.producttype = "";
        Main.isAgent = true;
        Main.isThinAgent = Main.isServer = false;
        Main.getVersion(system.getPath());
    }

    @Test
    public void getVersionReadsTheAgentOrServerKeys() throws Exception
    {
        // With both key sets and no product key, the agent values win and the role stays agent.
        readVersion("version.agent=2.1\nversion.agentbuildno=1070\nversion.server=9\nversion.serverbuildno=9\n");
        assertEquals("2.1/1070", Main.version + "/" + Main.build);
        assertTrue(Main.isAgent);

        readVersion("version.server=3.0\nversion.serverbuildno=1100\n");
        assertEquals("3.0/1100", Main.version + "/" + Main.build);
        assertFalse(Main.isAgent);
        assertTrue(Main.isServer);

        // version.product=server makes it a server despite the agent keys.
        readVersion("version.agent=2.1\nversion.agentbuildno=1070\nversion.product=server\n");
        assertFalse(Main.isAgent);
        assertTrue(Main.isServer);

        readVersion(null);
        assertEquals("", Main.build);
        assertTrue(Main.isAgent);
    }

    @Test
    public void getWatchdogNameReadsBrandNfo() throws Exception
    {
        File system = tmp.newFolder();
        // Without lib/brand.nfo the name is empty, not null.
        assertEquals("", Main.getWatchdogName(system.getPath()));
        UpdaterJobsTest.write(new File(system, "lib/brand.nfo"), "agent.watchdogname=zzRulesWatchdog\n");
        assertEquals("zzRulesWatchdog", Main.getWatchdogName(system.getPath()));
    }

    @Test
    public void aFailedBackupSkipsTheUpdateButStartsTheService() throws Exception
    {
        File system = tmp.newFolder(), update = tmp.newFolder(), record = new File(tmp.getRoot(), "record");
        // Build 1070 turns createBackup on, per the flags test; this system folder has no config
        // or db folder, and the asserts expect new.jar to stay uncopied while the service is still
        // stopped and started.
        UpdaterJobsTest.write(new File(system, "lib/version.nfo"), "version.agent=1.0\nversion.agentbuildno=1070\n");
        UpdaterJobsTest.write(new File(update, "lib/new.jar"), "new");
        // Writes under /etc/init.d, so the case needs write access there; finally removes the
        // script even if doUpdate throws.
        UpdaterJobsTest.recordingScript(new File("/etc/init.d/zzrulesfail"), record);
        try
        {
            Main.doUpdate(system.getPath(), update.getPath(), "zzrulesfail", "zzrulesfail");
        }
        finally
        {
            new File("/etc/init.d/zzrulesfail").delete();
        }
        assertTrue(new File(update, "lib/new.jar").exists());
        assertFalse(new File(system, "lib/new.jar").exists());
        assertArrayEquals(new String[] { "zzrulesfail stop", "zzrulesfail start" }, UpdaterJobsTest.recorded(record));
    }

    @Test
    public void fileRules() throws Exception
    {
        File from = tmp.newFolder(), to = new File(tmp.getRoot(), "copy");
        UpdaterJobsTest.write(new File(from, "same.txt"), "s");
        UpdaterJobsTest.write(new File(from, "newer.txt"), "n");
        long date = 1700000000000L;
        new File(from, "same.txt").setLastModified(date);
        new File(from, "newer.txt").setLastModified(date + 1000);
        // Only files modified after the date are copied: same.txt, stamped exactly at it, stays
        // behind, and the absent target folder is created.
        FileUtils.copyNew(from.getPath(), to.getPath(), new Date(date), true);
        assertArrayEquals(new String[] { "newer.txt" }, to.list());

        UpdaterJobsTest.write(new File(from, "a.jar"), "j");
        UpdaterJobsTest.write(new File(from, "a.jar.bak"), "b");
        // The pattern must match the whole name, so a.jar.bak survives.
        FileUtils.deletWildcard(from.getPath() + "/", ".*\\.jar");
        assertFalse(new File(from, "a.jar").exists());
        assertTrue(new File(from, "a.jar.bak").exists());

        // A missing folder raises no error.
        FileUtils.deletWildcard(from.getPath() + "/missing/", ".*\\.jar");

        File kept = tmp.newFolder(), link = new File(from, "link");
        UpdaterJobsTest.write(new File(kept, "kept.txt"), "k");
        // The delete below must remove this link without emptying the folder it points to.
        Files.createSymbolicLink(link.toPath(), kept.toPath());
        UpdaterJobsTest.write(new File(from, "sub/deep.txt"), "d");
        assertTrue(PathUtils.delete(from.getPath(), true));
        assertFalse(from.exists());
        assertTrue(new File(kept, "kept.txt").exists());
        assertTrue(PathUtils.delete(from.getPath(), true));

        assertEquals("README", FileUtils.getFileNameWithoutExtension("doc/README"));
        // 262,144 chars ending in 'ä', which takes two bytes in UTF-8, so 262,145 bytes; rewrite
        // must decode them as UTF-8 and keep every char, the last one included.
        char[] text = new char[256 * 1024];
        Arrays.fill(text, 'a');
        text[text.length - 1] = '\u00e4';
        StringWriter writer = new StringWriter();
        FileUtils.rewrite(new ByteArrayInputStream(new String(text).getBytes("UTF-8")), writer);
        assertEquals(new String(text), writer.toString());
    }

    @Test
    public void stringRules()
    {
        assertEquals("ab c**", StringUtils.padRight("ab c", 6, "*"));
        // padLeft takes the fill string before the width, the reverse of padRight.
        assertEquals("001.5", StringUtils.padLeft("1.5", "0", 5));
        assertEquals("  ab  ", StringUtils.padCenter("ab", 6));
        assertEquals("zz text", StringUtils.decryptBlow(StringUtils.encryptBlow("zz text", "zzkey"), "zzkey"));
        // Missing trailing parts count as zero; otherwise the first differing part decides, so 1.3
        // beats 1.2.9 despite having fewer parts.
        assertEquals(0, StringUtils.compareVersionStrings("1.2", "1.2.0"));
        assertEquals(1, StringUtils.compareVersionStrings("1.3", "1.2.9"));
    }

    @Test
    public void aixCountsAsUnix()
    {
        // isUnix follows this static field; finally restores it so later cases see the real
        // system.
        String osName = PlatformUtils.osName;
        try
        {
            PlatformUtils.osName = "AIX";
            assertTrue(PlatformUtils.isUnix());
        }
        finally
        {
            PlatformUtils.osName = osName;
        }
    }
}

/*
 * Applies an unpacked update directory to an installed product and restarts its services, or, in a
 * second mode, only restarts one service. All state lives in static fields that the methods share.
 * getVersion fills the version and product-type fields, setUpdateFlags turns the build number into
 * boolean flags, and doUpdate reads those flags to choose its backup, script, watchdog, library,
 * copy, heap and log steps. This makes the order of calls matter: initLog first, then getVersion,
 * the watchdog names and setUpdateFlags before any file is touched. The finally block of doUpdate
 * restarts the watchdog, if it was stopped, and then the main service, even after a failed step.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Main
{
    /**
     * Created by initLog; every method that logs uses it without a null check, so initLog has to
     * run before them.
     */
    static Logger log;
    /**
     * Stays null when the log file could not be opened; log then writes only through the logger
     * hierarchy's default handlers.
     */
    static Handler logHandler;

    /**
     * Filled from version.nfo by getVersion; all three stay empty when that file can't be read,
     * and setUpdateFlags treats an empty build like the oldest builds.
     */
    static String version = "";
    static String build = "";
    static String producttype = "";
    /**
     * Product-type flags, defaulting to a full agent; getVersion may switch them, and at most one
     * of isAgent and isThinAgent ends up true.
     */
    static boolean isAgent = true;
    static boolean isThinAgent = false;
    static boolean isServer = false;

    /**
     * Defaults that getWatchdogService and brand.nfo overwrite before they are used.
     */
    static String wServiceName = "scWatchdog";
    static String brand = "SimpleClicks";

    static boolean updateServiceScripts = false; // GLOBAL UPDATE FLAG: true || false
    static boolean updateWatchdog = false;       // GLOBAL UPDATE FLAG: true || false
    /**
     * setUpdateFlags never changes this flag, so its initial value alone decides whether .exe
     * files in the update are kept on Windows.
     */
    static boolean updateProcrun = true;       // GLOBAL UPDATE FLAG: true || false

    /**
     * These eight flags are overwritten by setUpdateFlags for builds up to 1215; above that they
     * keep these initial values.
     */
    static boolean createBackup = false;
    static boolean installWatchdog = false;
    static boolean updateAgentMemSize = false;
    static boolean installlibnsswinbind = false;
    static boolean deleteMailLogs = false;
    static boolean deleteInterfaceLogs = false;
    /**
     * The library deletion flags and cleanLibsDir are never reassigned, so only these initial
     * values take effect.
     */
    static boolean deleteJettyLibs = false;
    static boolean deleteJavaxLibs = false;
    static boolean deleteHSQLLibs = false;
    static boolean deleteJacksonLibs = false;
    static boolean deleteAMQPLibs = false;
    static boolean cleanLibsDir = true;


    /**
     * Two calling forms. With four or more arguments they are updatePath, name, systemPath and
     * serviceName, and an updatePath of "restartservice" in any case only restarts. With two or
     * three, e.g. "/tmp/upd" and "fleetdrive", systemPath becomes /usr/local/fleetdrive and
     * serviceName becomes fleetdrive. With fewer than two, nothing runs and nothing is logged.
     */
    public static void main(String[] args)
    {
        if (args.length >= 4)
        {
            String updatePath = args[0];
            String name = args[1];
            String systemPath = args[2];
            String serviceName = args[3];

            // Must come before doRestart or doUpdate, because both log through the static logger.
            initLog(systemPath);

            if (updatePath.equalsIgnoreCase("restartservice"))
            {
                doRestart(systemPath, name, serviceName);
            }
            else
            {
                log.info("Starting SequiSoft Updater");

                doUpdate(systemPath, updatePath, name, serviceName);
            }
        }
        else if (args.length >= 2)
        {
            String updatePath = args[0];
            String name = args[1];
            String systemPath = "/usr/local/" + name;
            String serviceName = name;

            initLog(systemPath);

            log.info("Starting SequiSoft Updater");

            doUpdate(systemPath, updatePath, name, serviceName);
        }
    }

    /**
     * Stop and start sit in separate try blocks, so a failed stop is logged and the start is still
     * attempted.
     */
    public static void doRestart(String path, String name, String serviceName)
    {
        try
        {
            log.info("Restarting " + name + " Service.");
            PlatformUtils.stopService(path, serviceName);
            log.info(name + " Service stopped");
        }
        catch (Exception e)
        {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doRestart", e.getMessage(), e);
        }

        try
        {
            // Waits five seconds between stop and start; an interrupt during the sleep skips the
            // start, since both share one try block.
            Thread.sleep(5000);
            PlatformUtils.startService(path, serviceName);
            log.info(name + " Service restarted");
        }
        catch (Exception e)
        {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doRestart", e.getMessage(), e);
        }
    }

    /**
     * Walks ascending build ceilings, and the first ceiling at or above the build wins. For build
     * "1073", the tests for 1070, 1071 and 1072 fail and 1073 matches: scripts are updated only
     * when the install is not an agent, and the watchdog is neither installed nor updated. A build
     * above 1215 matches no branch and leaves the flags as they were. A non-numeric build throws
     * NumberFormatException, which is logged; the flags keep their values and the watchdog.jar
     * check below is skipped.
     */
    public static void setUpdateFlags(String systemPath)
    {
        try
        {
            // No readable build number is handled exactly like builds up to 1070.
            if (StringUtils.isNullOrEmpty(build))
            {
                installWatchdog = true;
                updateWatchdog = false;

                createBackup = true;
                updateServiceScripts = true;

                updateAgentMemSize = true;

                installlibnsswinbind = true;

                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            }
            else if (Integer.parseInt(build) <= 1070) // Build 1070
            {
                installWatchdog = true;
                updateWatchdog = false;

                createBackup = true;
                updateServiceScripts = true;

                updateAgentMemSize = true;

                installlibnsswinbind = true;

                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            }
            else if (Integer.parseInt(build) <= 1071) // Build 1071
            {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = true;
                updateWatchdog = true;
                installlibnsswinbind = true;
                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            }
            else if (Integer.parseInt(build) <= 1072) // Build 1072
            {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = false;
                updateWatchdog = true;
                installlibnsswinbind = true;
                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            }
            else if (Integer.parseInt(build) <= 1073) // Build 1073
            {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = !isAgent;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            }
            else if (Integer.parseInt(build) <= 1074) // Build 1074
            {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = !isAgent;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            }
            else if (Integer.parseInt(build) <= 1075) // Build 1075
            {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            }
            else if (Integer.parseInt(build) <= 1076) // Build 1076
            {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            }
            else if (Integer.parseInt(build) <= 1077) // Build 1077
            {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = false;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            }
            else if (Integer.parseInt(build) <= 1078) // Build 1078
            {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            }
            else if (Integer.parseInt(build) <= 1090) // Build 1090
            {
                installWatchdog = false;
                createBackup = false;
                updateServiceScripts = false;
                updateAgentMemSize = false;
                updateWatchdog = true;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            }
            else if (Integer.parseInt(build) <= 1215) // Build 1215
            {
                installWatchdog = false;
                createBackup = false;
                updateServiceScripts = false;
                updateAgentMemSize = false;
                updateWatchdog = true;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            }

            // Overrides every branch above: with no installed watchdog.jar the watchdog is
            // installed rather than updated.
            if (!FileUtils.exists(systemPath + "/watchdog.jar"))
            {
                installWatchdog = true;
                updateWatchdog = false;
            }
        }
        catch (Exception e)
        {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "setUpdateFlags", e.getMessage(), e);
        }

    }

    public static void doUpdate(String systemPath, String updatePath, String name, String serviceName)
    {
        // Tells the finally block whether this run stopped the watchdog and must start it again.
        boolean watchdogStopped = false;

        try
        {
            log.info("Running SequiSoft Update: " + name + " Systempath: " + systemPath + " Updatepath: " + updatePath + " Servicename: " + serviceName);

            // An interrupt during the wait also skips getVersion, leaving the default agent flags
            // and an empty build for setUpdateFlags.
            try {Thread.sleep(5000); getVersion(systemPath);} catch (InterruptedException e) {}

            // The main service is stopped before any file is touched; if this throws, the whole
            // update is skipped and the finally block starts the service again.
            PlatformUtils.stopService(systemPath, serviceName);

            // delete default alert set
            if (FileUtils.exists(systemPath + "/alertsets/000_" + name + "_default.xml"))
                FileUtils.delete(systemPath + "/alertsets/000_" + name + "_default.xml");

            // Default watchdog service name and brand come from the product name; a non-empty
            // agent.watchdogname in brand.nfo then replaces the service name.
            getWatchdogService(name);

            String watchdogName = getWatchdogName(systemPath);

            if (!StringUtils.isNullOrEmpty(watchdogName))
            {
                wServiceName = watchdogName;
            }

            // Runs only after getVersion and the name lookup, because build and isAgent decide the
            // flags.
            setUpdateFlags(systemPath);

            // An update without watchdog.jar can neither install nor update the watchdog; this
            // overrides even the forced install from setUpdateFlags.
            if (!FileUtils.exists(updatePath + "/watchdog.jar"))
            {
                installWatchdog = false;
                updateWatchdog = false;
            }

            // runBackup is not in its own try, so a failed backup aborts the rest of the update.
            if (createBackup)
                runBackup(systemPath);


            try
            {
                if (FileUtils.exists(updatePath + "/initd"))
                {
                    if (updateServiceScripts)
                    {
                        PlatformUtils.updateScripts(updatePath + "/initd/" + name, serviceName);
                    }

                    if (updateServiceScripts || installWatchdog)
                    {
                        PlatformUtils.updateScripts(updatePath + "/initd/" + name, wServiceName);
                    }


                    // now delete initd from the update directory
                    PathUtils.delete(updatePath + "/initd", true);
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "updateScripts", e.getMessage(), e);
            }

            try
            {
                // When the installed watchdog is kept, its jar is removed from the update so the
                // copy can't overwrite the installed one.
                if (!updateWatchdog && FileUtils.exists(systemPath + "/watchdog.jar"))
                {
                    if (FileUtils.exists(updatePath + "/watchdog.jar"))
                        FileUtils.delete(updatePath + "/watchdog.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "updateWatchdogService", e.getMessage(), e);
            }

            try
            {
                // Only full agents stop the watchdog, and watchdogStopped is set only when
                // stopService returns without throwing.
                if (isAgent)
                {
                    if (updateWatchdog)
                    {
                        log.info("Stopping Watchdog Service for Update");
                    }
                    else
                    {
                        log.info("Stopping Watchdog Service");
                    }

                    PlatformUtils.stopService(systemPath, wServiceName);

                    watchdogStopped = true;
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "stopWatchdogService", e.getMessage(), e);
            }

            try
            {
                // Only on a Raspberry install that asks for it: nsswitch.conf is updated from the
                // update's etc directory and the apt package is installed. etc is then removed so
                // it isn't copied into the install.
                if (PlatformUtils.isRaspberry() && installlibnsswinbind)
                {
                    log.info("Installing/Updating apt package: libnss-winbind");
                    PlatformUtils.updateEtcFile(updatePath + "/etc", "nsswitch.conf");
                    PlatformUtils.installAptPackage("libnss-winbind");
                    PathUtils.delete(updatePath + "/etc", true);
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "installlibnsswinbind", e.getMessage(), e);
            }

            try
            {
                // Top-level .exe files are removed from the update unless this is Windows with
                // updateProcrun set, so non-Windows installs never receive them.
                if (!PlatformUtils.isWindows() || !updateProcrun)
                {
                    log.info("Cleaning ProcRun Files");
                    FileUtils.deletWildcard(updatePath + "/", ".*\\.exe");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "cleanProcrunFiles", e.getMessage(), e);
            }

            try
            {
                // The narrower jar deletions below clear selected libraries from the installed lib
                // directory before the new ones are copied in.
                if (deleteHSQLLibs)
                {
                    FileUtils.deletWildcard(systemPath + "/lib/", "hsqldb.*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteHSQLLibs", e.getMessage(), e);
            }

            try
            {
                if (deleteJettyLibs)
                {
                    FileUtils.deletWildcard(systemPath + "/lib/", "jetty-.*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJettyLibs", e.getMessage(), e);
            }

            try
            {
                if (deleteJavaxLibs)
                {
                    FileUtils.deletWildcard(systemPath + "/lib/", "javax.mail.*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJavaxLibs", e.getMessage(), e);
            }

            try
            {
                if (deleteJacksonLibs)
                {
                    FileUtils.deletWildcard(systemPath + "/lib/", "jackson-.*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJacksonLibs", e.getMessage(), e);
            }

            try
            {
                if (deleteAMQPLibs)
                {
                    FileUtils.deletWildcard(systemPath + "/lib/", "amqp-client-.*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteAmqLibs", e.getMessage(), e);
            }

            try
            {
                // With this flag set, every jar matching the pattern in the installed lib
                // directory is removed, so the jars there afterwards are the ones from the update.
                if (cleanLibsDir)
                {
                    FileUtils.deletWildcard(systemPath + "/lib/", ".*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "cleanLibsDir", e.getMessage(), e);
            }

            // Copies the pruned update tree over the install; it has no own try, so a failure here
            // skips all later steps.
            FileUtils.copy(updatePath, systemPath, true);

            try
            {
                // Runs after the copy because installing needs watchdog.jar and, on Windows, the
                // launcher executables already in systemPath.
                if (installWatchdog)
                {
                    installWatchdogService(systemPath, name, serviceName);
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "installWatchdogService", e.getMessage(), e);
            }

            try
            {
                // Full agents get "1024" and thin agents "512" as minimum heap; since the two type
                // flags are never both true, at most one of these calls runs.
                if (updateAgentMemSize && isAgent)
                {
                    PlatformUtils.updateMinServiceHeap(systemPath, serviceName, "1024");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "updateMinServiceHeap", e.getMessage(), e);
            }

            try
            {
                if (updateAgentMemSize && isThinAgent)
                {
                    PlatformUtils.updateMinServiceHeap(systemPath, serviceName, "512");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "updateMinServiceHeap", e.getMessage(), e);
            }

            try
            {
                if (deleteMailLogs)
                {
                    FileUtils.deletWildcard(systemPath + "/log/", "mail*.*");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteMailLogs", e.getMessage(), e);
            }

            try
            {
                // Interface logs are removed only on server installs.
                if (deleteInterfaceLogs && isServer)
                {
                    FileUtils.deletWildcard(systemPath + "/log/", "interface*.*");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteInterfaceLogs", e.getMessage(), e);
            }

            // Reached only when every unguarded step succeeded, so a failed update leaves its
            // directory in place.
            PathUtils.delete(updatePath, true);

            log.info(name + " Update integrated");

            // Flushes the disk before the finally block restarts the services.
            PlatformUtils.flushDisk();
        }
        catch (Exception e)
        {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doUpdate", e.getMessage(), e);
        }
        finally
        {
            try
            {
                // The watchdog is started before the main service, and only when this run stopped
                // it.
                if (watchdogStopped)
                {
                    PlatformUtils.startService(systemPath, wServiceName);
                    log.info(name + " Watchdog restarted");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "Watchdog Start", e.getMessage(), e);
            }

            try
            {

                // Always attempted, even after a failure, so the product isn't left stopped.
                PlatformUtils.startService(systemPath, serviceName);
                log.info(name + " Service restarted");
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "Service Start", e.getMessage(), e);
            }

        }
    }

    /**
     * The switch on the name is case-sensitive, and unknown names get the SimpleClicks defaults;
     * simpleclicks and sequicount share the same watchdog service name.
     */
    private static void getWatchdogService(String name)
    {
        switch (name)
        {
            case "simpleclicks":
                wServiceName = "scWatchdog";
                brand = "SimpleClicks";
                break;
            case "fleetdrive":
                wServiceName = "fdWatchdog";
                brand = "FleetDrive";
                break;
            case "sequicount":
                wServiceName = "scWatchdog";
                brand = "SequiCount";
                break;
            case "iq4docsfleet":
                wServiceName = "iq4dWatchdog";
                brand = "IQ4docsFleet";
                break;
            default:
                wServiceName = "scWatchdog";
                brand = "SimpleClicks";
                break;
        }
    }

    /**
     * Returns the agent.watchdogname value, which is null when brand.nfo lacks that key and ""
     * when the file can't be opened or read; callers treat both as no override.
     */
    public static String getWatchdogName(String systemPath)
    {
        Properties properties = new Properties();

        try
        {
            FileInputStream stream = new FileInputStream(systemPath + "/lib/brand.nfo");

            properties.load(stream);

            String property = properties.getProperty("agent.watchdogname");

            stream.close();

            return property;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Derives the watchdog names again in the same way as doUpdate. On Windows, any missing plain,
     * 32 and 64 launcher .exe under the watchdog name is copied from the main service's launcher
     * of the same variant. The watchdog is then registered to run agent.watchdog.Main from
     * watchdog.jar and started straight away.
     */
    private static void installWatchdogService(String systemPath, String name, String serviceName) throws Exception
    {
        log.info("Installing Watchdog Service");

        getWatchdogService(name);

        String watchdogName = getWatchdogName(systemPath);

        if (!StringUtils.isNullOrEmpty(watchdogName))
        {
            wServiceName = watchdogName;
        }

        if (PlatformUtils.isWindows())
        {
            if (!FileUtils.exists(systemPath + "/" + wServiceName + ".exe"))
            {
                FileUtils.copy(systemPath + "/" + serviceName + ".exe", systemPath + "/" + wServiceName + ".exe", true);
            }
            if (!FileUtils.exists(systemPath + "/" + wServiceName + "32.exe"))
            {
                FileUtils.copy(systemPath + "/" + serviceName + "32.exe", systemPath + "/" + wServiceName + "32.exe", true);
            }
            if (!FileUtils.exists(systemPath + "/" + wServiceName + "64.exe"))
            {
                FileUtils.copy(systemPath + "/" + serviceName + "64.exe", systemPath + "/" + wServiceName + "64.exe", true);
            }
        }

        PlatformUtils.installService(systemPath, brand + " Watchdog", brand + " Watchdog Service", "agent.watchdog.Main", wServiceName, "watchdog.jar", "50");

        PlatformUtils.startService(systemPath, wServiceName);
    }

    /**
     * Copies config, db and, if present, agents into sibling folders named with a yyyyMMdd_HHmmss
     * suffix. Each folder formats the time separately, so the suffixes can differ when a second
     * passes between copies. Failures propagate to the caller.
     */
    public static void runBackup(String systemPath) throws Exception
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        // create config backup
        log.info("Creating config backup");

        String configBackup = systemPath + "/config_" + dateFormat.format(new Date());

        PathUtils.createDirectory(configBackup);
        FileUtils.copy(systemPath + "/config", configBackup, true);

        // create db backup
        log.info("Creating db backup");

        String dbBackup = systemPath + "/db_" + dateFormat.format(new Date());

        PathUtils.createDirectory(dbBackup);
        FileUtils.copy(systemPath + "/db", dbBackup, true);

        // create agents backup
        File agentdir = new File(systemPath + "/agents");

        if (agentdir.exists())
        {
            log.info("Creating agents backup");

            String agentsBackup = systemPath + "/agents_" + dateFormat.format(new Date());

            PathUtils.createDirectory(agentsBackup);

            FileUtils.copy(systemPath + "/agents", agentsBackup, true);
        }
    }

    public static void initLog(String systemPath)
    {
        // Must be set before the SimpleFormatter below is built. Argument 1 is the record time, 3
        // the logger name, 4 the level, 5 the message and 6 the throwable.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL [%4$s][%3$s] - %5$s %6$s%n");

        log = Logger.getLogger("updater");

        try
        {
            // One log file capped at 2097152 bytes (2 MiB), appended to across runs; failures such
            // as a missing log directory are ignored and leave logHandler null.
            logHandler = new FileHandler(systemPath + "/log/sequisoft.updater", 2097152, 1, true);
            logHandler.setFormatter(new SimpleFormatter());
            log.addHandler(logHandler);
        }
        catch (IOException | SecurityException ignored)
        {

        }
    }

    /**
     * A missing or unreadable version.nfo is ignored and leaves all defaults: agent flags and an
     * empty build. A version.product of agent, thinagent or server decides the type flags last;
     * any other value keeps what the agent/server keys set. For example, thinagent clears isAgent,
     * so the watchdog isn't stopped and the heap is set to 512.
     */
    public static void getVersion(String systemPath)
    {
        Properties properties = new Properties();

        try
        {
            FileInputStream stream = new FileInputStream(systemPath + "/lib/version.nfo");

            properties.load(stream);

            version = properties.getProperty("version.agent");
            build = properties.getProperty("version.agentbuildno");
            producttype = properties.getProperty("version.product");

            // No agent version means a server install: server keys are read, isAgent is cleared
            // and isServer is set.
            if (StringUtils.isNullOrEmpty(version))
            {
                version = properties.getProperty("version.server");
                build = properties.getProperty("version.serverbuildno");
                isAgent = false;
                isServer = true;
            }

            if (!StringUtils.isNullOrEmpty(producttype))
            {
                switch (producttype)
                {
                    case "agent":
                        isAgent = true;
                        isThinAgent = false;
                        isServer = false;
                        break;
                    case "thinagent":
                        isAgent = false;
                        isThinAgent = true;
                        isServer = false;
                        break;
                    case "server":
                        isAgent = false;
                        isThinAgent = false;
                        isServer = true;
                        break;
                }
            }

            stream.close();
        }
        catch (Exception ignored)
        {

        }
    }
}

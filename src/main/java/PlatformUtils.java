/*
 * Detects the host operating system and architecture from JVM system properties and runs external
 * commands through ProcessBuilder or Runtime.exec. These commands install, start, stop and
 * reconfigure a service, copy init scripts and /etc files, set the clock, flush disks and install
 * packages. Each operation branches on the OS checks first. Raspberry is tested before generic
 * Unix because every Raspberry match is also a Unix match. The launched commands are waited on
 * before returning. On Windows, service commands run an executable in installDir named after the
 * app, with a 64 or 32 suffix chosen by is64Bit.
 */
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlatformUtils {

	/**
	 * These are read once at class load, so every check sees the same values for the life of the
	 * JVM; each check lowercases them before a substring test.
	 */
	static String osName = System.getProperty("os.name");
	static String osArch = System.getProperty("os.arch");
	static String osVersion = System.getProperty("os.version");

	public static boolean isWindows() {
		return (osName.toLowerCase().indexOf("win") >= 0);
	}

	public static boolean isRaspberry() {
		// Both conditions must hold: a Unix name and an architecture containing "arm".
		return (isUnix() && (osArch.toLowerCase().indexOf("arm") >= 0));
	}

	public static boolean is64Bit() {
		// This is a plain substring test: "amd64" and "aarch64" pass, while "x86" fails.
		return (osArch.toLowerCase().indexOf("64") >= 0);
	}

	public static boolean isMac() {
		return (osName.toLowerCase().indexOf("mac") >= 0);
	}

	public static boolean isUnix() {
		// "Linux" matches through "nux", but "Mac OS X" matches none of the three, so macOS falls
		// past the Unix branches in this class.
		return (osName.toLowerCase().indexOf("nix") >= 0 || osName.toLowerCase().indexOf("nux") >= 0 || osName.toLowerCase().indexOf("aix") >= 0);
	}

	public static boolean isSolaris() {
		return (osName.toLowerCase().indexOf("sunos") >= 0);
	}

	public static void flushDisk() throws Exception {
		Process p = null;
		// On every other platform this does nothing; waitFor blocks until sync exits.
		if (PlatformUtils.isRaspberry()) {
			p = new ProcessBuilder("sync").start();
			p.waitFor();
		}
	}

	public static void updateScripts(String installDir, String appName) throws Exception {
		Process p = null;
		// A missing installDir, platform directory or script skips the whole step without error.
		if (FileUtils.exists(installDir)) {
			// This is checked before isUnix because a Raspberry also counts as Unix. In this
			// branch a systemctl failure propagates to the caller, while the Linux branch below
			// catches and drops it.
			if (PlatformUtils.isRaspberry()) {
				if (FileUtils.exists(installDir + "/rpi")) {
					if (FileUtils.exists(installDir + "/rpi/" + appName)) {
						FileUtils.copy(installDir + "/rpi/" + appName, "/etc/init.d/" + appName, true);
						p = new ProcessBuilder("chmod", "+x", "/etc/init.d/" + appName).start();
						p.waitFor();
						p = new ProcessBuilder("systemctl", "daemon-reload").start();
						p.waitFor();
					}
				}
			} else if (PlatformUtils.isUnix()) {
				if (FileUtils.exists(installDir + "/linux")) {
					if (FileUtils.exists(installDir + "/linux/" + appName)) {
						FileUtils.copy(installDir + "/linux/" + appName, "/etc/init.d/" + appName, true);
						p = new ProcessBuilder("chmod", "+x", "/etc/init.d/" + appName).start();
						p.waitFor();
						// Errors from starting systemctl are caught and dropped here, so a host
						// without it still finishes after chmod has run.
						try {
							p = new ProcessBuilder("systemctl", "daemon-reload").start();
							p.waitFor();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	public static void updateEtcFile(String installDir, String etcFile) throws Exception {
		// The source directory is chosen the same way as in updateScripts (rpi before linux), and
		// the file keeps its name under /etc.
		if (FileUtils.exists(installDir)) {
			if (PlatformUtils.isRaspberry()) {
				if (FileUtils.exists(installDir + "/rpi")) {
					if (FileUtils.exists(installDir + "/rpi/" + etcFile)) {
						FileUtils.copy(installDir + "/rpi/" + etcFile, "/etc/" + etcFile, true);
					}
				}
			} else if (PlatformUtils.isUnix()) {
				if (FileUtils.exists(installDir + "/linux")) {
					if (FileUtils.exists(installDir + "/linux/" + etcFile)) {
						FileUtils.copy(installDir + "/linux/" + etcFile, "/etc/" + etcFile, true);
					}
				}
			}
		}
	}

	public static void setMaschineDate(Date newDate) throws Exception {
		// Unix is tested first; on macOS, which matches neither check, the clock is left
		// unchanged.
		if (PlatformUtils.isUnix()) {
			setUnixDate(newDate);
		} else if (PlatformUtils.isWindows()) {
			setWindowsDate(newDate);
		}
	}

	public static void setUnixDate(Date newDate) throws Exception {
		// The text comes from DateTimeAdapter.marshal and is passed to date --set as one argument.
		String date = new DateTimeAdapter().marshal(newDate);
		Runtime.getRuntime().exec(new String[] { "date", "--set", date }).waitFor();
	}

	public static void setWindowsDate(Date newDate) throws Exception {
		// Date and time are set by two separate cmd calls, date first, and each is waited on.
		Runtime.getRuntime().exec(new String[] { "cmd", "/C", "date", new SimpleDateFormat("yyyy-MM-dd").format(newDate) }).waitFor();
		Runtime.getRuntime().exec(new String[] { "cmd", "/C", "time", new SimpleDateFormat("HH:mm:ss").format(newDate) }).waitFor();
	}

	public static void restartService(String installDir, String appName) throws Exception {
		stopService(installDir, appName);
		// The total pause between stop and start is about 11 s, because stopService also sleeps 1
		// s after its command exits.
		Thread.sleep(10000);
		startService(installDir, appName);
	}

	public static void stopService(String installDir, String appName) throws Exception {
		Process p = null;
		ProcessBuilder pb = null;
		// Unix uses the service command; Windows runs the app executable with //SS/ and the
		// service name.
		if (PlatformUtils.isUnix()) {
			pb = new ProcessBuilder("service", appName, "stop");
		} else if (PlatformUtils.isWindows()) {
			if (PlatformUtils.is64Bit()) {
				pb = new ProcessBuilder(installDir + "/" + appName + "64.exe", "//SS/" + appName);
			} else {
				pb = new ProcessBuilder(installDir + "/" + appName + "32.exe", "//SS/" + appName);
			}
		}
		p = pb.start();
		p.waitFor();
		Thread.sleep(1000);
	}

	public static void startService(String installDir, String appName) throws Exception {
		Process p = null;
		ProcessBuilder pb = null;
		if (PlatformUtils.isUnix()) {
			pb = new ProcessBuilder("service", appName, "start");
		} else if (PlatformUtils.isWindows()) {
			if (PlatformUtils.is64Bit()) {
				pb = new ProcessBuilder(installDir + "/" + appName + "64.exe", "//ES/" + appName);
			} else {
				pb = new ProcessBuilder(installDir + "/" + appName + "32.exe", "//ES/" + appName);
			}
		}
		p = pb.start();
		p.waitFor();
	}

	public static void installService(String installDir, String displayName, String description, String mainClass, String appName, String jarName,
			String maxHeap) throws Exception {
		Process p = null;
		// On Unix this only registers the init script with update-rc.d defaults. Windows first
		// runs //DS/, waits and sleeps 1 s, then runs //IS/ with automatic startup, JVM start and
		// stop through the start and stop methods of mainClass, a log path, the jar as classpath
		// and the maximum heap.
		if (PlatformUtils.isUnix()) {
			p = new ProcessBuilder("update-rc.d", appName, "defaults").start();
			p.waitFor();
		} else if (PlatformUtils.isWindows()) {
			ProcessBuilder pb = null;
			if (PlatformUtils.is64Bit()) {
				pb = new ProcessBuilder(installDir + "/" + appName + "64.exe", "//DS/" + appName);
			} else {
				pb = new ProcessBuilder(installDir + "/" + appName + "32.exe", "//DS/" + appName);
			}
			p = pb.start();
			p.waitFor();
			Thread.sleep(1000);
			if (PlatformUtils.is64Bit()) {
				// The 64-bit call also passes the description and loads jre\bin\server\jvm.dll;
				// the 32-bit call omits the description and uses jre\bin\client\jvm.dll. The added
				// quote characters become part of each argument.
				pb = new ProcessBuilder(installDir + "\\" + appName + "64.exe", "//IS/" + appName, "--Startup", "auto", "--StartMode", "jvm",
						"--DisplayName", "\"" + displayName + "\"", "--Description", "\"" + description + "\"", "--StartClass", mainClass,
						"--StartMethod", "start", "--StopMode", "jvm", "--StopClass", mainClass, "--StopMethod", "stop", "--Jvm",
						"\"" + installDir + "\\jre\\bin\\server\\jvm.dll\"", "--LogPath", "\"" + installDir + "\\log\"", "--LogPrefix", appName,
						"--Classpath", "\"" + installDir + "\\" + jarName + "\"", "--JvmMx", maxHeap);
			} else {
				pb = new ProcessBuilder(installDir + "/" + appName + "32.exe", "//IS/" + appName, "--Startup", "auto", "--StartMode", "jvm", "--DisplayName",
						"\"" + displayName + "\"", "--StartClass", mainClass, "--StartMethod", "start", "--StopMode", "jvm", "--StopClass", mainClass,
						"--StopMethod", "stop", "--Jvm", "\"" + installDir + "\\jre\\bin\\client\\jvm.dll\"", "--LogPath", "\"" + installDir + "\\log\"",
						"--LogPrefix", appName, "--Classpath", "\"" + installDir + "\\" + jarName + "\"", "--JvmMx", maxHeap);
			}
			p = pb.start();
			p.waitFor();
		}
		Thread.sleep(1000);
	}

	public static void updateServiceHeap(String installDir, String appName, long newXmx) throws Exception {
		Process p = null;
		if (PlatformUtils.isUnix()) {
			// The raw number is written to installDir/config/heapsize by redirecting echo's
			// output, which replaces the file's contents.
			String mxHeapString = Long.toString(newXmx);
			ProcessBuilder pb = new ProcessBuilder("echo", mxHeapString);
			pb.redirectOutput(ProcessBuilder.Redirect.to(new File(installDir + "/config/heapsize")));
			p = pb.start();
			p.waitFor();
		} else if (PlatformUtils.isWindows()) {
			// Windows gets 80% of the value, with integer division applied first: 1000 gives 10 *
			// 80 = 800, 150 gives 1 * 80 = 80, and 99 gives 0.
			String mxHeapString = Long.toString((newXmx / 100) * 80);
			ProcessBuilder pb = null;
			if (PlatformUtils.is64Bit()) {
				pb = new ProcessBuilder(installDir + "\\" + appName + "64.exe", "//US/" + appName, "--JvmMx", mxHeapString, "--JvmOptions", "-XX:NewRatio=4");
			} else {
				pb = new ProcessBuilder(installDir + "/" + appName + "32.exe", "//US/" + appName, "--JvmMx", mxHeapString, "--JvmOptions", "-XX:NewRatio=4");
			}
			p = pb.start();
			p.waitFor();
		}
		Thread.sleep(1000);
	}

	public static void setHeapSize(String installDir, String name, String version, String user, String typ, String folder, long newXmx) throws Exception {
		// typ is passed on as the service name.
		updateServiceHeap(installDir, typ, newXmx);
	}

	public static void updateMinServiceHeap(String installDir, String appName, String newXms) throws Exception {
		Process p = null;
		// Only Windows changes anything; other platforms just wait the 1 s.
		if (PlatformUtils.isWindows()) {
			ProcessBuilder pb = null;
			if (PlatformUtils.is64Bit()) {
				pb = new ProcessBuilder(installDir + "\\" + appName + "64.exe", "//US/" + appName, "--JvmMs", newXms);
			} else {
				pb = new ProcessBuilder(installDir + "/" + appName + "32.exe", "//US/" + appName, "--JvmMs", newXms);
			}
			p = pb.start();
			p.waitFor();
		}
		Thread.sleep(1000);
	}

	public static void setMinHeapSize(String installDir, String name, String version, String user, String typ, String folder, String newXms) throws Exception {
		updateMinServiceHeap(installDir, typ, newXms);
	}

	public static void installAptPackage(String packageName) throws Exception {
		Process p = null;
		if (PlatformUtils.isUnix()) {
			// -y answers prompts, so the waitFor below is not left waiting on input; on non-Unix
			// hosts nothing runs.
			p = new ProcessBuilder("apt-get", "-y", "install", packageName).start();
			p.waitFor();
		}
	}
}

package lb;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The base of the web server configurators: the settings taken from the installer's answers and
 * the file, command and host helpers that the install and uninstall steps share. A step that
 * fails without stopping the run logs a message and clears status.
 */
public abstract class Configurator {

    /**
     * The answers that uninstall needs, recorded by updateUninstallFile. No password is among them.
     */
    private static final String[] UNINSTALL_KEYS = {
        "lb.webserver.type", "lb.plugin.installdir", "lb.webserver.installdir",
        "lb.webserver.instancedir", "lb.certificate.file", "lb.certificate.skipimport",
        "ws7.wsadmin.username", "ws7.wsadmin.host", "ws7.wsadmin.port"
    };

    /**
     * Written by every configurator on the marker lines that bracket its blocks.
     */
    private static final String MARKER = "Load-Balancer Plugin Configuration";

    protected String osName = System.getProperty("os.name");
    protected boolean isWindows = osName.startsWith("Windows");
    protected String jdkHome = System.getProperty("java.home");
    protected boolean status = true;
    protected LBLogger lbLogger = new LBLogger();

    protected String lbpluginInstallDir;
    protected String webservinstallDir;
    protected String webservinstanceDir;
    protected String certificateFileLocation;
    protected String certificateFileName;
    protected String certificateFilePassword;
    protected String certificateDBPassword;
    protected boolean skipCertImport;
    protected boolean isUpgrade;
    protected String apacheServerVersion;
    protected String swsVersion;
    protected String localhostName;
    protected String ipAddress;
    protected String adminUserName;
    protected String adminHostName;
    protected String adminPort;
    protected String adminPassword;
    protected WizardState wizardstate;

    public abstract boolean install() throws Exception;

    public abstract boolean uninstall() throws Exception;

    /**
     * Takes the settings from the installer's answers.
     */
    public void setWizardState(WizardState wizardstate) {
        this.wizardstate = wizardstate;
        lbpluginInstallDir = wizardstate.getData("lb.plugin.installdir");
        webservinstallDir = wizardstate.getData("lb.webserver.installdir");
        webservinstanceDir = wizardstate.getData("lb.webserver.instancedir");
        certificateFileLocation = wizardstate.getData("lb.certificate.file");
        if (certificateFileLocation != null) {
            certificateFileName = new File(certificateFileLocation).getName();
        }
        certificateFilePassword = wizardstate.getData("lb.certificate.password");
        certificateDBPassword = wizardstate.getData("lb.certificate.dbpassword");
        skipCertImport = Boolean.parseBoolean(wizardstate.getData("lb.certificate.skipimport"));
        isUpgrade = Boolean.parseBoolean(wizardstate.getData("lb.upgrade"));
    }

    public void copyFile(String from, String to) {
        try {
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Copy-File", new Object[]{from, to}, ex);
            status = false;
        }
    }

    public boolean createDirectory(String path) {
        File dir = new File(path);
        dir.mkdirs();
        return dir.isDirectory();
    }

    public void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Runs cmd as given, waits for it and logs what it printed. A command that cannot be started
     * or ends non-zero is logged and clears status.
     */
    public void executeCmd(String[] cmd) {
        String cmdLine = String.join(" ", cmd);
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            lbLogger.logMessage("Command-Output", new Object[]{cmdLine,
                new String(process.getInputStream().readAllBytes())});
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                lbLogger.logMessage(Level.WARNING, "Command-Exit", new Object[]{cmdLine, exitCode});
                status = false;
            }
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Command-Failed", new Object[]{cmdLine}, ex);
            status = false;
        }
    }

    /**
     * Runs cmd as given, waits for it and returns what it printed.
     */
    public String executeCmdAndReturnOutput(String[] cmd) throws Exception {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    /**
     * Sets localhostName and ipAddress for this machine.
     */
    public void getlocalhostInfo() {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            localhostName = localhost.getHostName();
            ipAddress = localhost.getHostAddress();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Get-Host-Info", ex);
            status = false;
        }
    }

    /**
     * Keeps a copy of file beside it, as file.bak, before it is edited. Returns false when the
     * file is missing or cannot be copied.
     */
    public boolean backupFile(File file) {
        if (!file.isFile()) {
            return false;
        }
        try {
            Files.copy(file.toPath(), new File(file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * True when the file read by ior already holds the plugin's BEGIN marker line.
     */
    public boolean checkForExistingConfigEntry(IORoutines ior) {
        int index = ior.findfirstSubStrcmp(MARKER);
        return index != -1 && ior.getLine(index).startsWith("##BEGIN");
    }

    /**
     * Removes each block from the plugin's BEGIN marker line through its END marker line.
     */
    public void removeLBEntries(File file) {
        try {
            IORoutines ior = new IORoutines(file.getAbsolutePath());
            ior.init();
            int begin = ior.findfirstSubStrcmp(MARKER);
            while (begin != -1) {
                String line = ior.getLine(begin);
                ior.removeLine(begin);
                if (line.startsWith("##END") && line.contains(MARKER)) {
                    begin = ior.findfirstSubStrcmp(MARKER);
                }
            }
            ior.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Revert-ConfigFile", new Object[]{file.getName()}, ex);
            status = false;
        }
    }

    /**
     * Records the answers that uninstall needs in lbpluginInstallDir/uninstall.properties, in the
     * form the start reads.
     */
    public void updateUninstallFile() {
        File file = new File(lbpluginInstallDir, "uninstall.properties");
        Properties answers = new Properties();
        for (String key : UNINSTALL_KEYS) {
            String value = wizardstate.getData(key);
            if (value != null) {
                answers.setProperty(key, value);
            }
        }
        try (Writer writer = new FileWriter(file)) {
            answers.store(writer, null);
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Write-Uninstall-File", new Object[]{file}, ex);
            status = false;
        }
    }

    /**
     * Outside Windows, links each library in lbpluginInstallDir/lib into the plugin's bin folder,
     * where the web server loads it from. On Windows updateSystemPath puts that folder on PATH.
     */
    public void linkLibraries() {
        if (isWindows) {
            return;
        }
        File[] libraries = new File(lbpluginInstallDir, "lib").listFiles(File::isFile);
        for (File library : libraries == null ? new File[0] : libraries) {
            Path link = new File(webservinstallDir + "/plugins/lbplugin/bin", library.getName()).toPath();
            try {
                Files.deleteIfExists(link);
                Files.createSymbolicLink(link, library.getAbsoluteFile().toPath());
            } catch (Exception ex) {
                lbLogger.logMessage(Level.WARNING, "Cant-Link-Library", new Object[]{link}, ex);
                status = false;
            }
        }
    }

    /**
     * Windows only: adds lbpluginInstallDir\lib to the system PATH.
     */
    public void updateSystemPath() {
        executeCmd(new String[]{"setx", "/M", "PATH",
            System.getenv("PATH") + ";" + lbpluginInstallDir + "\\lib"});
    }
}

/*
 * Installs and removes a load-balancer plugin in a web server instance. It copies the plugin's
 * library, error pages, resource files and DTDs, edits the instance's magnus.conf, obj.conf and
 * startup script, registers a certificate with certutil, and pushes the changed configuration
 * through the wadm tool. install and uninstall are the entry points, and each runs its steps in a
 * fixed order. The steps share inherited state: the install and instance directories, OS flags,
 * swsVersion and the status flag. Most failing steps log a message and clear status without
 * stopping the run, so the boolean returned reports whether every step succeeded.
 */
package lb;

import java.io.File;
import java.util.logging.Level;

/**
 * Web-server-specific steps layered on the inherited Configurator state. Every path is built from
 * webservinstallDir (server install), webservinstanceDir (one instance) or lbpluginInstallDir
 * (plugin distribution).
 */
public class SJSWSConfigurator extends Configurator {

    /**
     * Reverts the startup script first, then obj.conf, then magnus.conf. The first two catch their
     * own exceptions and only clear status, so a failure in one still lets the later files be
     * reverted.
     */
    public void revertbackswsConfig() {
        revertswsStartupScript();
        revertswsObjConf();
        revertswsMagnusConf();
    }

    /**
     * Removes the whole plugins/lbplugin tree that installswsPlugin built under the install
     * directory. If the delete fails, the warning is logged and status is cleared, but uninstall
     * goes on with its remaining steps.
     */
    public void uninstallswsPlugin() {
        try {
            IORoutines.deleteDirectory(new File(webservinstallDir + "/plugins/lbplugin"));
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Remove-Completely", ex);
            status = false;
        }
    }

    /**
     * Deletes the example template and the four DTD files that setupswsPluginXml copies into the
     * instance's config directory. It also deletes loadbalancer.xml, the file named by the
     * NameTrans line that install adds, even though install itself only copies the .example file.
     */
    private void uninstallswsPluginXml() {
        deleteFile(new File(webservinstanceDir + "/config/loadbalancer.xml.example"));
        deleteFile(new File(webservinstanceDir + "/config/loadbalancer.xml"));
        deleteFile(new File(webservinstanceDir + "/config/sun-loadbalancer_1_0.dtd"));
        deleteFile(new File(webservinstanceDir + "/config/sun-loadbalancer_1_1.dtd"));
        deleteFile(new File(webservinstanceDir + "/config/sun-loadbalancer_1_2.dtd"));
        deleteFile(new File(webservinstanceDir + "/config/glassfish-loadbalancer_1_3.dtd"));
    }

    public void importswsCertificate() {
        final int certFlag = 0;
        // This must run before any command line is built, because the -P database prefixes below
        // use localhostName.
        getlocalhostInfo();
        // When the version is not 7.x, the certificate database lives in an alias directory under
        // the install directory, and that directory is created if absent. 7.x uses the instance's
        // own config directory, so nothing is created for it.
        if (!swsVersion.equals("7.x")) {
            File alias = new File(webservinstallDir + File.separator + "alias");
            if (!alias.exists()) {
                alias.mkdirs();
            }
        }
        String pk12utilPath = null;
        if (certFlag != 0) {
            if (isWindows) {
                final File p12file = new File(webservinstallDir + "\\bin\\pk12util");
                if (p12file.exists()) {
                    pk12utilPath = webservinstallDir + "\\bin\\pk12util";
                } else {
                    pk12utilPath = webservinstallDir
                            + "\\bin\\https\\admin\\bin\\pk12util";
                }
            } else {
                final File p12file = new File(webservinstallDir + "/bin/pk12util");
                if (p12file.exists()) {
                    pk12utilPath = webservinstallDir + "/bin/pk12util";
                } else {
                    pk12utilPath = webservinstallDir
                            + "/bin/https/admin/bin/pk12util";
                }

            }
        }
        String certutilPath = null;
        // Prefers certutil (certutil.bat on Windows) directly under bin of the install directory.
        // Otherwise it falls back to bin/https/admin/bin without checking that this fallback
        // exists, so a missing tool only shows up when the command runs.
        if (isWindows) {
            final File file = new File(webservinstallDir + "\\bin\\certutil.bat");
            if (file.exists()) {
                certutilPath = webservinstallDir + "\\bin\\certutil.bat";
            } else {
                certutilPath = webservinstallDir
                        + "\\bin\\https\\admin\\bin\\certutil.bat";
            }
        } else {
            final File file = new File(webservinstallDir + "/bin/certutil");
            if (file.exists()) {
                certutilPath = webservinstallDir + "/bin/certutil";
            } else {
                certutilPath = webservinstallDir + "/bin/https/admin/bin/certutil";
            }
        }
        // Import the certificate in the webserver cert database
        String[] p12CmdLine = null;
        if (certFlag != 0) {
            if (swsVersion.equals("7.x")) {
                p12CmdLine = new String[9];
                p12CmdLine[0] = pk12utilPath;
                p12CmdLine[1] = "-i";
                p12CmdLine[2] = certificateFileLocation;
                p12CmdLine[3] = "-d";
                p12CmdLine[4] = webservinstanceDir + "/config";
                p12CmdLine[5] = "-W";
                p12CmdLine[6] = certificateFilePassword;
                p12CmdLine[7] = "-K";
                p12CmdLine[8] = certificateDBPassword;
            } else {
                p12CmdLine = new String[11];
                p12CmdLine[0] = pk12utilPath;
                p12CmdLine[1] = "-i";
                p12CmdLine[2] = certificateFileLocation;
                p12CmdLine[3] = "-d";
                p12CmdLine[4] = webservinstallDir + File.separator + "alias";
                p12CmdLine[5] = "-W";
                p12CmdLine[6] = certificateFilePassword;
                p12CmdLine[7] = "-K";
                p12CmdLine[8] = certificateDBPassword;
                p12CmdLine[9] = "-P";
                p12CmdLine[10] = new File(webservinstanceDir).getName() + "-" + localhostName + "-";
            }
        }
        // Mark the certificate as trusted

        String[] cutilCmdLine = null;
        if (certFlag != 0) {
            if (swsVersion.equals("7.x")) {
                cutilCmdLine = new String[8];
                cutilCmdLine[0] = certutilPath;
                cutilCmdLine[1] = "-M";
                cutilCmdLine[2] = "-n";
                cutilCmdLine[3] = "s1as";
                cutilCmdLine[4] = "-t";
                cutilCmdLine[5] = "TC";
                cutilCmdLine[6] = "-d";
                cutilCmdLine[7] = webservinstanceDir + "/config";
            } else {
                cutilCmdLine = new String[10];
                cutilCmdLine[0] = certutilPath;
                cutilCmdLine[1] = "-M";
                cutilCmdLine[2] = "-n";
                cutilCmdLine[3] = "s1as";
                cutilCmdLine[4] = "-t";
                cutilCmdLine[5] = "TCu,Cu,Tuw";
                cutilCmdLine[6] = "-d";
                cutilCmdLine[7] = webservinstallDir + File.separator + "alias";
                cutilCmdLine[8] = "-P";
                cutilCmdLine[9] = new File(webservinstanceDir).getName() + "-" + localhostName + "-";
            }
        } else {
            // certutil -A adds the certificate read from certificateFileLocation, with -a meaning
            // ASCII (PEM) input, under the nickname s1as. The trust string TC trusts it as a CA
            // for client and server certificates. For 7.x the database directory is the instance's
            // config directory.
            if (swsVersion.equals("7.x")) {
                cutilCmdLine = new String[11];
                cutilCmdLine[0] = certutilPath;
                cutilCmdLine[1] = "-A";
                cutilCmdLine[2] = "-a";
                cutilCmdLine[3] = "-n";
                cutilCmdLine[4] = "s1as";
                cutilCmdLine[5] = "-t";
                cutilCmdLine[6] = "TC";
                cutilCmdLine[7] = "-i";
                cutilCmdLine[8] = certificateFileLocation;
                cutilCmdLine[9] = "-d";
                cutilCmdLine[10] = webservinstanceDir + "/config";
            } else {
                // Same add, but into the shared alias database. -P selects that instance's
                // key/cert files through a prefix, and the trust string sets SSL, email and
                // object-signing flags in its three comma groups. Example: an instance directory
                // .../https-web1 on host h gives the prefix "https-web1-h-".
                cutilCmdLine = new String[13];
                cutilCmdLine[0] = certutilPath;
                cutilCmdLine[1] = "-A";
                cutilCmdLine[2] = "-a";
                cutilCmdLine[3] = "-n";
                cutilCmdLine[4] = "s1as";
                cutilCmdLine[5] = "-t";
                cutilCmdLine[6] = "TCu,Cu,Tuw";
                cutilCmdLine[7] = "-i";
                cutilCmdLine[8] = certificateFileLocation;
                cutilCmdLine[9] = "-d";
                cutilCmdLine[10] = webservinstallDir + File.separator + "alias";
                cutilCmdLine[11] = "-P";
                cutilCmdLine[12] = new File(webservinstanceDir).getName() + "-" + localhostName + "-";
            }
        }

        if (certFlag != 0) {
            executeCmd(p12CmdLine);
        }
        // Runs the certutil command that was just built, with the executable path in slot 0 and
        // each option as its own array element.
        executeCmd(cutilCmdLine);
    }

    /**
     * Deletes the s1as entry from the same database that importswsCertificate wrote to. The
     * certutil lookup, the database directory and the -P prefix must match the import exactly, or
     * certutil will look in a different database.
     */
    public void uninstallswsCertificate() {
        // Sets localhostName before it goes into the -P prefix below.
        getlocalhostInfo();
        String certutilPath = null;
        if (isWindows) {
            final File file = new File(webservinstallDir + "\\bin\\certutil.bat");
            if (file.exists()) {
                certutilPath = webservinstallDir + "\\bin\\certutil.bat";
            } else {
                certutilPath = webservinstallDir
                        + "\\bin\\https\\admin\\bin\\certutil.bat";
            }
        } else {
            final File file = new File(webservinstallDir + "/bin/certutil");
            if (file.exists()) {
                certutilPath = webservinstallDir + "/bin/certutil";
            } else {
                certutilPath = webservinstallDir + "/bin/https/admin/bin/certutil";
            }
        }
        // Delete the certificate from the webserver cert database
        String[] cutilCmdLine = null;
        // For 7.x the database is the instance's config directory and no prefix is used. Otherwise
        // the alias directory is used with the instance-and-host prefix, mirroring the import.
        if (swsVersion.equals("7.x")) {
            cutilCmdLine = new String[6];
            cutilCmdLine[0] = certutilPath;
            cutilCmdLine[1] = "-D";
            cutilCmdLine[2] = "-d";
            cutilCmdLine[3] = webservinstanceDir + "/config";
            cutilCmdLine[4] = "-n";
            cutilCmdLine[5] = "s1as";
        } else {
            cutilCmdLine = new String[8];
            cutilCmdLine[0] = certutilPath;
            cutilCmdLine[1] = "-D";
            cutilCmdLine[2] = "-d";
            cutilCmdLine[3] = webservinstallDir + File.separator + "alias";
            cutilCmdLine[4] = "-P";
            cutilCmdLine[5] = new File(webservinstanceDir).getName() + "-" + localhostName + "-";
            cutilCmdLine[6] = "-n";
            cutilCmdLine[7] = "s1as";
        }

        executeCmd(cutilCmdLine);
    }

    /**
     * Stops the instance by running its stop script through /bin/sh. It prefers a script named
     * stop in the instance directory and otherwise uses bin/stopserv. On Windows nothing is run.
     * Both install and uninstall call this before touching any files.
     */
    private void stopsws() {
        if (isWindows) {
            return;
        }
        String[] stop = null;
        final File file = new File(webservinstanceDir + "/" + "stop");
        if (file.exists()) {
            stop = new String[]{"/bin/sh", webservinstanceDir + "/" + "stop"};
        } else {
            stop = new String[]{"/bin/sh", webservinstanceDir + "/bin/"
                        + "stopserv"};
        }
        executeCmd(stop);
    }

    /**
     * Picks the prebuilt library directory from osName. Linux, Windows and AIX each have their own
     * directory, and any other OS name falls through to the solaris directory. The target
     * directories are created before any copy because every copy writes into them. Only a failure
     * to create a directory returns false; the copy steps that follow do not change the result.
     */
    private boolean installswsPlugin() {

        String signedLibraryDir = "";

        if (osName.startsWith("Linux")) {
            signedLibraryDir = lbpluginInstallDir + "/"
                    + "lib/webserver-plugin/linux/sjsws";
        } else if (isWindows) {
            signedLibraryDir = lbpluginInstallDir + "/"
                    + "lib/webserver-plugin/windows/sjsws";
        } else if (osName.startsWith("AIX")) {
            signedLibraryDir = lbpluginInstallDir + "/"
                    + "lib/webserver-plugin/aix/sjsws";
        } else {
            signedLibraryDir = lbpluginInstallDir + "/"
                    + "lib/webserver-plugin/solaris/sjsws";
        }
        final String pluginInstallDir = webservinstallDir + "/plugins/lbplugin";

        if (!setupswsDirectories(pluginInstallDir)) {
            return false;
        }
        setupswsPluginCore(signedLibraryDir, pluginInstallDir);
        setupswsErrorPages(signedLibraryDir, pluginInstallDir);
        setupswsPluginXml();
        setupswsResourceFiles(signedLibraryDir, pluginInstallDir);
        return true;
    }

    /**
     * The only test is whether bin/wadm (wadm.bat on Windows) exists under the install directory.
     * If it does, the method logs and returns "7.x". Otherwise it throws an exception carrying a
     * localized message naming the minimum supported release, and install and uninstall pass that
     * exception on to their caller.
     */
    private String getWebserverVersion() throws Exception {
        File file = null;
        String wadmName = null;
        if (isWindows) {
            wadmName = webservinstallDir + "/bin/wadm.bat";
        } else {
            wadmName = webservinstallDir + "/bin/wadm";
        }
        file = new File(wadmName);

        if (file.exists()) {
            lbLogger.logMessage("SJSWS_VERSION",
                    new Object[]{"7.x"});
            return "7.x";
        } else {
            String details = lbLogger.getStringManager().getString(
                    "UNSUPPORTED_VERSION",
                    new Object[]{"Oracle iPlanet Web Server 7.0 Update 9+"});
            throw (new Exception(details));
        }
    }

    /**
     * Creates bin, resource and errorpages under the plugin directory in that order, stopping at
     * the first one that fails.
     */
    private boolean setupswsDirectories(String pluginInstallDir) {
        if (!createDirectory(pluginInstallDir + "/bin")) {
            return false;
        }
        if (!createDirectory(pluginInstallDir + "/resource")) {
            return false;
        }
        if (!createDirectory(pluginInstallDir + "/errorpages")) {
            return false;
        }

        return true;
    }

    /**
     * Copies the two HTML error pages from the platform library directory into the plugin's
     * errorpages directory.
     */
    private void setupswsErrorPages(String signedLibraryDir,
            String pluginInstallDir) {
        copyFile(signedLibraryDir + "/errorpages/default-error.html",
                pluginInstallDir + "/errorpages/default-error.html");
        copyFile(signedLibraryDir + "/errorpages/sun-http-lberror.html",
                pluginInstallDir + "/errorpages/sun-http-lberror.html");
    }

    /**
     * On non-Windows systems it copies libpassthrough.so and then starts /bin/chmod u+x on it.
     * Only a failure to start the chmod process reaches the catch. Windows gets passthrough.dll
     * and needs no permission change.
     */
    private void setupswsPluginCore(String signedLibraryDir,
            String pluginInstallDir) {

        if (!isWindows) {
            copyFile(signedLibraryDir + "/libpassthrough.so",
                    pluginInstallDir + "/bin/libpassthrough.so");
            try {
                // Runtime.exec with an argument array runs chmod directly, without a shell, so a
                // path containing spaces stays one argument.
                Runtime.getRuntime().exec(new String[]{
                        "/bin/chmod", "u+x", pluginInstallDir + "/bin/libpassthrough.so"});
            } catch (Exception ex) {
                lbLogger.logMessage(Level.WARNING, "Cant-AddExecute-Permission",
                        new Object[]{pluginInstallDir + "/bin/libpassthrough.so"},
                        ex);
                status = false;
            }
        } else {
            copyFile(signedLibraryDir + "/passthrough.dll",
                    pluginInstallDir + "/bin/passthrough.dll");
        }
    }

    /**
     * The template is copied under the name loadbalancer.xml.example, so an existing
     * loadbalancer.xml in the instance is never overwritten. uninstallswsPluginXml deletes these
     * same five names.
     */
    private void setupswsPluginXml() {
        copyFile(lbpluginInstallDir + "/"
                + "lib/install/templates/loadbalancer.xml.example",
                webservinstanceDir + "/config/loadbalancer.xml.example");
        copyFile(lbpluginInstallDir + "/"
                + "lib/dtds/sun-loadbalancer_1_0.dtd", webservinstanceDir
                + "/config/sun-loadbalancer_1_0.dtd");
        copyFile(lbpluginInstallDir + "/"
                + "lib/dtds/sun-loadbalancer_1_1.dtd", webservinstanceDir
                + "/config/sun-loadbalancer_1_1.dtd");
        copyFile(lbpluginInstallDir + "/"
                + "lib/dtds/sun-loadbalancer_1_2.dtd", webservinstanceDir
                + "/config/sun-loadbalancer_1_2.dtd");
        copyFile(lbpluginInstallDir + "/"
                + "lib/dtds/glassfish-loadbalancer_1_3.dtd", webservinstanceDir
                + "/config/glassfish-loadbalancer_1_3.dtd");
    }

    /**
     * Copies every file in the library directory whose name contains ".res" anywhere, not only as
     * a suffix. For example, both "lb.res" and "x.resource" are copied into the resource
     * directory.
     */
    private void setupswsResourceFiles(String signedLibraryDir,
            String pluginInstallDir) {
        File dir = new File(signedLibraryDir);
        String[] fileList = dir.list();
        for (int count = 0; count < fileList.length; ++count) {
            if (fileList[count].indexOf(".res") != -1) {
                copyFile(signedLibraryDir + "/" + fileList[count],
                        pluginInstallDir + "/resource/" + fileList[count]);
            }
        }
    }

    /**
     * magnus.conf is loaded only to check for entries from an earlier install. If
     * checkForExistingConfigEntry finds any, no file is edited at all, which keeps a second
     * install from adding duplicate blocks. If magnus.conf cannot be read, the error is logged as
     * SEVERE and nothing is edited.
     */
    private void updateswsconfigFiles() {
        IORoutines magnus = null;

        try {
            magnus = new IORoutines(webservinstanceDir + "/config/magnus.conf");
            magnus.init();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.SEVERE, "Cant-Update-ConfigFile",
                    new Object[]{"magnus.conf"},
                    ex);
            status = false;
            return;
        }
        // Check for existing configuration entries
        if (checkForExistingConfigEntry(magnus)) {
            lbLogger.logMessage("Config-Changes-Exist");
            return;
        }

        // Edits magnus.conf and then obj.conf. After that it updates the Windows system path, or
        // on other systems the startup script's LD_LIBRARY_PATH, so the server can find the
        // plugin's libraries.
        updateswsMagnusConf();
        updateswsObjConf();
        if (isWindows) {
            updateSystemPath();
        } else {
            updateswsStartupScript();
        }
    }

    /**
     * Copies the admin user, host, port and password from the wizard into inherited fields. It
     * then appends a "wadm_password=<password>" line to the wspass file in the plugin install
     * directory, because runPullAndDeployConfig gives that file to wadm through --password-file.
     * If the file cannot be written, the warning is logged and status is cleared.
     */
    public void getAdminCredentials(WizardState wizardstate) {
        adminUserName = wizardstate.getData("ws7.wsadmin.username");
        adminHostName = wizardstate.getData("ws7.wsadmin.host");
        adminPort = wizardstate.getData("ws7.wsadmin.port");
        adminPassword = wizardstate.getData("ws7.wsadmin.password");

        String wspassFileName = null;

        if (isWindows) {
            wspassFileName = lbpluginInstallDir + "\\wspass";
        } else {
            wspassFileName = lbpluginInstallDir + "/wspass";
        }
        IORoutines wspass = null;
        try {
            wspass = new IORoutines(wspassFileName);
            wspass.init();
            wspass.appendLine("wadm_password=" + adminPassword);
            wspass.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "unable-to-store-admin-password", ex);
            status = false;
        }
    }

    /**
     * Starts the server's admin instance by running admin-server/bin/startserv (startserv.bat on
     * Windows), which wadm needs in order to connect. Any output the command returns is discarded,
     * and a failure only clears status.
     */
    public void startAdminServer() {
        String startServ = null;
        if (isWindows) {
            startServ = webservinstallDir + "\\admin-server\\bin\\startserv.bat";
        } else {
            startServ = webservinstallDir + "/admin-server/bin/startserv";
        }
        String[] startServCmdLine = null;
        try {
            startServCmdLine = new String[1];
            startServCmdLine[0] = startServ;
            executeCmdAndReturnOutput(startServCmdLine);
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "unable-to-start-admin-server", ex);
            status = false;
        }
    }

    /**
     * The order matters. The credentials and wspass file must exist, and the admin server must be
     * running, before wadm is called. The password file is deleted afterwards. Both install and
     * uninstall run this for 7.x so that the admin server picks up the changed instance files.
     */
    private void pullAndDeployConfig() {
        getAdminCredentials(wizardstate);
        startAdminServer();
        runPullAndDeployConfig();
        deleteAdminPasswordFile();
    }

    /**
     * The config name comes from the instance directory name with its "https-" prefix removed. For
     * example, .../https-web1 gives --config=web1. If the name lacks that prefix, no command runs
     * and status is cleared. The wspass path here must match the one getAdminCredentials writes.
     */
    private void runPullAndDeployConfig() {
        String wadmPath = null;
        String wadmPassFile = null;
        if (isWindows) {
            wadmPath = webservinstallDir + "\\bin\\wadm.bat";
            wadmPassFile = lbpluginInstallDir + "\\wspass";
        } else {
            wadmPath = webservinstallDir + "/bin/wadm";
            wadmPassFile = lbpluginInstallDir + "/wspass";
        }
        File instanceDir = new File(webservinstanceDir);
        String instanceName = instanceDir.getName();
        String[] wadmCmdLine = null;
        String configName = null;
        if (instanceName.startsWith("https-")) {
            configName = instanceName.substring(6);
            try {
                // wadm pull-config takes connection options (user, password file, host and port),
                // then --config, and finally adminHostName as its positional operand.
                wadmCmdLine = new String[9];
                wadmCmdLine[0] = wadmPath;
                wadmCmdLine[1] = "pull-config";
                wadmCmdLine[2] = "--user=" + adminUserName;
                wadmCmdLine[3] = "--password-file=" + wadmPassFile;
                wadmCmdLine[4] = "--host=" + adminHostName;
                wadmCmdLine[5] = "--port=" + adminPort;
                wadmCmdLine[6] = "--verbose";
                wadmCmdLine[7] = "--config=" + configName;
                wadmCmdLine[8] = adminHostName;

                executeCmd(wadmCmdLine);
            } catch (Exception ex) {
                Object[] args = new Object[]{configName};
                lbLogger.logMessage(Level.WARNING, "pull-deploy-config-error", args, ex);
                status = false;
            }
        } else {
            lbLogger.logMessage(Level.WARNING, "unable-to-get-config-name");
            status = false;
        }
    }

    /**
     * Uses the same path rule as getAdminCredentials and runPullAndDeployConfig, so all three must
     * change together.
     */
    private void deleteAdminPasswordFile() {

        String wspassFileName = null;

        if (isWindows) {
            wspassFileName = lbpluginInstallDir + "\\wspass";
        } else {
            wspassFileName = lbpluginInstallDir + "/wspass";
        }

        try {
            (new File(wspassFileName)).delete();
        } catch (Exception ex) {
            // Ignore
        }
    }

    private void updateswsMagnusConf() {
        // A backup is taken first. If the backup fails, magnus.conf is left untouched and only a
        // warning is logged; status is not cleared.
        File file = new File(webservinstanceDir + File.separator + "config", "magnus.conf");
        if (!backupFile(file)) {
            lbLogger.logMessage(Level.WARNING, "config-file-changes-not-made",
                    new Object[]{file.getName()});
            return;
        }
        IORoutines magnus = null;
        String j2eepluginLine = null;
        try {
            magnus = new IORoutines(file.getAbsolutePath());
            magnus.init();
            // Backslashes become forward slashes for the shlib path, so C:\ws gives C:/ws.
            String loaddir = webservinstallDir.replace('\\', '/');
            if (isWindows) {
                if (swsVersion.equals("7.x")) {
                    j2eepluginLine = "Init fn=\"load-modules\" shlib=\"" + loaddir
                            + "/lib/j2eeplugin.dll\" shlib_flags=\"(global|now)\"";
                } else {
                    j2eepluginLine = "Init fn=\"load-modules\" shlib=\""
                            + loaddir
                            + "/bin/https/bin/j2eeplugin.dll\" shlib_flags=\"(global|now)\"";
                }
            } else {
                if (swsVersion.equals("7.x")) {
                    String os64b = "";
                    // On SunOS the 64-bit library subdirectory is chosen from os.arch: sparc gives
                    // /sparcv9 and anything else gives /amd64. Other Unix systems get no
                    // subdirectory. Example: an install at /opt/ws on sparc gives
                    // shlib="/opt/ws/lib/sparcv9/libj2eeplugin.so".
                    if (osName.startsWith("SunOS")) {
                        String osArch = System.getProperty("os.arch");
                        if (osArch.equals("sparc")) {
                            os64b = "/sparcv9";
                        } else {
                            os64b = "/amd64";
                        }
                    }
                    j2eepluginLine = "Init fn=\"load-modules\" shlib=\""
                            + loaddir
                            + "/lib" + os64b + "/libj2eeplugin.so\" shlib_flags=\"(global|now)\"";
                } else {
                    j2eepluginLine = "Init fn=\"load-modules\" shlib=\""
                            + loaddir
                            + "/bin/https/lib/libj2eeplugin.so\" shlib_flags=\"(global|now)\"";
                }
            }
            // The existing j2eeplugin load line, if any, is removed and appended again after the
            // passthrough module and init-passthrough, outside the block so that uninstall keeps
            // it. Without one, it is added inside the block. Only the first matching line is
            // removed.
            int k = magnus.findfirstSubStrcmp(j2eepluginLine);
            if (k != -1) {
                magnus.removeLine(k);
            }
            // The BEGIN and END marker lines bracket every line this method adds, except the
            // j2eeplugin line that the file already held.
            magnus.appendLine("##BEGIN GlassFish Load-Balancer Plugin Configuration");

            // Loads the passthrough library and names its three functions. Windows uses the
            // slash-converted install path, while other systems use webservinstallDir as is.
            if (isWindows) {
                magnus.appendLine("Init fn=\"load-modules\" shlib=\"" + webservinstallDir.replace('\\', '/')
                        + "/plugins/lbplugin/bin/passthrough.dll\" funcs=\"init-passthrough,"
                        + "service-passthrough,name-trans-passthrough\" Thread=\"no\"");
            } else {
                magnus.appendLine("Init fn=\"load-modules\" shlib=\"" + webservinstallDir
                        + "/plugins/lbplugin/bin/libpassthrough.so\" funcs=\"init-passthrough,"
                        + "service-passthrough,name-trans-passthrough\" Thread=\"no\"");
            }
            // Comes after the load-modules line because init-passthrough is one of the functions
            // that line declares.
            magnus.appendLine("Init fn=\"init-passthrough\"");
            if (k == -1) {
                magnus.appendLine(j2eepluginLine);
            }
            magnus.appendLine("##END GlassFish Load-Balancer Plugin Configuration");
            if (k != -1) {
                magnus.appendLine(j2eepluginLine);
            }
            magnus.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Update-ConfigFile",
                    new Object[]{file.getName()},
                    ex);
            status = false;
        }
    }

    private void updateswsObjConf() {
        // Takes a backup first, as magnus.conf does. If the backup fails, obj.conf is not changed.
        File file = new File(webservinstanceDir + File.separator + "config", "obj.conf");
        if (!backupFile(file)) {
            lbLogger.logMessage(Level.WARNING, "config-file-changes-not-made",
                    new Object[]{file.getName()});
            return;
        }
        IORoutines objconf = null;
        try {
            objconf = new IORoutines(file.getAbsolutePath());
            objconf.init();
            // The new NameTrans line is inserted at the index of the first line containing
            // "NameTrans". That places it ahead of the existing NameTrans directives, so the
            // passthrough name translation is tried first.
            int j = objconf.findfirstSubStrcmp("NameTrans");
            objconf.insertLine(
                    j,
                    "NameTrans fn=\"name-trans-passthrough\" name=\""
                    + "lbplugin" + "\" config-file=\""
                    + (isWindows
                    ? webservinstanceDir.replace('\\', '/')
                    : webservinstanceDir)
                    + "/config/loadbalancer.xml\"");
            objconf.appendLine("");
            objconf.appendLine("##BEGIN GlassFish Load-Balancer Plugin Configuration");
            // The object name must equal the name attribute of the NameTrans line above. The
            // object forces the lbplugin type, denies any path containing WEB-INF, serves requests
            // through service-passthrough and maps Bad Gateway errors to an error page.
            objconf.appendLine("<Object name=\"" + "lbplugin" + "\">");
            objconf.appendLine("ObjectType fn=\"force-type\" type=\"magnus-internal/lbplugin\"");
            objconf.appendLine("PathCheck fn=\"deny-existence\" path=\"*/WEB-INF/*\"");
            objconf.appendLine("Service type=\"magnus-internal/lbplugin\" fn=\"service-passthrough\"");
            objconf.appendLine("Error reason=\"Bad Gateway\" fn=\"send-error\" uri=\"$docroot/badgateway.html\"");
            objconf.appendLine("</Object>");
            objconf.appendLine("");
            // The URIs matching *lbconfigupdate* and *lbgetmonitordata* require a client
            // certificate, which ties these endpoints to the certificate imported into the
            // database earlier.
            objconf.appendLine("<Object ppath=\"*lbconfigupdate*\">");
            objconf.appendLine("PathCheck fn=\"get-client-cert\" dorequest=\"1\" require=\"1\"");
            objconf.appendLine("</Object>");
            objconf.appendLine("");
            objconf.appendLine("<Object ppath=\"*lbgetmonitordata*\">");
            objconf.appendLine("PathCheck fn=\"get-client-cert\" dorequest=\"1\" require=\"1\"");
            objconf.appendLine("</Object>");
            objconf.appendLine("##END GlassFish Load-Balancer Plugin Configuration");
            objconf.appendLine("");
            objconf.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Update-ConfigFile",
                    new Object[]{file.getName()},
                    ex);
            status = false;
        }
    }

    private void updateswsStartupScript() {
        File startserv = null;
        // For 7.x the script is bin/startserv in the instance; otherwise it is a script named
        // start in the instance directory.
        if (swsVersion.equals("7.x")) {
            startserv = new File(webservinstanceDir + File.separator + "bin" + File.separator
                    + "startserv");
        } else {
            startserv = new File(webservinstanceDir + File.separator + "start");
        }

        if (!backupFile(startserv)) {
            lbLogger.logMessage(Level.WARNING, "config-file-changes-not-made",
                    new Object[]{startserv});
            return;
        }
        IORoutines startupScript = null;
        try {
            startupScript = new IORoutines(startserv.getAbsolutePath());
            startupScript.init();
            if (swsVersion.equals("7.x")) {
                // The stock LD_LIBRARY_PATH line must match exactly. If it is found,
                // lbpluginInstallDir/lib is appended to it; for example /opt/lb gives
                // ...:${LD_LIBRARY_PATH}:/opt/lb/lib". If the line differs in any character,
                // nothing is replaced, but the file is still rewritten and no error is raised.
                int l = startupScript
                        .findfirstStrcmp("LD_LIBRARY_PATH=\"${SERVER_LIB_PATH}:${SERVER_JVM_LIBPATH}:${LD_LIBRARY_PATH}\"; export LD_LIBRARY_PATH");
                if (l != -1) {
                    startupScript
                            .replaceLine(
                            l,
                            "LD_LIBRARY_PATH=\"${SERVER_LIB_PATH}:${SERVER_JVM_LIBPATH}:${LD_LIBRARY_PATH}:"
                            + lbpluginInstallDir + "/lib\"; export LD_LIBRARY_PATH");
                }
            } else {
                int l = startupScript
                        .findfirstStrcmp("LD_LIBRARY_PATH=/usr/lib/lwp:${SERVER_LIBPATH}:${LD_LIBRARY_PATH}:${MPS_LIB_DIRS}; export LD_LIBRARY_PATH");
                if (l != -1) {
                    startupScript
                            .replaceLine(
                            l,
                            "LD_LIBRARY_PATH=/usr/lib/lwp:${SERVER_LIBPATH}:${LD_LIBRARY_PATH}:${MPS_LIB_DIRS}:"
                            + lbpluginInstallDir + "/lib; export LD_LIBRARY_PATH");
                }
            }
            startupScript.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Update-ConfigFile",
                    new Object[]{startserv.getName()},
                    ex);
            status = false;
        }
    }

    private void revertswsObjConf() {
        File obj = new File(webservinstanceDir + File.separator + "config" + File.separator
                + "obj.conf");
        // removeLBEntries handles the appended block. The NameTrans line was inserted elsewhere in
        // the file, so it is found and removed on its own by rebuilding the exact text install
        // inserted. This only works if webservinstanceDir and isWindows are the same as they were
        // at install time.
        removeLBEntries(obj);
        IORoutines objconf = null;
        try {
            objconf = new IORoutines(obj.getAbsolutePath());
            objconf.init();

            int k = objconf.findfirstSubStrcmp("NameTrans fn=\"name-trans-passthrough\" "
                    + "name=\"" + "lbplugin" + "\" config-file=\""
                    + (isWindows
                    ? webservinstanceDir.replace('\\', '/')
                    : webservinstanceDir) + "/config/loadbalancer.xml\"");
            if (k != -1) {
                objconf.removeLine(k);
            }
            objconf.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Revert-ConfigFile",
                    new Object[]{obj.getName()},
                    ex);
            status = false;
        }
    }

    private void revertswsStartupScript() {
        // Skipped on Windows, because install changes the system path there instead of the script.
        if (isWindows) {
            return;
        }
        File startserv = null;
        if (swsVersion.equals("7.x")) {
            startserv = new File(webservinstanceDir + File.separator + "bin"
                    + File.separator + "startserv");
        } else {
            startserv = new File(webservinstanceDir + File.separator + "start");
        }
        IORoutines startupScript = null;
        try {
            startupScript = new IORoutines(startserv.getAbsolutePath());
            startupScript.init();
            if (swsVersion.equals("7.x")) {
                // Finds the line install wrote by substring, including the same
                // lbpluginInstallDir/lib suffix, and puts the stock line back. If the script no
                // longer holds that exact text, it is left unchanged.
                int k = startupScript
                        .findfirstSubStrcmp("LD_LIBRARY_PATH=\"${SERVER_LIB_PATH}:${SERVER_JVM_LIBPATH}:${LD_LIBRARY_PATH}:"
                        + lbpluginInstallDir + "/lib\"; export LD_LIBRARY_PATH");
                if (k != -1) {
                    startupScript
                            .replaceLine(
                            k,
                            "LD_LIBRARY_PATH=\"${SERVER_LIB_PATH}:${SERVER_JVM_LIBPATH}:${LD_LIBRARY_PATH}\"; export LD_LIBRARY_PATH");
                }
            } else {
                int k = startupScript
                        .findfirstSubStrcmp("LD_LIBRARY_PATH=/usr/lib/lwp:${SERVER_LIBPATH}:${LD_LIBRARY_PATH}:${MPS_LIB_DIRS}:"
                        + lbpluginInstallDir + "/lib; export LD_LIBRARY_PATH");
                if (k != -1) {
                    startupScript
                            .replaceLine(
                            k,
                            "LD_LIBRARY_PATH=/usr/lib/lwp:${SERVER_LIBPATH}:${LD_LIBRARY_PATH}:${MPS_LIB_DIRS}; export LD_LIBRARY_PATH");
                }
            }
            startupScript.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Revert-ConfigFile",
                    new Object[]{startserv.getName()},
                    ex);
            status = false;
        }
    }

    private void revertswsMagnusConf() {
        // The whole magnus.conf revert goes through removeLBEntries and is not wrapped in a try
        // block here.
        removeLBEntries(new File(webservinstanceDir
                + File.separator + "config"
                + File.separator + "magnus.conf"));
    }

    @Override
    public boolean install() throws Exception {
        // This call throws when wadm is absent, so install stops before any file is touched.
        swsVersion = getWebserverVersion();
        if (swsVersion == null) {
            return false;
        }
        stopsws();
        if (!installswsPlugin()) {
            return false;
        }
        // skipCertImport skips both the import and, in uninstall, the removal, so the two stay
        // consistent.
        if (!skipCertImport) {
            importswsCertificate();
        }
        // On an upgrade the plugin files are refreshed but the configuration files are not edited
        // again.
        if (!isUpgrade) {
            updateswsconfigFiles();
        }
        linkLibraries();
        if (swsVersion.trim().equals("7.x")) {
            pullAndDeployConfig();
        }
        // Runs last, after all other steps. The result is the shared status flag, which the steps
        // above set to false when something fails.
        updateUninstallFile();
        return status;
    }

    @Override
    public boolean uninstall() throws Exception {
        // As in install, a missing wadm throws here before anything is stopped or removed.
        swsVersion = getWebserverVersion();
        if (swsVersion == null) {
            return false;
        }
        stopsws();
        // Configuration is reverted before the plugin files are deleted. The startup script and
        // obj.conf reverts depend on lbpluginInstallDir and webservinstanceDir having the same
        // values as at install time.
        revertbackswsConfig();
        if (!skipCertImport) {
            uninstallswsCertificate();
        }
        uninstallswsPluginXml();
        uninstallswsPlugin();
        if (swsVersion.trim().equals("7.x")) {
            pullAndDeployConfig();
        }
        return status;
    }
}

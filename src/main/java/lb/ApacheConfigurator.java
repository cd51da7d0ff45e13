/*
 * Installs, configures and removes a load-balancer module for an Apache HTTP Server, using state
 * inherited from Configurator: the install directories, isWindows, osName, apacheServerVersion,
 * skipCertImport, certificate fields and the status flag. install() reads the server version
 * first, because the source directory, stop command and config edits depend on it. It then stops
 * the server, copies module and support files, imports the certificate and edits config files;
 * uninstall() undoes those steps in reverse order. Each config edit backs up a file, loads it into
 * IORoutines, changes lines and writes it with updateFile. Helpers log warnings and clear status
 * instead of throwing, so install() and uninstall() return that accumulated flag.
 */
package lb;

import java.io.File;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Subclass hooked in through the overridden install and uninstall; every other public method here
 * is a step those two call in a fixed order.
 */
public class ApacheConfigurator extends Configurator {

    public ApacheConfigurator() {
    }

    /**
     * Returns false only when a target directory cannot be created; failures while copying are
     * left to copyFile and to the status flag.
     */
    public boolean installapachePlugin() {
        // Folder name under lib/webserver-plugin; an osName that starts with none of Linux, SunOS
        // or AIX keeps "windows".
        String os = "windows";

        if (osName.startsWith("Linux"))
            os = "linux";

        if (osName.startsWith("SunOS"))
            os = "solaris";

        if (osName.startsWith("AIX"))
            os = "aix";

        // apacheServerVersion must already be set, normally by getApacheVersion in install(); for
        // example, on Linux with "2.2" this becomes lbpluginInstallDir +
        // "/lib/webserver-plugin/linux/apache2.2".
        String sourceDir = lbpluginInstallDir + "/lib/webserver-plugin/" + os + "/apache" + this.apacheServerVersion;
        String targetDir = this.webservinstallDir;

        // Directories are created first because every copy below writes into modules/errorpages,
        // modules/resource or sec_db_files.
        if (!setupapacheDirectories(targetDir))
            return false;

        // Module, error pages, XML templates, resource files and security DB files are copied;
        // these calls do not depend on each other's results.
        setupapachePluginCore(sourceDir, targetDir);
        setupapacheErrorPages(sourceDir, targetDir);
        setupapachePluginXml(targetDir);
        setupapacheResourceFiles(sourceDir, targetDir);
        setupapacheSecurityDBFiles(sourceDir, targetDir);

        return true;
    }

    /**
     * Picks the module file by isWindows: mod_loadbalancer.dll on Windows, mod_loadbalancer.so
     * elsewhere, copied into the server's modules folder.
     */
    private void setupapachePluginCore(String src, String targetDir) {
        if (isWindows) {
            //Just copy it over.
            copyFile(src + "/mod_loadbalancer.dll", targetDir
                    + "/modules/mod_loadbalancer.dll");
        } else {
            // Same path that uninstallapachePlugin deletes and that the LoadModule lines written
            // into httpd.conf refer to as modules/mod_loadbalancer.so.
            String module = targetDir + "/modules/mod_loadbalancer.so";
            copyFile(src + "/mod_loadbalancer.so", module);
            try {
                // Adds owner execute permission to the copied module; an exception starting the
                // command is logged and clears status rather than ending the install.
                Runtime.getRuntime().exec(new String[]{"/bin/chmod", "u+x", module});
            } catch (Exception ex) {
                lbLogger.logMessage(Level.WARNING, "Cant-AddExecute-Permission",
                        new Object[]{module}, ex);
                status = false;
            }
        }
    }

    /**
     * Stops at the first directory that cannot be created, so the later ones are not attempted and
     * installapachePlugin returns false.
     */
    private boolean setupapacheDirectories(String targetDir) {
        if (!createDirectory(targetDir + "/modules/errorpages"))
            return false;

        if (!createDirectory(targetDir + "/modules/resource"))
            return false;

        if (!createDirectory(targetDir + "/sec_db_files"))
            return false;

        return true;
    }

    /**
     * Copies two HTML pages into modules/errorpages, the directory uninstallapachePlugin later
     * removes as a whole.
     */
    private void setupapacheErrorPages(String src, String targetDir) {
        copyFile(src + "/errorpages/sun-http-lberror.html", targetDir
                + "/modules/errorpages/sun-http-lberror.html");
        copyFile(src + "/errorpages/default-error.html", targetDir
                + "/modules/errorpages/default-error.html");
    }

    /**
     * Templates and DTDs come from the plugin install tree, not the per-OS source folder;
     * uninstallApachePluginXml deletes these same conf files.
     */
    private void setupapachePluginXml(String targetDir) {
        //Xml file 
        copyFile(lbpluginInstallDir + "/lib/install/templates/loadbalancer.xml.example", targetDir
                + "/conf/loadbalancer.xml.example");
        copyFile(lbpluginInstallDir + "/lib/dtds/sun-loadbalancer_1_0.dtd", targetDir
                + "/conf/sun-loadbalancer_1_0.dtd");
        copyFile(lbpluginInstallDir + "/lib/dtds/sun-loadbalancer_1_1.dtd", targetDir
                + "/conf/sun-loadbalancer_1_1.dtd");
        copyFile(lbpluginInstallDir + "/lib/dtds/sun-loadbalancer_1_2.dtd", targetDir
                + "/conf/sun-loadbalancer_1_2.dtd");
        copyFile(lbpluginInstallDir + "/lib/dtds/glassfish-loadbalancer_1_3.dtd", targetDir
                + "/conf/glassfish-loadbalancer_1_3.dtd");
    }

    /**
     * Scans the whole per-OS source folder and copies each name containing ".res" anywhere, so
     * "a.res" and "a.res.bak" both match.
     */
    private void setupapacheResourceFiles(String src, String targetDir) {
        //resource files
        String[] resfiles = new File(src).list();

        for (int i = 0; i < resfiles.length; i++) {
            // indexOf tests for the text anywhere in the name rather than as a suffix.
            if (resfiles[i].indexOf(".res") != -1) {
                copyFile(src + "/" + resfiles[i], targetDir
                        + "/modules/resource/" + resfiles[i]);
            }
        }
    }

    /**
     * Scans the same source folder as the resource copy; each name containing ".db", such as
     * "a.db", goes to sec_db_files.
     */
    private void setupapacheSecurityDBFiles(String src, String targetDir) {
        String[] secDBfiles = new File(src).list();

        for (int i = 0; i < secDBfiles.length; i++) {
            // Substring test as above: "x.db.old" also matches.
            if (secDBfiles[i].indexOf(".db") != -1) {
                copyFile(src + "/" + secDBfiles[i], targetDir
                        + "/sec_db_files/" + secDBfiles[i]);
            }
        }
    }

    /**
     * Removes the three directories installapachePlugin created and the module copied by
     * setupapachePluginCore; any exception stops the remaining deletes, logs a warning and clears
     * status.
     */
    public void uninstallapachePlugin() {
        try {

            IORoutines.deleteDirectory(new File(webservinstallDir + "/modules/resource"));
            IORoutines.deleteDirectory(new File(webservinstallDir + "/modules/errorpages"));
            IORoutines.deleteDirectory(new File(webservinstallDir + "/sec_db_files"));

            // Module name chosen by isWindows, matching the name setupapachePluginCore copied.
            File file = null;
            if (isWindows) {
                file = new File(webservinstallDir + "/modules/mod_loadbalancer.dll");
            } else {
                file = new File(webservinstallDir + "/modules/mod_loadbalancer.so");
            }
            file.delete();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Remove-Completely", ex);
            status = false;
        }
    }

    /**
     * Deletes the template and DTD copies from conf, and also loadbalancer.xml, which the
     * httpd.conf blocks name as the module's config-file.
     */
    private void uninstallApachePluginXml() {

        // delete the config files in conf folder
        deleteFile(new File(webservinstallDir + "/conf/loadbalancer.xml.example"));
        deleteFile(new File(webservinstallDir + "/conf/loadbalancer.xml"));
        deleteFile(new File(webservinstallDir + "/conf/sun-loadbalancer_1_0.dtd"));
        deleteFile(new File(webservinstallDir + "/conf/sun-loadbalancer_1_1.dtd"));
        deleteFile(new File(webservinstallDir + "/conf/sun-loadbalancer_1_2.dtd"));
        deleteFile(new File(webservinstallDir + "/conf/glassfish-loadbalancer_1_3.dtd"));
    }

    /**
     * Builds the stop command from isWindows and the version: on Windows the quoted path of
     * httpd.exe for "2.2" or apache.exe otherwise, each followed by "-k" and "stop"; elsewhere
     * apachectl run through /bin/sh.
     */
    public void stopapache() {
        String cmd[] = null;
        if (isWindows) {
            if (apacheServerVersion.equals("2.2")) {
                cmd = new String[]{
                    "\"" + webservinstallDir + "\\bin\\httpd.exe\" ",
                    " -k ",
                    " stop"
                };
            } else {
                cmd = new String[]{
                    "\"" + webservinstallDir + "\\bin\\apache.exe" + "\" ",
                    " -k ",
                    " stop"
                };
            }
        } else {
            // apachectl is passed to /bin/sh as a script path, with "-k stop" as a single
            // argument.
            cmd = new String[]{
                "/bin/sh",
                webservinstallDir + "/bin/" + "apachectl",
                " -k stop"
            };
        }

        executeCmd(cmd);
    }

    /**
     * Writes under webservinstanceDir, not webservinstallDir; the directory is made first so the
     * copy has a place to land.
     */
    public void importapacheCertificate() {
        createDirectory(webservinstanceDir + File.separator + "conf" + File.separator + "ssl.crt");

        // Same path the SSLCACertificateFile lines written by the config edits point to, so the
        // imported file is the one Apache verifies clients against.
        String destPath = webservinstanceDir + File.separator + "conf" + File.separator + "ssl.crt" + File.separator + certificateFileName;
        copyFile(certificateFileLocation, destPath);
    }

    /**
     * Removes the file at the path importapacheCertificate wrote, built from the same
     * certificateFileName field.
     */
    public void uninstallapacheCertificate() {
        File destPath = new File(webservinstanceDir + File.separator + "conf" + File.separator + "ssl.crt" + File.separator + certificateFileName);

        try {
            destPath.delete();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "CannotRemoveCertFile", ex);
            status = false;
        }
    }

    /**
     * Runs the server binary with -v and returns "2.2" or throws; parseApacheVersion yields no
     * other value.
     */
    public String getApacheVersion() throws Exception {
        String apver = "";
        // httpd.exe replaces apachectl on Windows.
        String initialCmd = webservinstallDir + "/bin/apachectl";

        if (isWindows) {
            initialCmd = webservinstallDir + "\\bin\\httpd.exe";
        }

        try {
            // The UNSUPPORTED_VERSION exception thrown below is caught by this method's own catch
            // and rethrown as UNABLE_TO_GET_VERSION with it as cause, so callers see that message
            // in both cases.
            apver = parseApacheVersion(executeCmdAndReturnOutput(new String[]{
                        initialCmd, "-v"
                    }));
            if (apver == null) {
                String details = lbLogger.getStringManager().getString(
                        "UNSUPPORTED_VERSION", new Object[]{
                            "Apache HTTP Server 2.2.x"
                        });
                throw new Exception(details);
            }
        } catch (Exception ex) {
            String detailMsg = lbLogger.getStringManager().getString(
                    "UNABLE_TO_GET_VERSION", new Object[]{
                        "Apache HTTP Server 2.2.x"
                    });
            throw new Exception(detailMsg, ex);
        }
        // Reached only after a successful parse, so the logged version is "2.2".
        lbLogger.logMessage("APACHE_VERSION",
                new Object[]{apver});
        return apver;
    }

// Apache- specific routines
    private String parseSerialNo(String input) {
        // Serial numbers reach httpd-ssl.conf or httpd.conf as the SSL_CLIENT_M_SERIAL value the
        // client certificate must match.
        StringTokenizer st = new StringTokenizer(input);

        while (st.hasMoreTokens()) {
            // A "Serial" token not followed by "number:" consumes that next token and the scan
            // goes on.
            if (st.nextToken().equals("Serial")) {
                if (st.nextToken().equals("number:")) {
                    String snum = st.nextToken();
                    // Example: "Serial number: 4a3f01" returns "4A3F01". keytool drops a leading
                    // zero that SSL_CLIENT_M_SERIAL keeps, since that is written in whole bytes,
                    // so "a3f01" returns "0A3F01". The fallback "<SERIAL_NUMBER>" is the same
                    // placeholder used when the certificate import is skipped.
                    return (snum.length() % 2 == 0 ? "" : "0") + snum.toUpperCase();
                }
            }
        }
        return "<SERIAL_NUMBER>";
    }

    // keytool prints the certificate's own name on the line that starts with "Owner:". The
    // parsers below read that line alone, or "" when there is none.
    private static String ownerLine(String input) {
        // trim() lets an indented line match; a trailing carriage return left on the returned line
        // is dropped later by StringTokenizer, whose default delimiters include it.
        for (String line : input.split("\n")) {
            if (line.trim().startsWith("Owner:")) {
                return line;
            }
        }
        return "";
    }

    private String parseOrganization(String input) {
        // With no owner line the tokenizer is empty and the method returns "<ORGANIZATION>", the
        // same placeholder used when the certificate import is skipped.
        StringTokenizer st = new StringTokenizer(ownerLine(input));

        // Set on the "Owner:" token; tokens before it are ignored, though on the owner line that
        // token comes first.
        boolean found = false;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Only the owner line is tokenized, so the first O= after "Owner:" is the owner's own.
            // OU= tokens do not start with "O=", so they are never mistaken for it.
            if (token.equals("Owner:")) {
                found = true;
                continue;
            } else if (found) {
                // Tokens without "=", such as the word "Beta," of a multi-word value, are skipped
                // here and only read by the inner loop below.
                if (token.contains("=")) {
                    if (token.startsWith("O=")) {
                        // Example: "Owner: CN=host, OU=Dept, O=Alpha Beta, L=Town" gives the
                        // tokens "O=Alpha" and "Beta,", and returns "Alpha Beta". "O=Alpha," on
                        // its own returns "Alpha". Collection stops only at a token ending in a
                        // comma or at the end of the owner line, and runs of whitespace become
                        // single spaces.
                        String org = token.substring(2);

                        // In case the value does not have spaces
                        if (org.endsWith(",")) {
                            return org.substring(0, org.length() - 1);
                        }

                        // Keep looping until we find a token ending with comma
                        StringBuffer sbuf = new StringBuffer();
                        sbuf.append(org);
                        while (st.hasMoreTokens()) {
                            String orgToken = st.nextToken();
                            sbuf.append(" ");

                            if (orgToken.endsWith(",")) {
                                sbuf.append(orgToken.substring(0, orgToken.length() - 1));
                                break;
                            } else {
                                sbuf.append(orgToken);
                            }
                        }
                        return sbuf.toString();
                    }
                }
            }
        }

        // No valid Organization found
        return "<ORGANIZATION>";
    }

    /**
     * Same scan as parseOrganization for the OU= attribute; for example, "Owner: CN=host, OU=Dept
     * Two, O=X" gives "Dept Two", and no owner line or no OU= token gives "<ORGANIZATION_UNIT>".
     */
    private String parseOrganizationUnit(String input) {
        StringTokenizer st = new StringTokenizer(ownerLine(input));

        boolean found = false;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("Owner:")) {
                found = true;
                continue;
            } else if (found) {
                if (token.contains("=")) {
                    // "O=" tokens do not start with "OU=", so the organization attribute is never
                    // taken for the unit.
                    if (token.startsWith("OU=")) {
                        String orgUnit = token.substring(3);

                        // In case the value does not have spaces
                        if (orgUnit.endsWith(",")) {
                            return orgUnit.substring(0, orgUnit.length() - 1);
                        }

                        // Keep looping until we find a token ending with comma
                        StringBuffer sbuf = new StringBuffer();
                        sbuf.append(orgUnit);
                        while (st.hasMoreTokens()) {
                            String orgUnitToken = st.nextToken();
                            sbuf.append(" ");

                            if (orgUnitToken.endsWith(",")) {
                                sbuf.append(orgUnitToken.substring(0, orgUnitToken.length() - 1));
                                break;
                            } else {
                                sbuf.append(orgUnitToken);
                            }
                        }
                        return sbuf.toString();
                    }
                }
            }
        }

        // No valid OrganizationUnit found
        return "<ORGANIZATION_UNIT>";
    }

    /**
     * Looks for the tokens "Server" then "version:"; for "Server version: Apache/2.2.15 (Unix)"
     * the next token contains "Apache/2.2" and the result is "2.2", while "Apache/2.4.1" leaves
     * the scan going and ends in null.
     */
    private static String parseApacheVersion(String input) {
        StringTokenizer st = new StringTokenizer(input);

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("Server")) {
                if (st.nextToken().equals("version:")) {
                    String version = st.nextToken();

                    // Substring test, so any 2.2.x build string matches.
                    if (version.indexOf("Apache/2.2") != -1) {
                        return "2.2";
                    }
                }
            }
        }
        // null signals an unsupported or missing version; getApacheVersion turns it into an
        // exception.
        return null;
    }

    private void updateapacheV22HttpdConf() {
        // Backup must succeed first; otherwise the file is left untouched with a warning and
        // status is not changed.
        File file = new File(webservinstallDir + File.separator + "conf"
                + File.separator + "httpd.conf");

        // Backup original file and create clean file
        if (!backupFile(file)) {
            lbLogger.logMessage(
                    Level.WARNING, "config-file-changes-not-made", new Object[]{
                        file.getName()
                    });
            return;
        }

        // localhostName and ipAddress are read only after this call, so it runs before any edit
        // that uses them.
        getlocalhostInfo();

        try {
            IORoutines iorApache = new IORoutines(file.getAbsolutePath());
            iorApache.init();

            iorApache.findandReplace("#ServerName www.example.com:", "ServerName " + localhostName + ":");
            iorApache.findandReplace("#Include conf/extra/httpd-mpm.conf",
                    "Include conf/extra/httpd-mpm.conf");
            iorApache.findandReplace("#Include conf/extra/httpd-vhosts.conf",
                    "Include conf/extra/httpd-vhosts.conf");

            // The SSL include is enabled only when the certificate is imported, because otherwise
            // the appended Location blocks in httpd-ssl.conf are written commented out.
            if (!skipCertImport) {
                iorApache.findandReplace("#Include conf/extra/httpd-ssl.conf",
                        "Include conf/extra/httpd-ssl.conf");
            }

            // The BEGIN and END marker lines bracket everything this method appends.
            iorApache.appendLine("##BEGIN GlassFish Load-Balancer Plugin Configuration");

            if (isWindows) {
                iorApache.appendLine("LoadModule apachelbplugin_module modules/mod_loadbalancer.dll");
            } else {
                iorApache.appendLine("LoadModule apachelbplugin_module modules/mod_loadbalancer.so");
            }

            // Written as a comment line, so it has no effect on the server.
            iorApache.appendLine("#AddModule apachelbplugin_module");
            iorApache.appendLine("<IfModule apachelbplugin_module>");
            // Points the module at conf/loadbalancer.xml, the file uninstallApachePluginXml
            // deletes; install copies only loadbalancer.xml.example.
            iorApache.appendLine("		config-file \"" + webservinstallDir + "/conf/loadbalancer.xml\"");
            iorApache.appendLine("		locale en");
            iorApache.appendLine("</IfModule>");
            iorApache.appendLine("##END GlassFish Load-Balancer Plugin Configuration");
            iorApache.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(
                    Level.WARNING, "Cant-Update-ConfigFile", new Object[]{
                        file.getName()
                    }, ex);
            status = false;
        }
    }

    /**
     * Appends one name-based VirtualHost for the local address, with the server's own htdocs as
     * document root.
     */
    private void updateapacheV22HttpdVhostsConf() {
        File file = new File(webservinstallDir + File.separator + "conf"
                + File.separator + "extra" + File.separator
                + "httpd-vhosts.conf");

        // Create a back up of the httpd conf file and create a new file with
        // the same name.
        if (!backupFile(file)) {
            lbLogger.logMessage(
                    Level.WARNING, "config-file-changes-not-made", new Object[]{
                        file.getName()
                    });
            return;
        }

        // Refreshes localhostName and ipAddress before they are written into the VirtualHost
        // block.
        getlocalhostInfo();

        try {
            IORoutines iorApache = new IORoutines(file.getAbsolutePath());
            iorApache.init();

            iorApache.appendLine("##BEGIN GlassFish Load-Balancer Plugin Configuration");
            iorApache.appendLine("<VirtualHost " + ipAddress + ">");
            iorApache.appendLine("		ServerName " + localhostName);
            iorApache.appendLine("		DocumentRoot \"" + webservinstallDir + "/htdocs\"");
            iorApache.appendLine("</VirtualHost>");
            iorApache.appendLine("##END GlassFish Load-Balancer Plugin Configuration");
            iorApache.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(
                    Level.WARNING, "Cant-Update-ConfigFile", new Object[]{
                        file.getName()
                    }, ex);
            status = false;
        }
    }

    /**
     * Rewrites the default SSL virtual host to the local address and appends client-certificate
     * rules for the /lbconfigupdate and /getmonitordata URIs.
     */
    private void updateapacheV22HttpdSslConf() {
        File file = new File(webservinstallDir + File.separator + "conf"
                + File.separator + "extra" + File.separator
                + "httpd-ssl.conf");

        // Create a back up of the httpd conf file and create a new file with
        // the same name.
        if (!backupFile(file)) {
            lbLogger.logMessage(
                    Level.WARNING, "config-file-changes-not-made", new Object[]{
                        file.getName()
                    });
            return;
        }

        getlocalhostInfo();

        // Prefix for every Location line: "" keeps the block active, "#" turns each line into a
        // comment.
        String commentLine = "";

        try {
            IORoutines iorApache = new IORoutines(file.getAbsolutePath());
            iorApache.init();

            iorApache.findandReplace("<VirtualHost _default_:443>", "<VirtualHost " + ipAddress + ":443>");
            iorApache.findandReplace("ServerName www.example.com:443", "ServerName " + localhostName + ":443");

            iorApache.appendLine("##BEGIN GlassFish Load-Balancer Plugin Configuration");

            String serialNo = null;
            String organization = null;
            String organizationUnit = null;
            // With no imported certificate the block is written commented out with placeholder
            // values, so it stays inactive until edited by hand.
            if (skipCertImport) {
                commentLine = "#";
                // Overwrites the shared certificateFileName field, so any later use of that field
                // in this run also sees glassfish.crt.
                certificateFileName = "glassfish.crt";
                serialNo = "<SERIAL_NUMBER>";
                organization = "<ORGANIZATION>";
                organizationUnit = "<ORGANIZATION_UNIT>";
            } else {
                // Run keytool and get the serial no
                String certPrintOutput = executeCmdAndReturnOutput(new String[]{
                            jdkHome + File.separator + "bin" + File.separator + "keytool",
                            "-printcert",
                            "-file",
                            certificateFileLocation
                        });
                // Subject values come from keytool -printcert output for the same file
                // importapacheCertificate copied.
                serialNo = parseSerialNo(certPrintOutput);
                organization = parseOrganization(certPrintOutput);
                organizationUnit = parseOrganizationUnit(certPrintOutput);
            }

            // Append to the httpd conf.
            // This sets the proper SSLContext for VERIFY URI
            // /lbconfigupdate & /getmonitordata
            iorApache.appendLine(commentLine + "<Location /lbconfigupdate >");
            iorApache.appendLine(commentLine + "		SSLVerifyClient require");
            iorApache.appendLine(commentLine + "		SSLVerifyDepth 1");
            iorApache.appendLine(commentLine + "		SSLRequireSSL");
            // SSLRequire below admits a client only when the cipher name does not start with EXP-
            // or NULL- and the subject O, OU and serial equal the parsed values.
            iorApache.appendLine(commentLine + "		SSLCACertificateFile " + webservinstanceDir + "/conf/ssl.crt/" + certificateFileName);
            iorApache.appendLine(commentLine + "		SSLRequire ( %{SSL_CIPHER} !~ m/^(EXP|NULL)-/ \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_S_DN_O} eq \"" + organization + "\" \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_S_DN_OU} eq \"" + organizationUnit + "\" \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_M_SERIAL} eq \"" + serialNo + "\" )");
            iorApache.appendLine(commentLine + "</Location>");

            // Second block repeats the same rules for /getmonitordata.
            iorApache.appendLine(commentLine + "<Location /getmonitordata >");
            iorApache.appendLine(commentLine + "		SSLVerifyClient require");
            iorApache.appendLine(commentLine + "		SSLVerifyDepth 1");
            iorApache.appendLine(commentLine + "		SSLRequireSSL");
            iorApache.appendLine(commentLine + "		SSLCACertificateFile " + webservinstanceDir + "/conf/ssl.crt/" + certificateFileName);
            iorApache.appendLine(commentLine + "		SSLRequire ( %{SSL_CIPHER} !~ m/^(EXP|NULL)-/ \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_S_DN_O} eq \"" + organization + "\" \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_S_DN_OU} eq \"" + organizationUnit + "\" \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_M_SERIAL} eq \"" + serialNo + "\" )");
            iorApache.appendLine(commentLine + "</Location>");

            iorApache.appendLine("##END GlassFish Load-Balancer Plugin Configuration");
            iorApache.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(
                    Level.WARNING, "Cant-Update-ConfigFile", new Object[]{
                        file.getName()
                    }, ex);
            status = false;
        }
    }

    /**
     * Entry point for config edits, skipped by install() during an upgrade; it opens httpd.conf
     * only to check for an earlier plugin block.
     */
    public void updateapacheconfigFiles() {
        // Build the IORoutines class with the filename as an argument for the
        // httpd.conf file
        IORoutines iorHttpd = null;
        try {
            // A failure here stops all config edits and clears status, because the existing-entry
            // check below cannot run.
            iorHttpd = new IORoutines(webservinstallDir + File.separator + "conf" + File.separator + "httpd.conf");
            iorHttpd.init();
        } catch (Exception ex) {
            lbLogger.logMessage(Level.WARNING, "Cant-Update-ConfigFile",
                    new Object[]{
                        "httpd.conf"
                    }, ex);
            status = false;
            return;
        }

        // To check if the config changes exists
        if (checkForExistingConfigEntry(iorHttpd)) {
            // changes exists in httpd.conf
            lbLogger.logMessage("Config-Changes-Exist");
            // An existing entry means no file is changed at all, so running install again does not
            // append a second block.
            return;
        } else {
            boolean isV22 = false;
            // For "2.2" the helpers edit httpd.conf, httpd-vhosts.conf and httpd-ssl.conf;
            // otherwise httpd.conf and ssl.conf. MPM settings and the startup script follow in
            // both cases, each helper reopening its file.
            if (apacheServerVersion.equals("2.2")) {
                isV22 = true;
                // Update httpd.conf for 2.2
                updateapacheV22HttpdConf();

                // Update httpd-vhosts.conf
                updateapacheV22HttpdVhostsConf();

                // Update httpd-ssl.conf
                updateapacheV22HttpdSslConf();
            } else {
                // Update httpd.conf for other versions
                updateapacheHttpdConf();

                // Update to ssl.conf file
                updateapacheSslConf();
            }

            // updating the apacheHttpd mpm conf file.
            updateapacheMpmConf(isV22);

            // updating the apacheHttpd startup script
            updateapacheStartupScript();
        }
    }

    /**
     * Appends to httpd.conf everything the 2.2 path splits across three files: LoadModule, module
     * config, a VirtualHost and the two client-certificate Location blocks.
     */
    private void updateapacheHttpdConf() {
        File file = new File(webservinstallDir + File.separator + "conf" + File.separator + "httpd.conf");

        // Create a back up of the httpd conf file and create a new file with the same name.
        if (!backupFile(file)) {
            lbLogger.logMessage(Level.WARNING, "config-file-changes-not-made", new Object[]{
                        file.getName()
                    });
            return;
        }

        getlocalhostInfo();

        try {
            IORoutines iorApache = new IORoutines(file.getAbsolutePath());
            iorApache.init();

            // Append to the httpd conf.
            iorApache.appendLine("##BEGIN GlassFish Load-Balancer Plugin Configuration");

            // Only when osName starts with neither "Linux" nor "Windows" is a LoadFile line for
            // /usr/lib/libCstd.so.1 added before the module.
            if ((osName.startsWith("Linux")) || (osName.startsWith("Windows"))) {
            //none
            } else {
                iorApache.appendLine("LoadFile /usr/lib/libCstd.so.1");
            }
            if (isWindows) {
                iorApache.appendLine("LoadModule apachelbplugin_module modules/mod_loadbalancer.dll");
            } else {
                iorApache.appendLine("LoadModule apachelbplugin_module modules/mod_loadbalancer.so");
            }

            // The IfModule test names mod_apache2lbplugin.cpp here, while the 2.2 method tests
            // apachelbplugin_module.
            iorApache.appendLine("<IfModule mod_apache2lbplugin.cpp>");
            iorApache.appendLine("		config-file \"" + webservinstallDir + "/conf/loadbalancer.xml\"");
            iorApache.appendLine("		locale en");
            iorApache.appendLine("</IfModule>");

            // Uses ipAddress and localhostName set by the getlocalhostInfo call above.
            iorApache.appendLine("<VirtualHost " + ipAddress + ">");
            iorApache.appendLine("DocumentRoot \"" + webservinstallDir + "/htdocs\"");
            iorApache.appendLine("ServerName " + localhostName);
            iorApache.appendLine("</VirtualHost>");

            // Run keytool and get the serial no
            String commentLine = "";
            String serialNo = null;
            String organization = null;
            String organizationUnit = null;
            // Same skip rule as the 2.2 SSL method: placeholders, "#" prefix and
            // certificateFileName set to glassfish.crt.
            if (skipCertImport) {
                commentLine = "#";
                certificateFileName = "glassfish.crt";
                serialNo = "<SERIAL_NUMBER>";
                organization = "<ORGANIZATION>";
                organizationUnit = "<ORGANIZATION_UNIT>";
            } else {
                String certPrintOutput = executeCmdAndReturnOutput(new String[]{
                            jdkHome + File.separator + "bin" + File.separator + "keytool",
                            "-printcert",
                            "-file",
                            certificateFileLocation
                        });
                serialNo = parseSerialNo(certPrintOutput);
                organization = parseOrganization(certPrintOutput);
                organizationUnit = parseOrganizationUnit(certPrintOutput);
            }

            // Append to the httpd conf.
            // This sets the proper SSLContext for VERIFY URI /lbconfigupdate & /getmonitordata
            iorApache.appendLine(commentLine + "<Location /lbconfigupdate >");
            iorApache.appendLine(commentLine + "		SSLVerifyClient require");
            iorApache.appendLine(commentLine + "		SSLVerifyDepth 1");
            iorApache.appendLine(commentLine + "		SSLRequireSSL");
            iorApache.appendLine(commentLine + "		SSLCACertificateFile " + webservinstanceDir + "/conf/ssl.crt/" + certificateFileName);
            iorApache.appendLine(commentLine + "		SSLRequire ( %{SSL_CIPHER} !~ m/^(EXP|NULL)-/ \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_S_DN_O} eq \"" + organization + "\" \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_S_DN_OU} eq \"" + organizationUnit + "\" \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_M_SERIAL} eq \"" + serialNo + "\" )");
            iorApache.appendLine(commentLine + "</Location>");

            iorApache.appendLine(commentLine + "<Location /getmonitordata >");
            iorApache.appendLine(commentLine + "		SSLVerifyClient require");
            iorApache.appendLine(commentLine + "		SSLVerifyDepth 1");
            iorApache.appendLine(commentLine + "		SSLRequireSSL");
            iorApache.appendLine(commentLine + "		SSLCACertificateFile " + webservinstanceDir + "/conf/ssl.crt/" + certificateFileName);
            iorApache.appendLine(commentLine + "		SSLRequire ( %{SSL_CIPHER} !~ m/^(EXP|NULL)-/ \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_S_DN_O} eq \"" + organization + "\" \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_S_DN_OU} eq \"" + organizationUnit + "\" \\");
            iorApache.appendLine(commentLine + "			and %{SSL_CLIENT_M_SERIAL} eq \"" + serialNo + "\" )");
            iorApache.appendLine(commentLine + "</Location>");

            iorApache.appendLine("##END GlassFish Load-Balancer Plugin Configuration");
            iorApache.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(
                    Level.WARNING, "Cant-Update-ConfigFile", new Object[]{
                        file.getName()
                    }, ex);
            status = false;
        }
    }

    /**
     * Takes no fresh host lookup, so it relies on localhostName set by updateapacheHttpdConf,
     * which updateapacheconfigFiles runs just before it.
     */
    private void updateapacheSslConf() {
        File file = new File(webservinstallDir + File.separator + "conf" + File.separator + "ssl.conf");

        if (!backupFile(file)) {
            lbLogger.logMessage(
                    Level.WARNING, "config-file-changes-not-made", new Object[]{
                        file.getName()
                    });
            return;
        }

        try {
            IORoutines iorApache = new IORoutines(file.getAbsolutePath());
            iorApache.init();

            iorApache.findandReplace("<VirtualHost _default_:", "<VirtualHost " + localhostName + ":");
            iorApache.findandReplace("www.example.com:", localhostName + ":");
            iorApache.findandReplace("#ServerName", "ServerName");

            iorApache.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(
                    Level.WARNING, "Cant-Update-ConfigFile", new Object[]{
                        file.getName()
                    }, ex);
        }

    }

    /**
     * Edits the prefork and worker MPM sections: conf/extra/httpd-mpm.conf for 2.2, httpd.conf
     * otherwise, where the IfModule names differ as the searchString values show.
     */
    private void updateapacheMpmConf(boolean isV22) {
        IORoutines iorMpm = null;
        File file = null;
        String searchString = null;
        int matchIndex = -1;
        String confLine = null;

        // isV22 selects both the file and the section headers searched below.
        if (isV22) {
            file = new File(webservinstallDir + File.separator + "conf"
                    + File.separator + "extra" + File.separator
                    + "httpd-mpm.conf");
        } else {
            file = new File(webservinstallDir + File.separator + "conf"
                    + File.separator + "httpd.conf");
        }

        // Backup precedes loading so the original settings survive in the backup copy.
        if (!backupFile(file)) {
            lbLogger.logMessage(
                    Level.WARNING, "config-file-changes-not-made", new Object[]{
                        file.getName()
                    });
            return;
        }

        try {
            iorMpm = new IORoutines(file.getAbsolutePath());
            iorMpm.init();

            // Updating prefork section
            if (isV22) {
                searchString = "<IfModule mpm_prefork_module>";
            } else {
                searchString = "<IfModule prefork.c>";
            }

            // Index of the first line containing the header; -1 means the section is missing.
            matchIndex = iorMpm.findfirstSubStrcmp(searchString);
            if (matchIndex > -1) {
                // Walks forward from the header until a line containing "</IfModule>"; the header
                // line is not itself checked for that tag.
                do {
                    matchIndex++;
                    confLine = iorMpm.getLine(matchIndex);
                    // For example, "    StartServers    5" and "    MaxClients    150" in prefork
                    // become 1 and 1, while other lines are left as they are.
                    if (confLine.contains("StartServers")) {
                        // update the StartServers to 1
                        iorMpm.replaceLine(matchIndex, "    StartServers    1");
                    } else if (confLine.contains("MaxClients")) {
                        // update MaxClients to 1
                        iorMpm.replaceLine(matchIndex, "    MaxClients    1");
                    } else {
                        // In a do-while, continue jumps to the loop test, so unmatched lines still
                        // reach the "</IfModule>" check and end the walk.
                        continue;
                    }
                } while (!confLine.contains("</IfModule>"));
            } else {
                // Required parameters not found
                status = false;
                lbLogger.logMessage(Level.WARNING,
                        "prefork-settings-not-found", new Object[]{
                            file.getName()
                        });
            }

            // Updating worker section
            if (isV22) {
                searchString = "<IfModule mpm_worker_module>";
            } else {
                searchString = "<IfModule worker.c>";
            }

            // Worker section search repeats the prefork pattern with its own header.
            matchIndex = iorMpm.findfirstSubStrcmp(searchString);
            if (matchIndex > -1) {
                do {
                    matchIndex++;
                    confLine = iorMpm.getLine(matchIndex);
                    if (confLine.contains("StartServers")) {
                        // update the StartServers to 1
                        iorMpm.replaceLine(matchIndex, "    StartServers    1");
                    } else if (confLine.contains("MaxClients")) {
                        // update the MaxClients to 64
                        iorMpm.replaceLine(matchIndex, "    MaxClients    64");
                    } else if (confLine.contains("ThreadsPerChild")) {
                        // update the ThreadsPerChild to 64
                        iorMpm.replaceLine(matchIndex, "    ThreadsPerChild    64");
                    } else {
                        // Same do-while continue as in the prefork loop; the closing-tag test
                        // still runs.
                        continue;
                    }
                } while (!confLine.contains("</IfModule>"));
            } else {
                // A missing section clears status but does not stop the write: edits already made
                // to the other section are still saved by updateFile.
                status = false;
                lbLogger.logMessage(Level.WARNING,
                        "worker-settings-not-found", new Object[]{
                            file.getName()
                        });
            }

            // Both sections are written in one update, after both walks.
            iorMpm.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(
                    Level.WARNING, "Cant-Update-ConfigFile", new Object[]{
                        file.getName()
                    }, ex);
        }
    }

    // This method updates the Apache Startup script
    private void updateapacheStartupScript() {

        // No need to update NSS for Windows OS
        if (isWindows) {
            return;
        }
        // bin/envvars is the file apachectl reads for its environment; it is left alone on
        // Windows.
        File file = new File(webservinstallDir + File.separator + "bin" + File.separator + "envvars");

        // Create a back up of the envvars and create a new file with the same name.
        if (!backupFile(file)) {
            lbLogger.logMessage(Level.WARNING,
                    "config-file-changes-not-made", new Object[]{
                        file.getName()
                    });
            return;
        }

        try {
            IORoutines iorStartupScript = new IORoutines(file.getAbsolutePath());
            iorStartupScript.init();

            // Add LD_LIBRARY_PATH to the envvars of apache ( to load the
            // dependent libraries of the plugin )
            int matchIndex = iorStartupScript.findfirstSubStrcmp("LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:" + lbpluginInstallDir + "/lib:" + webservinstallDir + "/modules\"");
            // The exact line is searched first, so reruns do not add it twice.
            if (matchIndex == -1) {
                // Inserted just after the first line containing "LD_LIBRARY_PATH="; if that search
                // gives -1 the insert index is 0, the top of the file.
                iorStartupScript.insertLine(iorStartupScript.findfirstSubStrcmp("LD_LIBRARY_PATH=") + 1,
                        "LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:" + lbpluginInstallDir + "/lib:" + webservinstallDir + "/modules\"");
            }

            // Add the NSS parameter to the envvars of apache
            matchIndex = iorStartupScript.findfirstSubStrcmp("NSS_STRICT_NOFORK=DISABLED");
            // The NSS lines are guarded by their own search, independent of the library-path line.
            if (matchIndex == -1) {
                iorStartupScript.appendLine("NSS_STRICT_NOFORK=DISABLED");
                iorStartupScript.appendLine("export NSS_STRICT_NOFORK");
                iorStartupScript.appendLine("##Junk data export NSS_STRICT_NOFORK");
            }

            iorStartupScript.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(
                    Level.WARNING, "Cant-Update-ConfigFile", new Object[]{
                        file.getName()
                    }, ex);
            status = false;
        }
    }

    /**
     * Removes plugin entries from httpd.conf and, for 2.2, from httpd-ssl.conf and
     * httpd-vhosts.conf, then undoes the startup script change; ssl.conf on other versions is not
     * touched here.
     */
    public void revertbackapacheConfig() {
        // revert httpd.conf
        File file = new File(webservinstallDir + File.separator + "conf" + File.separator + "httpd.conf");
        // File is named through the same path pieces updateapacheHttpdConf used, so the same
        // httpd.conf is cleaned.
        removeLBEntries(file);

        // apacheServerVersion must already be set, which uninstall() does before calling this.
        if (apacheServerVersion.equals("2.2")) {
            file = new File(webservinstallDir + File.separator + "conf" + File.separator + "extra", "httpd-ssl.conf");
            removeLBEntries(file);
            file = new File(webservinstallDir + File.separator + "conf" + File.separator + "extra", "httpd-vhosts.conf");
            removeLBEntries(file);
        }
        // MPM changes are not undone; this INFO message records that they remain.
        lbLogger.logMessage(Level.INFO, "mpm-settings-not-reverted");
        revertapacheStartupScript();
    }

    /**
     * Undoes only the LD_LIBRARY_PATH line; the NSS lines appended by updateapacheStartupScript
     * stay in envvars.
     */
    private void revertapacheStartupScript() {

        if (isWindows) {
            return;
        }
        String scriptFileName = "envvars";

        try {
            IORoutines iorStartupScript = new IORoutines(webservinstallDir + "/bin/" + scriptFileName);
            iorStartupScript.init();
            int matchIndex = 0;

            // Remove LD_LIBRARY_PATH from the envvars of apache ( to load the dependent libraries of the plugin )
            matchIndex = iorStartupScript.findfirstSubStrcmp("LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:" + lbpluginInstallDir + "/lib:" + webservinstallDir + "/modules\"");
            // The removed line must match exactly, built from the same lbpluginInstallDir and
            // webservinstallDir, or nothing is removed.
            if (matchIndex != -1) {
                iorStartupScript.removeLine(matchIndex);
            }

            iorStartupScript.updateFile();
        } catch (Exception ex) {
            lbLogger.logMessage(
                    Level.WARNING, "Cant-Revert-ConfigFile", new Object[]{
                        scriptFileName
                    }, ex);
            status = false;
        }
    }

    /**
     * Runs the install steps in order and returns status; a version-check failure propagates as an
     * exception rather than a false result.
     */
    @Override
    public boolean install() throws Exception {
        // A fresh Exception passed at FINE level records the current call stack when fine logging
        // is on.
        lbLogger.logMessage(Level.FINE, "DUMPSTACK", new Exception());

        // Get the Apache Version
        this.apacheServerVersion = getApacheVersion();

        // We do not support Apache 2.2 on windows
        if (apacheServerVersion.equals("2.2") && (isWindows)) {
            lbLogger.logMessage("Skip-Apache22-Configuration");
            return true;
        }

        // Server stop comes before any module or config file is changed.
        stopapache();

        // Only a directory-creation failure returns false here; other step failures show up in the
        // returned status.
        if (!installapachePlugin()) {
            return false;
        }

        // No need to import cert if skipcert is true
        if (!skipCertImport) {
            // Import precedes the config edits, which write SSLCACertificateFile lines naming the
            // same file.
            importapacheCertificate();
        }

        // if upgrade dont add the configuration details
        if (!isUpgrade) {
            // On an upgrade the existing config entries are kept as they are.
            updateapacheconfigFiles();
        }

        // Called after all install steps, including on an upgrade.
        updateUninstallFile();

        // status reflects every step that logged a failure by clearing it.
        return status;
    }

    /**
     * Undoes install in reverse; like install, it returns true at once for version 2.2 on Windows.
     */
    @Override
    public boolean uninstall() throws Exception {
        // Get the Apache Version
        this.apacheServerVersion = getApacheVersion();

        // We do not support Apache 2.2 on windows
        if (apacheServerVersion.equals("2.2") && (isWindows)) {
            return true;
        }

        // Server stop precedes any file removal.
        stopapache();
        // Config entries are reverted before the module and its files are deleted.
        revertbackapacheConfig();

        // If skipCertImport is false ( which is default ) uninstall the certificate
        if (!skipCertImport) {
            uninstallapacheCertificate();
        }

        // Deletes the XML and DTD copies, including loadbalancer.xml, from conf.
        uninstallApachePluginXml();
        // Module and plugin directories go last.
        uninstallapachePlugin();
        // Any step that logged a failure has cleared status by this point.
        return status;
    }
}

/*
 * Runs the start end to end on a copy of the apache22 tree that Fixture builds in a temporary
 * folder. The first test checks the files install copies and the lines it writes into httpd.conf,
 * the ssl, vhosts and mpm configs and bin/envvars. The second runs uninstall on nothing but the
 * uninstall.properties that install wrote and checks that all of it is gone. installRules covers a
 * server reporting another version, a skipped certificate import, and the upgrade and
 * repeat-install rules checked through Fixture.assertUpgradeAndRepeat.
 */
package lb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApacheConfiguratorTest {

    /**
     * The files install may edit, compared with their copies in stubs/ to prove that a rejected
     * install or an upgrade left them untouched.
     */
    private static final String[] CONFIG_FILES = {
        "apache22/conf/httpd.conf", "apache22/conf/extra/httpd-ssl.conf",
        "apache22/conf/extra/httpd-vhosts.conf", "apache22/conf/extra/httpd-mpm.conf",
        "apache22/bin/envvars"
    };

    /**
     * JUnit gives each test a fresh folder, so the Fixtures of different tests never share files.
     */
    @TempDir
    Path dir;

    @Test
    void installsThePluginIntoApache() throws Exception {
        Fixture f = Fixture.apache(dir);
        // f.err holds what the start printed to standard error, so a failed install shows its
        // reason as the assertion message.
        assertEquals(0, f.start("install"), f.err);

        // The certificate lands as conf/ssl.crt/lb.crt because its name is taken from the
        // lb.certificate.file answer.
        for (String name : new String[]{"modules/mod_loadbalancer.so", "modules/errorpages/sun-http-lberror.html",
            "modules/errorpages/default-error.html", "modules/resource/lbplugin.res", "sec_db_files/lbplugin.db",
            "conf/loadbalancer.xml.example", "conf/sun-loadbalancer_1_0.dtd", "conf/sun-loadbalancer_1_1.dtd",
            "conf/sun-loadbalancer_1_2.dtd", "conf/glassfish-loadbalancer_1_3.dtd", "conf/ssl.crt/lb.crt"}) {
            assertTrue(f.exists("apache22/" + name), name);
        }
        // Both values come from InetAddress.getLocalHost, the same lookup getlocalhostInfo makes,
        // so the expected lines match whichever machine runs the test.
        String host = Fixture.localhostName();
        String ip = Fixture.ipAddress();
        String httpd = f.read("apache22/conf/httpd.conf");
        // A newline on both sides demands a whole line, so a commented-out #Include would not
        // match.
        assertTrue(httpd.contains("\nServerName " + host + ":80\n"), httpd);
        assertTrue(httpd.contains("\nInclude conf/extra/httpd-ssl.conf\n"), httpd);
        assertTrue(httpd.contains("LoadModule apachelbplugin_module modules/mod_loadbalancer.so\n"), httpd);
        assertTrue(f.read("apache22/conf/extra/httpd-vhosts.conf").contains("<VirtualHost " + ip + ">\n\t\tServerName " + host + "\n"));

        String ssl = f.read("apache22/conf/extra/httpd-ssl.conf");
        assertTrue(ssl.contains("<VirtualHost " + ip + ":443>\n"), ssl);
        assertTrue(ssl.contains("ServerName " + host + ":443\n"), ssl);
        assertTrue(ssl.contains("\n<Location /lbconfigupdate >\n"), ssl);
        // The CA file is named by its absolute path inside the server tree, not by the copy beside
        // the answers.
        assertTrue(ssl.contains("SSLCACertificateFile " + f.path("apache22/conf/ssl.crt/lb.crt") + "\n"), ssl);
        // O and OU are the owner fields of the test certificate described in Fixture.
        assertTrue(ssl.contains("%{SSL_CLIENT_S_DN_O} eq \"Example Org\""), ssl);
        assertTrue(ssl.contains("%{SSL_CLIENT_S_DN_OU} eq \"Load Balancing\""), ssl);
        // keytool prints the serial as a3f01; mod_ssl gives it in whole bytes.
        assertTrue(ssl.contains("%{SSL_CLIENT_M_SERIAL} eq \"0A3F01\" )"), ssl);

        // (?s) lets . cross newlines. The prefork block must set StartServers and MaxClients to 1,
        // and the worker block must set StartServers 1, MaxClients 64 and ThreadsPerChild 64, in
        // that order.
        assertTrue(f.read("apache22/conf/extra/httpd-mpm.conf").matches("(?s).*"
                + "<IfModule mpm_prefork_module>\n    StartServers    1\n.*    MaxClients    1\n.*</IfModule>.*"
                + "<IfModule mpm_worker_module>\n    StartServers    1\n    MaxClients    64\n.*"
                + "    ThreadsPerChild    64\n.*"));
        String envvars = f.read("apache22/bin/envvars");
        // The old LD_LIBRARY_PATH value stays first, followed by the plugin's lib folder and then
        // the server's modules folder.
        assertTrue(envvars.contains("LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:" + f.path("lbplugin") + "/lib:"
                + f.path("apache22") + "/modules\"\n"), envvars);
        assertTrue(envvars.contains("NSS_STRICT_NOFORK=DISABLED\nexport NSS_STRICT_NOFORK\n"), envvars);
        assertTrue(f.read("lbplugin/uninstall.properties").contains("lb.webserver.type=apache"));
    }

    @Test
    void uninstallsThePluginFromApacheWithTheRecordedSettings() throws Exception {
        Fixture f = Fixture.apache(dir);
        assertEquals(0, f.start("install"), f.err);
        // Only the recorded file is given, so everything uninstall needs must be among the keys
        // Configurator records.
        assertEquals(0, f.start("uninstall", f.path("lbplugin/uninstall.properties")), f.err);

        for (String name : new String[]{"conf/httpd.conf", "conf/extra/httpd-ssl.conf", "conf/extra/httpd-vhosts.conf"}) {
            // No marker line may remain, which means every BEGIN..END block was removed.
            assertFalse(f.read("apache22/" + name).contains("Load-Balancer Plugin Configuration"), name);
        }
        assertFalse(f.read("apache22/bin/envvars").contains(f.path("lbplugin")));
        for (String name : new String[]{"conf/ssl.crt/lb.crt", "conf/loadbalancer.xml.example",
            "conf/sun-loadbalancer_1_0.dtd", "conf/glassfish-loadbalancer_1_3.dtd", "modules/mod_loadbalancer.so",
            "modules/resource", "modules/errorpages", "sec_db_files"}) {
            // Whole folders that install created, such as modules/resource and sec_db_files, must
            // go along with the single files.
            assertFalse(f.exists("apache22/" + name), name);
        }
    }

    @Test
    void installRules() throws Exception {
        // Another server version: install throws before any file is changed.
        Fixture other = Fixture.apache(dir.resolve("other"));
        // apachectl is replaced by a script that reports 2.4, which the version check must reject.
        Files.writeString(dir.resolve("other/apache22/bin/apachectl"),
                "#!/bin/sh\necho 'Server version: Apache/2.4.57 (Unix)'\n");
        assertNotEquals(0, other.start("install"));
        assertTrue(other.err.contains("Unable to get the version of Apache HTTP Server 2.2.x."), other.err);
        assertTrue(other.err.contains("not supported; the plugin supports Apache HTTP Server 2.2.x."), other.err);
        // Without a modules folder, no file was copied before the rejection.
        assertFalse(other.exists("apache22/modules"));
        assertArrayEquals(Fixture.stock(CONFIG_FILES), other.read(CONFIG_FILES));

        // Certificate import skipped: the Location blocks are written commented out.
        Fixture skipped = Fixture.apache(dir.resolve("skipped"));
        skipped.answers.setProperty("lb.certificate.skipimport", "true");
        assertEquals(0, skipped.start("install"), skipped.err);
        // With the import skipped, no conf/ssl.crt folder is made.
        assertFalse(skipped.exists("apache22/conf/ssl.crt"));
        assertTrue(skipped.read("apache22/conf/httpd.conf").contains("\n#Include conf/extra/httpd-ssl.conf\n"));
        String ssl = skipped.read("apache22/conf/extra/httpd-ssl.conf");
        assertTrue(ssl.contains("\n#<Location /lbconfigupdate >\n"), ssl);
        // The commented lines keep the template's glassfish.crt path and the literal
        // <SERIAL_NUMBER> text, since no certificate was read.
        assertTrue(ssl.contains("#\t\tSSLCACertificateFile " + skipped.path("apache22") + "/conf/ssl.crt/glassfish.crt\n"), ssl);
        assertTrue(ssl.contains("#\t\t\tand %{SSL_CLIENT_M_SERIAL} eq \"<SERIAL_NUMBER>\" )\n"), ssl);

        // Upgrade and repeat each get their own Fixture, because every install changes the tree it
        // runs on.
        Fixture.assertUpgradeAndRepeat(Fixture.apache(dir.resolve("upgrade")), Fixture.apache(dir.resolve("repeat")),
                CONFIG_FILES, "apache22/modules/mod_loadbalancer.so");
    }
}

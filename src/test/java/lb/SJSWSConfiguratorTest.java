/*
 * Runs install and uninstall end to end on a copy of the webserver7 tree with instance https-web1.
 * The tests check the copied plugin files, the lines added to magnus.conf, obj.conf and startserv,
 * the library links, the certificate in the instance's database and the wadm calls recorded in
 * wadm.log. The uninstall test then expects each of these to be undone, using only the settings
 * install recorded. installRules covers a server without bin/wadm, an instance folder whose name
 * yields no config name, and the shared upgrade and repeat rules.
 */
package lb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SJSWSConfiguratorTest {

    /**
     * The instance files install may edit, compared with their copies in stubs/ after a rejected
     * install or an upgrade.
     */
    private static final String[] CONFIG_FILES = {
        "webserver7/https-web1/config/magnus.conf", "webserver7/https-web1/config/obj.conf",
        "webserver7/https-web1/bin/startserv"
    };

    @TempDir
    Path dir;

    /**
     * Needs the NSS certutil on PATH. Fixture.run sends /dev/null as input, so certutil cannot
     * hang waiting for a prompt.
     */
    private static String certificates(Fixture f) throws Exception {
        return f.run("certutil", "-L", "-d", f.path("webserver7/https-web1/config"));
    }

    @Test
    void installsThePluginIntoWebServer7() throws Exception {
        // The space in the folder name puts a space into every expected path, so commands and
        // config lines must carry such paths whole.
        Fixture f = Fixture.ws7(dir.resolve("web server"));
        assertEquals(0, f.start("install"), f.err);

        // The copied library must stay executable, or the server could not load it.
        assertTrue(Files.getPosixFilePermissions(f.dir.resolve("webserver7/plugins/lbplugin/bin/libpassthrough.so"))
                .contains(PosixFilePermission.OWNER_EXECUTE));
        for (String name : new String[]{"plugins/lbplugin/bin/libpassthrough.so",
            "plugins/lbplugin/errorpages/sun-http-lberror.html", "plugins/lbplugin/errorpages/default-error.html",
            "plugins/lbplugin/resource/lbplugin.res", "https-web1/config/loadbalancer.xml.example",
            "https-web1/config/sun-loadbalancer_1_0.dtd", "https-web1/config/sun-loadbalancer_1_1.dtd",
            "https-web1/config/sun-loadbalancer_1_2.dtd", "https-web1/config/glassfish-loadbalancer_1_3.dtd"}) {
            assertTrue(f.exists("webserver7/" + name), name);
        }
        // The certificate must be listed under the nickname s1as with trust CT,,.
        assertTrue(certificates(f).matches("(?s).*\ns1as +CT,,.*"), certificates(f));

        String magnus = f.read("webserver7/https-web1/config/magnus.conf");
        // The load-modules line must directly follow the marker line and name the library by its
        // absolute path.
        assertTrue(magnus.contains("Load-Balancer Plugin Configuration\nInit fn=\"load-modules\" shlib=\""
                + f.path("webserver7") + "/plugins/lbplugin/bin/libpassthrough.so\""), magnus);
        assertTrue(magnus.contains("\nInit fn=\"init-passthrough\"\n"), magnus);
        String obj = f.read("webserver7/https-web1/config/obj.conf");
        // The passthrough NameTrans must sit directly before the ntrans-j2ee one and point at the
        // instance's loadbalancer.xml.
        assertTrue(obj.contains("\nNameTrans fn=\"name-trans-passthrough\" name=\"lbplugin\" config-file=\""
                + f.path("webserver7/https-web1") + "/config/loadbalancer.xml\"\nNameTrans fn=\"ntrans-j2ee\""), obj);
        assertTrue(obj.contains("\n<Object ppath=\"*lbconfigupdate*\">\n"), obj);
        assertTrue(f.read("webserver7/https-web1/bin/startserv").contains(
                "LD_LIBRARY_PATH=\"${SERVER_LIB_PATH}:${SERVER_JVM_LIBPATH}:${LD_LIBRARY_PATH}:"
                + f.path("lbplugin") + "/lib\"; export LD_LIBRARY_PATH\n"));

        // The link target is checked exactly, so it must be the absolute path into lbplugin/lib,
        // as linkLibraries creates it.
        Path link = f.dir.resolve("webserver7/plugins/lbplugin/bin/liblbutil.so");
        assertEquals(f.dir.resolve("lbplugin/lib/liblbutil.so"), Files.readSymbolicLink(link));
        // web1 is the https-web1 folder name without its https- prefix; the password goes to wadm
        // through lbplugin/wspass.
        String wadm = f.read("webserver7/wadm.log");
        assertTrue(wadm.startsWith("pull-config --user=admin --password-file=" + f.path("lbplugin/wspass")
                + " --host=localhost --port=8989 --verbose --config=web1 localhost\n"), wadm);
        // The password file must be deleted once wadm has run.
        assertFalse(f.exists("lbplugin/wspass"));
        String recorded = f.read("lbplugin/uninstall.properties");
        assertTrue(recorded.contains("ws7.wsadmin.username=admin"), recorded);
        // The password is not recorded, so uninstall has to manage without ws7.wsadmin.password.
        assertFalse(recorded.contains("password"), recorded);
    }

    @Test
    void uninstallsThePluginFromWebServer7WithTheRecordedSettings() throws Exception {
        Fixture f = Fixture.ws7(dir);
        // A j2eeplugin load line that magnus.conf held before install is kept.
        String j2ee = "Init fn=\"load-modules\" shlib=\"" + f.path("webserver7")
                + "/lib/libj2eeplugin.so\" shlib_flags=\"(global|now)\"\n";
        // The line is appended to the copied magnus.conf, so the stock file plus this line is what
        // uninstall must leave.
        Files.writeString(dir.resolve("webserver7/https-web1/config/magnus.conf"), j2ee, StandardOpenOption.APPEND);
        assertEquals(0, f.start("install"), f.err);
        assertEquals(0, f.start("uninstall", f.path("lbplugin/uninstall.properties")), f.err);

        // startserv must end up identical to the stock copy.
        assertEquals(Files.readString(Path.of("stubs/webserver7/https-web1/bin/startserv")),
                f.read("webserver7/https-web1/bin/startserv"));
        assertEquals(Files.readString(Path.of("stubs/webserver7/https-web1/config/magnus.conf")) + j2ee,
                f.read("webserver7/https-web1/config/magnus.conf"));
        assertFalse(f.read("webserver7/https-web1/config/obj.conf").contains("passthrough"));
        assertFalse(certificates(f).contains("s1as"), certificates(f));
        assertFalse(f.exists("webserver7/https-web1/config/loadbalancer.xml.example"));
        assertFalse(f.exists("webserver7/https-web1/config/sun-loadbalancer_1_0.dtd"));
        // The plugin folder under the server goes, but the library in lbplugin/lib stays, because
        // only the link to it was deleted.
        assertFalse(f.exists("webserver7/plugins/lbplugin"));
        assertTrue(f.exists("lbplugin/lib/liblbutil.so"));
        // With limit -1, split keeps trailing empty pieces, so n matches give n+1 pieces: exactly
        // two pull-config calls, one from install and one from uninstall.
        assertEquals(2, f.read("webserver7/wadm.log").split("pull-config", -1).length - 1);
    }

    @Test
    void installRulesAndErrors() throws Exception {
        // No bin/wadm: not a supported version, nothing changed.
        Fixture unsupported = Fixture.ws7(dir.resolve("unsupported"));
        // Without bin/wadm the server is treated as unsupported.
        Files.delete(dir.resolve("unsupported/webserver7/bin/wadm"));
        assertNotEquals(0, unsupported.start("install"));
        assertTrue(unsupported.err.contains("not supported; the plugin supports Oracle iPlanet Web Server"),
                unsupported.err);
        // No plugins folder means the rejection came before any copy.
        assertFalse(unsupported.exists("webserver7/plugins"));
        assertArrayEquals(Fixture.stock(CONFIG_FILES), unsupported.read(CONFIG_FILES));

        // An instance folder not named https-*: no config name for pull-config, install fails.
        Fixture unnamed = Fixture.ws7(dir.resolve("unnamed"));
        Files.move(dir.resolve("unnamed/webserver7/https-web1"), dir.resolve("unnamed/webserver7/web1"));
        // The answers must point at the renamed folder, or install would look for the old one.
        unnamed.answers.setProperty("lb.webserver.instancedir", unnamed.path("webserver7/web1"));
        // Exit code 1 means install ran and failed; bad arguments would give 2.
        assertEquals(1, unnamed.start("install"));
        // logged holds the message keys that Fixture's handler caught during this start.
        assertTrue(unnamed.logged.contains("unable-to-get-config-name"), unnamed.logged.toString());
        // No wadm.log means pull-config was never called.
        assertFalse(unnamed.exists("webserver7/wadm.log"));

        // Fresh trees for upgrade and repeat, for the same reason as in the Apache test.
        Fixture.assertUpgradeAndRepeat(Fixture.ws7(dir.resolve("upgrade")), Fixture.ws7(dir.resolve("repeat")),
                CONFIG_FILES, "webserver7/plugins/lbplugin/bin/libpassthrough.so");
    }
}

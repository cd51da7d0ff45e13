package lb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * A copy of a web server stand-in and of the plugin folder in a temporary folder, the PEM
 * certificate src/test/resources/lb.crt (owner CN=lbhost, OU=Load Balancing, O=Example Org;
 * serial number a3f01), the answers for them, and the start run on those answers.
 */
final class Fixture {

    final Path dir;
    final Properties answers = new Properties();
    /** The message keys logged during the last start. */
    final List<String> logged = new ArrayList<String>();
    String err;

    private Fixture(Path dir, String server, String instance) throws Exception {
        this.dir = Files.createDirectories(dir);
        copy(Paths.get("stubs", server), dir.resolve(server));
        copy(Paths.get("stubs", "lbplugin"), dir.resolve("lbplugin"));
        Files.copy(Paths.get("src/test/resources/lb.crt"), dir.resolve("lb.crt"));
        answers.setProperty("lb.plugin.installdir", path("lbplugin"));
        answers.setProperty("lb.webserver.installdir", path(server));
        answers.setProperty("lb.webserver.instancedir", path(instance));
        answers.setProperty("lb.certificate.file", path("lb.crt"));
    }

    static Fixture apache(Path dir) throws Exception {
        Fixture fixture = new Fixture(dir, "apache22", "apache22");
        fixture.answers.setProperty("lb.webserver.type", "apache");
        return fixture;
    }

    static Fixture ws7(Path dir) throws Exception {
        Fixture fixture = new Fixture(dir, "webserver7", "webserver7/https-web1");
        fixture.answers.setProperty("lb.webserver.type", "ws7");
        fixture.answers.setProperty("ws7.wsadmin.username", "admin");
        fixture.answers.setProperty("ws7.wsadmin.host", "localhost");
        fixture.answers.setProperty("ws7.wsadmin.port", "8989");
        fixture.answers.setProperty("ws7.wsadmin.password", "adminpass");
        return fixture;
    }

    String path(String name) {
        return dir.resolve(name).toString();
    }

    String read(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    /** Reads each of the named files. */
    String[] read(String[] names) throws Exception {
        String[] contents = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            contents[i] = read(names[i]);
        }
        return contents;
    }

    /** Reads each of the named files as the stand-ins in stubs/ hold them. */
    static String[] stock(String[] names) throws Exception {
        String[] contents = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            contents[i] = Files.readString(Paths.get("stubs", names[i]));
        }
        return contents;
    }

    /**
     * Checks the rules both configurators keep: an upgrade refreshes pluginFile and leaves the
     * config files as they were, and a second install onto an installed server changes none.
     */
    static void assertUpgradeAndRepeat(Fixture upgrade, Fixture repeat, String[] configFiles, String pluginFile)
            throws Exception {
        upgrade.answers.setProperty("lb.upgrade", "true");
        assertEquals(0, upgrade.start("install"), upgrade.err);
        assertTrue(upgrade.exists(pluginFile));
        assertArrayEquals(stock(configFiles), upgrade.read(configFiles));

        assertEquals(0, repeat.start("install"), repeat.err);
        String[] installed = repeat.read(configFiles);
        assertEquals(0, repeat.start("install"), repeat.err);
        assertTrue(repeat.logged.contains("Config-Changes-Exist"));
        assertArrayEquals(installed, repeat.read(configFiles));
    }

    boolean exists(String name) {
        return Files.exists(dir.resolve(name));
    }

    /**
     * Runs the start with command on the answers, or on the answers files given, and returns
     * its exit code.
     */
    int start(String command, String... answersFiles) throws Exception {
        if (answersFiles.length == 0) {
            try (Writer writer = new FileWriter(path("answers.properties"))) {
                answers.store(writer, null);
            }
            answersFiles = new String[]{path("answers.properties")};
        }
        String[] args = new String[answersFiles.length + 1];
        args[0] = command;
        System.arraycopy(answersFiles, 0, args, 1, answersFiles.length);
        Handler keys = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger("lb");
        logger.addHandler(keys);
        PrintStream stderr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            return Main.run(args);
        } finally {
            System.setErr(stderr);
            logger.removeHandler(keys);
            err = captured.toString();
        }
    }

    static String localhostName() throws Exception {
        return InetAddress.getLocalHost().getHostName();
    }

    static String ipAddress() throws Exception {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /** Runs a command in the fixture's folder and returns what it printed. */
    String run(String... cmd) throws Exception {
        Process process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectInput(new File("/dev/null")).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                Files.copy(source, to.resolve(from.relativize(source)), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}

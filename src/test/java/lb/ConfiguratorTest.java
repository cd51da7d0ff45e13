/*
 * Checks single Configurator helpers and how Main handles its command line, without running a full
 * install.
 */
package lb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfiguratorTest {

    @TempDir
    Path dir;

    @Test
    void removeLBEntriesRemovesEveryBlockAndLeavesAnUnclosedOne() throws Exception {
        // This instance has no settings, because removeLBEntries and executeCmd need none.
        Configurator configurator = new ApacheConfigurator();
        Path conf = dir.resolve("two.conf");
        Files.writeString(conf, "a\n##BEGIN Load-Balancer Plugin Configuration\nb\n##END Load-Balancer Plugin Configuration\n"
                + "c\n##BEGIN Load-Balancer Plugin Configuration\nd\n##END Load-Balancer Plugin Configuration\ne\n");
        // In the first block the BEGIN line, b and END are removed; the search then finds the
        // second BEGIN, which leaves a, c and e.
        configurator.removeLBEntries(conf.toFile());
        assertEquals("a\nc\ne\n", Files.readString(conf));
        assertTrue(configurator.status);

        // With no END line, the loop removes BEGIN and b and then reads past the last line. The
        // exception is caught before updateFile, so the file stays as it was and status is
        // cleared.
        String unclosed = "a\n##BEGIN Load-Balancer Plugin Configuration\nb\n";
        Files.writeString(conf, unclosed);
        configurator.removeLBEntries(conf.toFile());
        assertEquals(unclosed, Files.readString(conf));
        assertFalse(configurator.status);
    }

    @Test
    void executeCmdClearsStatusWhenACommandFails() {
        Configurator failed = new SJSWSConfigurator();
        failed.executeCmd(new String[]{"/bin/sh", "-c", "exit 3"});
        assertFalse(failed.status);

        Configurator missing = new SJSWSConfigurator();
        // A path that does not exist makes ProcessBuilder.start throw, which is a separate path
        // from a non-zero exit.
        missing.executeCmd(new String[]{dir.resolve("no-such-command").toString()});
        assertFalse(missing.status);
    }

    @Test
    void startRejectsAWrongCommandLine() throws Exception {
        // Too few arguments, an unknown command and an unknown server type each give exit code 2;
        // the iis case is only rejected after the answers file has been read.
        assertEquals(2, Main.run(new String[]{"install"}));
        assertEquals(2, Main.run(new String[]{"remove", "answers.properties"}));
        Path answers = Files.writeString(dir.resolve("answers.properties"), "lb.webserver.type=iis\n");
        assertEquals(2, Main.run(new String[]{"install", answers.toString()}));
    }
}

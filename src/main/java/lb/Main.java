package lb;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

/**
 * The start: does the installer's part. It reads the answers files (a later file overrides an
 * earlier one) into a WizardState, creates the configurator for the web server they name and
 * runs install or uninstall on it.
 *
 * Usage: lb.Main install|uninstall ANSWERS_FILE...
 */
public class Main {

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Returns the exit code: 0 only when install or uninstall returned true.
     */
    static int run(String[] args) {
        if (args.length < 2 || !(args[0].equals("install") || args[0].equals("uninstall"))) {
            System.err.println("usage: lb.Main install|uninstall ANSWERS_FILE...");
            return 2;
        }
        try {
            Properties answers = new Properties();
            for (int i = 1; i < args.length; i++) {
                try (Reader reader = new FileReader(args[i])) {
                    answers.load(reader);
                }
            }
            WizardState wizardstate = new WizardState(answers);
            String type = wizardstate.getData("lb.webserver.type");
            Configurator configurator;
            if ("apache".equals(type)) {
                configurator = new ApacheConfigurator();
            } else if ("ws7".equals(type)) {
                configurator = new SJSWSConfigurator();
            } else {
                System.err.println("lb.webserver.type must be apache or ws7, not " + type);
                return 2;
            }
            configurator.setWizardState(wizardstate);
            boolean result = args[0].equals("install") ? configurator.install() : configurator.uninstall();
            System.out.println(args[0] + (result ? " succeeded" : " failed"));
            return result ? 0 : 1;
        } catch (Exception ex) {
            System.err.println(args[0] + " failed: " + ex.getMessage());
            if (ex.getCause() != null) {
                System.err.println("cause: " + ex.getCause().getMessage());
            }
            return 1;
        }
    }
}

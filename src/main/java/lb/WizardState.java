package lb;

import java.util.Properties;

/**
 * The installer's answers, read from an answers file: each key, such as ws7.wsadmin.username,
 * gives the value the user chose.
 */
public class WizardState {

    private final Properties answers;

    public WizardState(Properties answers) {
        this.answers = answers;
    }

    /**
     * Returns the answer for key, or null when the answers do not hold it.
     */
    public String getData(String key) {
        return answers.getProperty(key);
    }
}

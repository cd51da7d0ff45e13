package lb;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up the installer's messages by key in the lb.LocalStrings bundle.
 */
public class StringManager {

    private final ResourceBundle bundle;

    public StringManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns the message for key with {0}, {1}, ... filled from args.
     */
    public String getString(String key, Object[] args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}

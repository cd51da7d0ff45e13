package lb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A text file held as lines: init reads it, the edit methods change the lines in memory and
 * updateFile writes them back.
 */
public class IORoutines {

    private final Path path;

    private List<String> lines = new ArrayList<String>();

    public IORoutines(String fileName) {
        this.path = new File(fileName).toPath();
    }

    /**
     * Reads the file. A file that does not exist yet reads as empty and is created by updateFile.
     */
    public void init() throws IOException {
        lines = Files.exists(path) ? new ArrayList<String>(Files.readAllLines(path)) : new ArrayList<String>();
    }

    public void findandReplace(String find, String replace) {
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, lines.get(i).replace(find, replace));
        }
    }

    public void appendLine(String line) {
        lines.add(line);
    }

    /**
     * Inserts line before the line at index.
     */
    public void insertLine(int index, String line) {
        lines.add(index, line);
    }

    public void replaceLine(int index, String line) {
        lines.set(index, line);
    }

    public void removeLine(int index) {
        lines.remove(index);
    }

    public String getLine(int index) {
        return lines.get(index);
    }

    /**
     * Returns the index of the first line containing text, or -1.
     */
    public int findfirstSubStrcmp(String text) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first line equal to text, or -1.
     */
    public int findfirstStrcmp(String text) {
        return lines.indexOf(text);
    }

    public void updateFile() throws IOException {
        Files.write(path, lines);
    }

    /**
     * Deletes dir with all it holds. A symbolic link is deleted itself, never what it points to.
     */
    public static void deleteDirectory(File dir) throws IOException {
        File[] children = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        Files.deleteIfExists(dir.toPath());
    }
}

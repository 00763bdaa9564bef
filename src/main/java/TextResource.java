import java.io.IOException;
import java.io.InputStream;

// The texts of a resource file, one "key=text" line each.
public final class TextResource {
    String text = "";

    public TextResource(String path) {
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            int ch;
            while ((ch = in.read()) != -1) {
                buffer.append((char) ch);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.text = buffer.toString();
    }

    // the text of the line that starts with key and '=', or "" when there is none
    public final String getString(String key) {
        int start = ("\n" + this.text).indexOf("\n" + key + "=");
        if (start == -1) {
            return "";
        }
        start += key.length() + 1;
        int end = this.text.indexOf('\n', start);
        if (end == -1) {
            end = this.text.length();
        }
        return this.text.substring(start, end).trim();
    }
}

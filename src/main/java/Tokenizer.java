// Splits a string into the tokens between a delimiter, such as the "n#size#size..." headers.
public final class Tokenizer {
    String text;
    int position = 0;
    boolean finished;

    public Tokenizer(String text) {
        this.text = text;
        this.finished = text.length() == 0;
    }

    // the text up to the next delimiter, or to the end
    public final String nextToken(char delimiter) {
        int end = this.text.indexOf(delimiter, this.position);
        if (end == -1) {
            end = this.text.length();
        }
        String token = this.text.substring(this.position, end);
        this.position = end + 1;
        this.finished = this.position >= this.text.length();
        return token;
    }
}

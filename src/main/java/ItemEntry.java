import java.util.Vector;

/**
 * One ranking entry: the name, the hero and the score (fields[2]) given at the ranking challenge.
 * It is stored as each field's length, a colon and the field, so any text comes back unchanged.
 */
final class ItemEntry {
    private String[] fields;

    ItemEntry(String[] fields) {
        this.fields = fields;
    }

    static String[] parse(String s) {
        Vector fields = new Vector();
        int start = 0;
        while (start < s.length()) {
            int colon = s.indexOf(':', start);
            // The digits before the colon are the field's length, so a field may itself hold
            // colons: "3:a:b" parses to the single field "a:b".
            int end = colon + 1 + Integer.parseInt(s.substring(start, colon));
            fields.addElement(s.substring(colon + 1, end));
            // Each field ends exactly where the next length begins, so fields are never split on a
            // separator.
            start = end;
        }
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /** The whole entry in its stored form; parse gives the fields back. */
    String toSaveString() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < fields.length; ++i) {
            text.append(fields[i].length()).append(':').append(fields[i]);
        }
        return text.toString();
    }

    int getScore() {
        // Call only once the score is in; newRankingEntry leaves fields[2] empty, and parseInt
        // throws NumberFormatException on it.
        return Integer.parseInt(fields[2]);
    }
}

final class ItemEntry {
    private String[] fields;
    ItemEntry(String[] f) { fields = f; }
    static String[] parse(String s) { return new String[] {s, "", "0"}; }
    String getName() { return fields[0]; }
    int getScore() { return 0; }
}

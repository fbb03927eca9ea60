final class NameInput {
    static String[] getSelectedNames() { return new String[] {"", "", ""}; }
}

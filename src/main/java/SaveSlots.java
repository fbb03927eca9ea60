final class SaveSlots {
    static byte[] current = new byte[1];
    static byte[] load() { return new byte[1]; }
}

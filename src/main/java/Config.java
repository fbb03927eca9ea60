final class Config {
    static byte[] settings = new byte[1];
    static void apply() { }
}

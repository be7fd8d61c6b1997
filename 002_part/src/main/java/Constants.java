/**
 * Holds two shared static arrays: an int pair and two strings.
 */
interface Constants {
    static int[] pairs = new int[] {2, 1};
    static String[] encodedNames = new String[]{"macckBa", "Ykpa\u0407hcjka"};
}

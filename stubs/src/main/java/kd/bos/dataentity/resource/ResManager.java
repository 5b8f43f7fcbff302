// Stand-in for the host platform (kd.bos): localized texts; here every text is its own translation.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}

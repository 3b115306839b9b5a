/*
 * Exposes one custom permission name as a string constant.
 */
package jp.fenritor.ussy.utsuserundesu;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.fenritor.ussy.utsuserundesu.permission.C2D_MESSAGE";
    }
}

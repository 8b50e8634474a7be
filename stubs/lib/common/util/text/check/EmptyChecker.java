// Stand-in for the outside utility lib.common.util.text.check.EmptyChecker (isEmpty of a String).
package lib.common.util.text.check;

public class EmptyChecker {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

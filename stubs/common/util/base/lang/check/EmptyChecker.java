// Stand-in for the outside utility common.util.base.lang.check.EmptyChecker: null, or an empty string.
package common.util.base.lang.check;

public class EmptyChecker {
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0;
    }
}

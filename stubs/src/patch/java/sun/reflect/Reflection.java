// Part of the host stand-in for IntelliJ IDEA 7: Java 17 lacks sun.reflect.Reflection, which the API jar's IconLoader calls.
package sun.reflect;

public class Reflection {
    public static Class<?> getCallerClass(int depth) {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.skip(depth).findFirst().map(StackWalker.StackFrame::getDeclaringClass).orElse(null));
    }
}

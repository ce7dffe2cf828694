// Part of the host stand-in for IntelliJ IDEA 7: makes concrete objects of IDEA's abstract classes and interfaces.
package ideastub;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.jar.asm.Opcodes;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.matcher.ElementMatchers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses a stand-in's abstract class (or an API interface) at run time. The members the stand-in writes run as
 * written; every other abstract member fails loudly with its name, so nothing answers silently.
 */
public class Stub {
    private static final Map<String, Class<?>> classes = new HashMap<>();

    /** What every member the stand-in does not write does. */
    @RuntimeType
    public static Object missing(@Origin String method) {
        throw new UnsupportedOperationException("not in the IDEA stand-in: " + method);
    }

    public static synchronized Class<?> type(Class<?> base, Class<?>... interfaces) {
        String key = base.getName() + java.util.Arrays.toString(interfaces);
        Class<?> type = classes.get(key);
        if (type == null) {
            // Described from the class files, so signatures naming classes that IDEA's runtime lacks need not load.
            TypePool pool = new TypePool.Default(new TypePool.CacheProvider.Simple(), ClassFileLocator.ForClassLoader.of(base.getClassLoader()), TypePool.Default.ReaderMode.FAST) {
                protected Resolution doDescribe(String name) {
                    Resolution resolution = super.doDescribe(name);
                    return resolution.isResolved() ? resolution
                            : new Resolution.Simple(new TypeDescription.Latent(name, Opcodes.ACC_PUBLIC, TypeDescription.Generic.OBJECT));
                }
            };
            List<TypeDescription> described = new ArrayList<>();
            for (Class<?> i : interfaces) described.add(pool.describe(i.getName()).resolve());
            type = new ByteBuddy().subclass(pool.describe(base.getName()).resolve(), ConstructorStrategy.Default.IMITATE_SUPER_CLASS_PUBLIC)
                    .implement(described)
                    .method(ElementMatchers.isAbstract()).intercept(MethodDelegation.to(Stub.class))
                    .make().load(base.getClassLoader(), ClassLoadingStrategy.Default.INJECTION).getLoaded();
            classes.put(key, type);
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> base, Object... args) {
        Class<?> type = base.isInterface() ? type(Object.class, base) : type(base);
        try {
            for (Constructor<?> c : type.getDeclaredConstructors()) {
                if (c.getParameterCount() == args.length && fits(c.getParameterTypes(), args)) {
                    c.setAccessible(true);
                    return (T) c.newInstance(args);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException("no constructor of " + base + " for " + args.length + " arguments");
    }

    /** The class an object stands for: the stand-in's own class, not the generated one. */
    public static String name(Object o) {
        Class<?> c = o.getClass();
        return (c.getName().contains("$ByteBuddy$") ? c.getSuperclass() : c).getName();
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == char.class) return Character.class;
        return Object.class;
    }
}

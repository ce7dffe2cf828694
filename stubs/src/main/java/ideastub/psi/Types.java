// Part of the host stand-in for IntelliJ IDEA 7's Java PSI: types (the API's PsiType constants, PsiArrayType, a PsiClassType stand-in) and the JDK's classes.
package ideastub.psi;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.VoidType;
import com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.github.javaparser.resolution.types.ResolvedType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import ideastub.Host;
import ideastub.Stub;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts three kinds of type into PSI types: JavaParser type nodes, the symbol solver's resolved
 * types and reflection's types. Primitives map to the PsiType constants, and arrays wrap their
 * converted component. Every other type becomes a ClassType, which keeps the raw qualified name
 * for resolving and the full canonical text for equality. JDK classes, with their methods,
 * parameters and modifiers, are read by reflection, with constructors and methods cached per
 * class. The symbol solver's ancestor lists answer the inheritance and assignment checks.
 */
public class Types {
    static PsiType primitive(String name) {
        switch (name) {
            case "int": return PsiType.INT;
            case "boolean": return PsiType.BOOLEAN;
            case "char": return PsiType.CHAR;
            case "long": return PsiType.LONG;
            case "double": return PsiType.DOUBLE;
            case "float": return PsiType.FLOAT;
            case "short": return PsiType.SHORT;
            case "byte": return PsiType.BYTE;
            case "void": return PsiType.VOID;
            default: return null;
        }
    }

    public static PsiClassType classType(String qualifiedName) {
        return Stub.of(ClassType.class, qualifiedName, qualifiedName);
    }

    /** The type a declaration's type element names, resolved where it stands. */
    static PsiType of(Type t) {
        if (t instanceof PrimitiveType || t instanceof VoidType) return primitive(t.asString());
        if (t instanceof ArrayType) return new PsiArrayType(of(((ArrayType) t).getComponentType()));
        try {
            return of(Psi.facade().convertToUsage(t));
        } catch (RuntimeException e) {
            String text = t.asString();
            return Stub.of(ClassType.class, text, text);
        }
    }

    /** The type of an expression, or null when the symbol solver cannot tell. */
    static PsiType typeOf(Expression e) {
        try {
            return of(Psi.facade().getType(e));
        } catch (RuntimeException | StackOverflowError x) {
            return null;
        }
    }

    static PsiType of(ResolvedType r) {
        if (r.isVoid()) return PsiType.VOID;
        if (r.isPrimitive()) return primitive(r.describe());
        if (r.isNull()) return PsiType.NULL;
        if (r.isArray()) return new PsiArrayType(of(r.asArrayType().getComponentType()));
        if (r.isReferenceType()) return Stub.of(ClassType.class, r.asReferenceType().getQualifiedName(), r.describe());
        if (r.isTypeVariable()) return Stub.of(ClassType.class, r.describe(), r.describe());
        return null;
    }

    /** A type a JDK member declares, generic as IDEA reads it from the class file. */
    static PsiType of(java.lang.reflect.Type t) {
        if (t instanceof Class && ((Class<?>) t).isPrimitive()) return primitive(t.getTypeName());
        if (t instanceof Class && ((Class<?>) t).isArray()) return new PsiArrayType(of(((Class<?>) t).getComponentType()));
        if (t instanceof GenericArrayType) return new PsiArrayType(of(((GenericArrayType) t).getGenericComponentType()));
        java.lang.reflect.Type raw = t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t;
        return Stub.of(ClassType.class, raw.getTypeName().replace('$', '.'), t.getTypeName().replace('$', '.').replace(", ", ","));
    }

    /** The qualified names of every class and interface above the named one. */
    static Set<String> ancestors(String name) {
        Set<String> out = new HashSet<>();
        try {
            ResolvedReferenceTypeDeclaration d = Psi.solver.solveType(name);
            d.getAllAncestors().forEach(a -> out.add(a.getQualifiedName()));
        } catch (RuntimeException e) {
            // an unknown class has none known
        }
        return out;
    }

    /** A class type by the qualified name of its class (canonical text with type arguments, if any). */
    public abstract static class ClassType extends PsiClassType {
        final String name;
        final String canonical;

        public ClassType(String name, String canonical) {
            this.name = name;
            this.canonical = canonical;
            myLanguageLevel = LanguageLevel.JDK_1_5;
        }

        public PsiClass resolve() {
            return Psi.manager.findClass(name, null);
        }

        public String getClassName() {
            return name.substring(name.lastIndexOf('.') + 1);
        }

        /**
         * This is always empty here, even for a canonical text such as
         * java.util.List<java.lang.String>, whereas IDEA's PsiClassType gives the type arguments.
         */
        public PsiType[] getParameters() {
            return PsiType.EMPTY_ARRAY;
        }

        public String getPresentableText() {
            return canonical.replaceAll("\\b(?:[a-z_$][\\w$]*\\.)+([A-Za-z_$][\\w$]*)", "$1").replaceAll("\\b(?:[A-Z][\\w$]*\\.)+([A-Z][\\w$]*)", "$1");
        }

        public String getCanonicalText() {
            return canonical;
        }

        public boolean equalsToText(String text) {
            return canonical.equals(text);
        }

        public GlobalSearchScope getResolveScope() {
            return GlobalSearchScope.allScope(Host.project);
        }

        public LanguageLevel getLanguageLevel() {
            return myLanguageLevel;
        }

        public boolean equals(Object o) {
            return o instanceof ClassType && ((ClassType) o).canonical.equals(canonical);
        }

        public int hashCode() {
            return canonical.hashCode();
        }

        /** Java's assignment rules for a class type on the left: null, boxing of a primitive, arrays to Object, subclasses. */
        public boolean isAssignableFrom(PsiType type) {
            if (type == PsiType.NULL) return true;
            if (type instanceof PsiPrimitiveType) return type != PsiType.VOID && isAssignableFrom(classType(((PsiPrimitiveType) type).getBoxedTypeName()));
            if (type instanceof PsiArrayType) return name.equals("java.lang.Object") || name.equals("java.lang.Cloneable") || name.equals("java.io.Serializable");
            if (!(type instanceof ClassType)) return false;
            String other = ((ClassType) type).name;
            // Only raw class names are compared here, so type arguments never block an assignment,
            // whereas IDEA also checks them.
            return other.equals(name) || name.equals("java.lang.Object") || ancestors(other).contains(name);
        }
    }

    /** A class of the JDK, known by reflection: its name, kind, ancestry, constructors and methods. */
    public abstract static class JdkClass implements PsiClass {
        final Class<?> type;
        private PsiMethod[] methods;

        public JdkClass(Class<?> type) {
            this.type = type;
        }

        public String getQualifiedName() {
            return type.getName().replace('$', '.');
        }

        public String getName() {
            return type.getSimpleName();
        }

        public boolean isInterface() {
            return type.isInterface();
        }

        public boolean isInheritor(PsiClass base, boolean deep) {
            // The deep flag is ignored here, so any ancestor counts, whereas IDEA with deep set to
            // false accepts only a direct superclass or interface.
            return base.getQualifiedName() != null && ancestors(getQualifiedName()).contains(base.getQualifiedName());
        }

        /** The superclass (java.lang.Object for an interface), then the interfaces. */
        public PsiClass[] getSupers() {
            List<Class<?>> supers = new ArrayList<>(Arrays.asList(type.getInterfaces()));
            if (type != Object.class) supers.add(0, type.isInterface() ? Object.class : type.getSuperclass());
            List<PsiClass> out = new ArrayList<>();
            for (Class<?> s : supers) out.add(Psi.manager.findClass(s.getName(), null));
            return out.toArray(PsiClass.EMPTY_ARRAY);
        }

        /** As the class file has them: constructors and methods, any access, no synthetic ones. */
        public PsiMethod[] getMethods() {
            if (methods == null) {
                List<Executable> members = new ArrayList<>(Arrays.asList(type.getDeclaredConstructors()));
                members.addAll(Arrays.asList(type.getDeclaredMethods()));
                List<PsiMethod> out = new ArrayList<>();
                for (Executable m : members) if (!m.isSynthetic()) out.add(Stub.of(JdkMethod.class, this, m));
                methods = out.toArray(PsiMethod.EMPTY_ARRAY);
            }
            return methods;
        }

        public PsiMethod[] getConstructors() {
            return Arrays.stream(getMethods()).filter(PsiMethod::isConstructor).toArray(PsiMethod[]::new);
        }

        public PsiMethod[] getAllMethods() {
            return Kinds.allMethods(this);
        }

        public PsiMethod[] findMethodsByName(String name, boolean checkBases) {
            return Kinds.methodsNamed(this, name, checkBases);
        }

        public String toString() {
            return "PsiClass:" + getName();
        }
    }

    /** The method of a JDK class that the symbol solver found by reflection, as that class answers it; null for a class not known by its name. */
    static PsiMethod jdkMethod(ResolvedMethodDeclaration d) {
        PsiClass c = Psi.manager.findClass(d.declaringType().getQualifiedName(), null);
        if (c instanceof JdkClass) {
            for (PsiMethod m : c.findMethodsByName(d.getName(), false)) {
                Executable e = ((JdkMethod) m).member;
                if (e instanceof Method && MethodType.methodType(((Method) e).getReturnType(), e.getParameterTypes()).toMethodDescriptorString().equals(d.toDescriptor())) return m;
            }
        }
        return null;
    }

    /** The class file of a JDK class: the stand-in has no file system for the JDK's class files, so it has no virtual file. */
    public abstract static class JdkFile implements PsiFile {
        static final PsiFile INSTANCE = Stub.of(JdkFile.class);

        public Project getProject() {
            return Host.project;
        }

        public VirtualFile getVirtualFile() {
            return null;
        }
    }

    /** A constructor or method of a JDK class: its name, modifiers, parameter and return types. */
    public abstract static class JdkMethod implements PsiMethod {
        final JdkClass owner;
        final Executable member;
        private PsiModifierList modifiers;
        private PsiParameterList parameters;

        public JdkMethod(JdkClass owner, Executable member) {
            this.owner = owner;
            this.member = member;
        }

        public String getName() {
            return isConstructor() ? owner.getName() : member.getName();
        }

        public boolean isConstructor() {
            return member instanceof Constructor;
        }

        public PsiType getReturnType() {
            return isConstructor() ? null : of(((Method) member).getGenericReturnType());
        }

        public PsiClass getContainingClass() {
            return owner;
        }

        public PsiFile getContainingFile() {
            return JdkFile.INSTANCE;
        }

        public PsiManager getManager() {
            return Psi.manager;
        }

        public PsiModifierList getModifierList() {
            if (modifiers == null) modifiers = Stub.of(JdkModifiers.class, member.getModifiers());
            return modifiers;
        }

        public boolean hasModifierProperty(String name) {
            return getModifierList().hasModifierProperty(name);
        }

        public PsiParameterList getParameterList() {
            if (parameters == null) parameters = Stub.of(JdkParameters.class, member);
            return parameters;
        }

        public String toString() {
            return "PsiMethod:" + getName();
        }
    }

    /** The parameters of a JDK class's constructor or method, each known by its type. */
    public abstract static class JdkParameters implements PsiParameterList {
        final PsiParameter[] parameters;

        public JdkParameters(Executable member) {
            List<PsiParameter> out = new ArrayList<>();
            for (java.lang.reflect.Type t : member.getGenericParameterTypes()) out.add(Stub.of(JdkParameter.class, of(t)));
            parameters = out.toArray(PsiParameter.EMPTY_ARRAY);
        }

        public PsiParameter[] getParameters() {
            return parameters;
        }

        public int getParametersCount() {
            return parameters.length;
        }
    }

    /** The modifiers of a JDK class's member, read as IDEA reads them. */
    public abstract static class JdkModifiers implements PsiModifierList {
        final int modifiers;

        public JdkModifiers(Integer modifiers) {
            this.modifiers = modifiers;
        }

        public boolean hasModifierProperty(String name) {
            if (name.equals(PsiModifier.PACKAGE_LOCAL)) return (modifiers & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE)) == 0;
            return Arrays.asList(Modifier.toString(modifiers).split(" ")).contains(name);
        }
    }

    /** A parameter of a JDK class's member: its type. */
    public abstract static class JdkParameter implements PsiParameter {
        final PsiType type;

        public JdkParameter(PsiType type) {
            this.type = type;
        }

        public PsiType getType() {
            return type;
        }

        public PsiManager getManager() {
            return Psi.manager;
        }
    }
}

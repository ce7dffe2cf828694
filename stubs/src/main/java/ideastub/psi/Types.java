// Part of the host stand-in for IntelliJ IDEA 7's Java PSI: types (the API's PsiType constants, PsiArrayType, a PsiClassType stand-in) and the JDK's classes.
package ideastub.psi;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.VoidType;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.github.javaparser.resolution.types.ResolvedType;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import ideastub.Host;
import ideastub.Stub;

import java.util.HashSet;
import java.util.Set;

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
            return other.equals(name) || name.equals("java.lang.Object") || ancestors(other).contains(name);
        }
    }

    /** A class of the JDK, known by reflection: its name and kind, enough for types to resolve to it. */
    public abstract static class JdkClass implements PsiClass {
        final Class<?> type;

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
            return base.getQualifiedName() != null && ancestors(getQualifiedName()).contains(base.getQualifiedName());
        }

        public String toString() {
            return "PsiClass:" + getName();
        }
    }
}

/*
 * Generates a no-argument constructor body for a generated class from its field configurations. It
 * calls the superclass's no-argument constructor. Then, for each configured field that has both a
 * resolved Java type and a matching field declared on the generated type, it assigns a new
 * ArrayList or HashMap to List and Map fields, or the configured default parsed into the field's
 * type. Descriptors are collected when the appender is built, while defaults are parsed as the
 * bytecode is written, so a malformed number fails class generation rather than construction.
 */
package eu.bratavex.uoamonitorservice.utils;

import eu.bratavex.uoamonitorservice.configuration.schema.FieldConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.scaffold.InstrumentedType;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.implementation.bytecode.ByteCodeAppender;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;
import net.bytebuddy.jar.asm.Type;

public class DefaultConstructorImpl implements Implementation {

    private final Class<?> superClass;
    private final List<FieldConfig> fields;
    /**
     * Keyed by field name; a field without an entry here is skipped by the constructor.
     */
    private final Map<String, Class<?>> resolvedTypes;

    public DefaultConstructorImpl(Class<?> superClass,
                                  List<FieldConfig> fields,
                                  Map<String, Class<?>> resolvedTypes) {
        this.superClass = superClass;
        this.fields = fields;
        this.resolvedTypes = resolvedTypes;
    }

    @Override
    public ByteCodeAppender appender(Target implementationTarget) {
        TypeDescription instrumentedType = implementationTarget.getInstrumentedType();
        String ownerInternalName = instrumentedType.getInternalName();

        // Pre-resolve field descriptors so the lambda only uses local state
        Map<String, String> fieldDescriptors = new HashMap<>();
        // Only fields declared on the generated type itself are kept, so a configured name that
        // matches just an inherited field gets no assignment.
        for (FieldDescription.InDefinedShape f : instrumentedType.getDeclaredFields()) {
            if (f.getDeclaringType().asErasure().equals(instrumentedType)) {
                fieldDescriptors.put(f.getName(), f.getDescriptor());
            }
        }

        String superInternalName = Type.getInternalName(superClass);

        return (mv, implCtx, origMethod) -> {
            // One slot is enough for the super call; the branches below raise it as needed.
            int maxStack = 1;

            // super()
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(
                    Opcodes.INVOKESPECIAL,
                    superInternalName,
                    "<init>",
                    "()V",
                    false
            );

            // this.field = <default> for each field
            for (FieldConfig fc : fields) {
                String name = fc.getName();
                Class<?> type = resolvedTypes.get(name);
                String desc = fieldDescriptors.get(name);

                // Fields with no resolved type or no declared field are skipped silently, leaving
                // the JVM default of null, zero or false.
                if (type == null || desc == null) {
                    continue;
                }

                // Collections need initialization even without defaults
                if (type == List.class) {
                    // this.field = new ArrayList<>()
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    // The resolved type is compared by identity, so only exactly List gets an
                    // ArrayList, and any configured default for it is ignored because of the
                    // continue.
                    mv.visitTypeInsn(Opcodes.NEW, "java/util/ArrayList");
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false);
                    mv.visitFieldInsn(Opcodes.PUTFIELD, ownerInternalName, name, desc);
                    // Three slots: the receiver, the new object and the duplicate that its
                    // constructor call consumes.
                    maxStack = Math.max(maxStack, 3);
                    continue;
                } else if (type == Map.class) {
                    // this.field = new HashMap<>()
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitTypeInsn(Opcodes.NEW, "java/util/HashMap");
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/HashMap", "<init>", "()V", false);
                    mv.visitFieldInsn(Opcodes.PUTFIELD, ownerInternalName, name, desc);
                    maxStack = Math.max(maxStack, 3);
                    continue;
                }

                if (fc.hasDefaultValue()) {
                    emitDefaultValue(mv, ownerInternalName, name, desc, type, fc.getDefaultValue());
                    // a long constant takes two stack slots
                    maxStack = Math.max(maxStack, (type == Long.class || type == long.class) ? 3 : 2);
                }
            }

            mv.visitInsn(Opcodes.RETURN);
            // The local-variable size is taken from the original method, which for a no-argument
            // constructor covers only this.
            return new ByteCodeAppender.Size(maxStack, origMethod.getStackSize());
        };
    }

    @Override
    public InstrumentedType prepare(InstrumentedType instrumentedType) {
        return instrumentedType;
    }

    /**
     * Supports String, Boolean, boolean, Integer, int, Long, long and enums; for any other type
     * nothing is emitted and the field keeps its JVM default. Boxed values go through valueOf so
     * the field receives an object.
     */
    private static void emitDefaultValue(MethodVisitor mv,
                                         String owner,
                                         String name,
                                         String desc,
                                         Class<?> type,
                                         String defaultValue) {
        if (type == String.class) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(defaultValue);
            mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
        } else if (type == Boolean.class) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
            // text, such as "yes", becomes false.
            mv.visitInsn(Boolean.parseBoolean(defaultValue) ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Boolean", "valueOf",
                    "(Z)Ljava/lang/Boolean;", false);
            mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
        } else if (type == boolean.class) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitInsn(Boolean.parseBoolean(defaultValue) ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
            mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
        } else if (type == Integer.class) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Integer.parseInt throws NumberFormatException on text such as "ten", which stops
            // generation of the class.
            emitIntConstant(mv, Integer.parseInt(defaultValue));
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf",
                    "(I)Ljava/lang/Integer;", false);
            mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
        } else if (type == int.class) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            emitIntConstant(mv, Integer.parseInt(defaultValue));
            mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
        } else if (type == Long.class) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Passing a Long makes LDC load a two-slot long constant, which is why maxStack
            // becomes 3 for long fields.
            mv.visitLdcInsn(Long.parseLong(defaultValue));
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long", "valueOf",
                    "(J)Ljava/lang/Long;", false);
            mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
        } else if (type == long.class) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(Long.parseLong(defaultValue));
            mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
        } else if (type.isEnum()) {
            String enumInternalName = Type.getInternalName(type);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(defaultValue);
            // The enum must declare a static fromLabel(String) returning the field's own type,
            // because the call descriptor is built from the field descriptor; otherwise the call
            // fails when it is linked.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, enumInternalName, "fromLabel",
                    "(Ljava/lang/String;)" + desc, false);
            mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
        }
    }

    /**
     * Picks the shortest push form: for example 3 uses ICONST_3, 100 uses BIPUSH, 1000 uses SIPUSH
     * and 100000 goes through LDC.
     */
    private static void emitIntConstant(MethodVisitor mv, int val) {
        switch (val) {
            case -1 -> mv.visitInsn(Opcodes.ICONST_M1);
            case 0  -> mv.visitInsn(Opcodes.ICONST_0);
            case 1  -> mv.visitInsn(Opcodes.ICONST_1);
            case 2  -> mv.visitInsn(Opcodes.ICONST_2);
            case 3  -> mv.visitInsn(Opcodes.ICONST_3);
            case 4  -> mv.visitInsn(Opcodes.ICONST_4);
            case 5  -> mv.visitInsn(Opcodes.ICONST_5);
            default -> {
                if (val >= Byte.MIN_VALUE && val <= Byte.MAX_VALUE) {
                    mv.visitIntInsn(Opcodes.BIPUSH, val);
                } else if (val >= Short.MIN_VALUE && val <= Short.MAX_VALUE) {
                    mv.visitIntInsn(Opcodes.SIPUSH, val);
                } else {
                    mv.visitLdcInsn(val);
                }
            }
        }
    }
}

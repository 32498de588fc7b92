/*
 * Generates the body of a copy constructor for a generated subclass. It first calls a given
 * base-class copy constructor with the constructor's first argument, then copies each field
 * declared on the generated type itself from that argument into the new instance. Field names and
 * descriptors are read from the instrumented type when the appender is built, and prepare adds no
 * fields or methods to the type.
 */
package eu.bratavex.uoamonitorservice.utils;

import java.lang.reflect.Constructor;

import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.field.FieldList;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.scaffold.InstrumentedType;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.implementation.bytecode.ByteCodeAppender;
import net.bytebuddy.jar.asm.Opcodes;
import net.bytebuddy.jar.asm.Type;

public class CopyConstructorImpl implements Implementation {

    private final Constructor<?> baseCopyCtor;

    public CopyConstructorImpl(Constructor<?> baseCopyCtor) {
        this.baseCopyCtor = baseCopyCtor;
    }

    @Override
    public ByteCodeAppender appender(Target implementationTarget) {
        TypeDescription instrumentedType = implementationTarget.getInstrumentedType();

        FieldList<FieldDescription.InDefinedShape> extraFields = instrumentedType.getDeclaredFields()
                                                                .filter(f -> f.getDeclaringType()
                                                                              .asErasure()
                                                                              .equals(instrumentedType));
        String ownerInternalName = instrumentedType.getInternalName();
        // Only slot 1 is pushed before the super call, so the base copy constructor must take
        // exactly one reference parameter.
        String baseInternalName = Type.getInternalName(baseCopyCtor.getDeclaringClass());

        return (mv, implCtx, origMethod) -> {
            // Two slots cover the receiver plus the argument for the super call; a long or double
            // field raises this to 3, the receiver plus a two-slot value.
            int maxStack = 2;

            // super(copy)
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(
                    Opcodes.INVOKESPECIAL,
                    baseInternalName,
                    "<init>",
                    Type.getConstructorDescriptor(baseCopyCtor),
                    false
            );

            // copy each new field
            for (FieldDescription.InDefinedShape f : extraFields) {
                String name = f.getName();
                String desc = f.getDescriptor();

                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                // The field is read through the generated type, so the argument must be an
                // instance of that type.
                mv.visitFieldInsn(Opcodes.GETFIELD, ownerInternalName, name, desc);
                mv.visitFieldInsn(Opcodes.PUTFIELD, ownerInternalName, name, desc);
                // long and double values take two stack slots
                maxStack = Math.max(maxStack, 1 + f.getType().getStackSize().getSize());
            }

            mv.visitInsn(Opcodes.RETURN);
            return new ByteCodeAppender.Size(maxStack, origMethod.getStackSize());
        };
    }

    @Override
    public InstrumentedType prepare(InstrumentedType i) {
        return i;
    }
}

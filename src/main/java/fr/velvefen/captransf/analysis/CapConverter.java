/*
 * Rewrites the method component of a loaded package. Each method of a class whose access flags
 * lack 0x40 is either run through an analysis and rewriting pipeline or copied byte for byte into
 * a fresh method buffer, and its old-to-new offset is recorded. That offset table then drives a
 * remapping pass over descriptors, the constant pool, method tables, applets and exports before
 * the package is saved. All state lives in the static JarRewriter components and the static option
 * fields here, so loading, resolving and initialisation must come before any method is processed.
 */
package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.AppletRecord;
import fr.velvefen.captransf.bytecode.ByteBuf;
import fr.velvefen.captransf.bytecode.ByteCursor;
import fr.velvefen.captransf.bytecode.ClassDescriptor;
import fr.velvefen.captransf.bytecode.ClassExportRecord;
import fr.velvefen.captransf.bytecode.ClassRecord;
import fr.velvefen.captransf.bytecode.ConstantPoolEntry;
import fr.velvefen.captransf.bytecode.FieldDescriptor;
import fr.velvefen.captransf.bytecode.HexBytes;
import fr.velvefen.captransf.bytecode.JarRewriter;
import fr.velvefen.captransf.bytecode.MethodComponent;
import fr.velvefen.captransf.bytecode.MethodDescriptor;
import fr.velvefen.captransf.bytecode.MethodRecord;
import fr.velvefen.captransf.bytecode.RefResolver;
import fr.velvefen.captransf.bytecode.ReferenceLocationComponent;
import fr.velvefen.captransf.writer.ClassFileWriter;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;

public class CapConverter {

    public static boolean traceParse = false;

    /**
     * When set, relocateMember prints the method's block listing after the matching pipeline
     * stage; dumpOnError prints it when a ConversionException escapes the pipeline.
     */
    public static boolean dumpOnError = false;
    public static boolean dumpAfterResolve = false;
    public static boolean dumpAfterFields = false;
    public static boolean dumpAfterCode = false;
    public static boolean dumpAfterLayout = false;

    /**
     * At 1 or more, component size statistics are printed before and after saving; at 2 or more, a
     * header and one tab-separated row per rewritten method are printed as well.
     */
    public static int verbosity = 0;
    public static String outputPath = null;

    /**
     * Key bytes added with the serialized export data; when null, convert derives them from the
     * header's package info and keyLength.
     */
    public static byte[] key = null;
    public static int keyLength = 128;
    
    private static void dumpState(PrintStream sink, String tag, ClassDescriptor clazz, MethodDescriptor descriptor, BasicBlock first) {
        sink.println(tag);
        Printer.printMethod(sink, clazz, descriptor, first);
    }

    /**
     * Runs one method through the pipeline and appends its rewritten form to newCode, returning
     * the offset where it starts. Every stage works on the same block list starting at first, in
     * the order shown.
     */
    private static int relocateMember(ClassDescriptor clazz, MethodDescriptor method, MethodRecord code, MethodComponent newCode) {
        try {
            int maxLocals = code.getLocalCount();
            BasicBlock first = BasicBlock.createBlocks(method, code);
            try {
                FlowAnalyzer.analyzeFlow(first, maxLocals);
                TypeVerifier.analyzeMethod(clazz, method, code, first);
                if (dumpAfterResolve) {
                    dumpState(System.out, "", clazz, method, first);
                }
                Analyzer.analyze(clazz, method, code, first);
                if (dumpAfterFields) {
                    dumpState(System.out, "", clazz, method, first);
                }
                StackRewriter.rewriteStack(first);
                ConstantRewriter.rewrite(first);
                if (dumpAfterCode) {
                    dumpState(System.out, "", clazz, method, first);
                }
                Relocator.relocate(clazz, method, code, first, true);
                Relocator.normalize(first);
                if (dumpAfterLayout) {
                    dumpState(System.out, "", clazz, method, first);
                }
                int newStart = BasicBlock.writeMethod(method, code, first, newCode);
                MethodRecord newInfo = newCode.getMethod(newStart);
                // The method was just appended, so buffer end minus the code's offset is the new
                // bytecode length; for example, a buffer ending at 140 with code at 122 gives 18.
                int sizeDiff = newCode.buffer.getSize() - newInfo.getCode().offset;
                if (CapConverter.verbosity >= 2) {
                    System.out.println(method.getBytecodeCount() + "\t" + code.getLocalCount() + "\t" + code.getMaxStack() + "\t"
                            + sizeDiff + "\t" + newInfo.getLocalCount() + "\t" + newInfo.getMaxStack() + "\t"
                            + ConstantRewriter.count);
                }
                // Store the rewritten length so later readers of the descriptor see the new size
                // rather than the old one.
                method.setBytecodeCount(sizeDiff);
                return newStart;
            } catch (ConversionException e) {
                if (CapConverter.dumpOnError) {
                    System.out.println("");
                    Printer.printMethod(System.out, clazz, method, first);
                }
                throw e;
            }
        } catch (ConversionException e) {
            String position = "" + code.offset;
            throw new ConversionException("" + position + "" + e.getMessage());
        }
    }

    /**
     * Copies a method unchanged, header plus bytecode, to the end of newCode and returns its
     * start. The header is 4 bytes when flag 8 is set, else 2; for example, 10 bytecodes with flag
     * 8 clear copies 12 bytes.
     */
    private static int assignOffset(ClassDescriptor clazz, MethodDescriptor method, MethodRecord code, MethodComponent newCode) {
        ByteBuf buffer = newCode.buffer;
        int result = buffer.getSize();
        int headerSize;
        if ((code.getFlags() & 8) != 0) {
            headerSize = 4;
        } else {
            headerSize = 2;
        }
        buffer.putBytes(code, method.getBytecodeCount() + headerSize);
        return result;
    }

    /**
     * Every old offset looked up here must have been recorded by convert; a missing one aborts
     * with a ConversionException carrying that offset.
     */
    private static int lookupNewOffset(Hashtable newOffsets, int oldOffset) {
        Object value = newOffsets.get(new Integer(oldOffset));
        if (value == null) {
            throw new ConversionException("" + oldOffset);
        } else {
            return ((Integer) value).intValue();
        }
    }

    /**
     * Must run after JarRewriter.methods has been replaced, since the directory sizes and
     * reference locations at the end are taken from the current components.
     */
    private static void remapConstants(Hashtable newOffsets) {
        // remap the field types and the method offsets and types
        JarRewriter.types.grow();
        ClassDescriptor clazz = JarRewriter.descriptor.getFirstClass();
        int classIndex = JarRewriter.descriptor.getCount();
        while (classIndex-- > 0) {
            for (int fieldIndex = 0; fieldIndex < clazz.getFieldCount(); fieldIndex++) {
                FieldDescriptor field = clazz.getField(fieldIndex);
                // Field types with bit 0x8000 set are left as they are; only the others are
                // adjusted as offsets into the grown type table.
                if ((field.getType() & 0x8000) == 0)
                    field.setType(JarRewriter.types.adjustOffset(field.getType()));
            }
            for (int methodIndex = 0; methodIndex < clazz.getMethodCount(); methodIndex++) {
                MethodDescriptor method = clazz.getMethod(methodIndex);
                // Classes with flag 0x40 were skipped in convert, so their method offsets have no
                // table entry and are not looked up; their type offsets are still adjusted.
                if ((clazz.getAccessFlags() & 0x40) == 0)
                    method.setMethodOffset(lookupNewOffset(newOffsets, method.getMethodOffset()));
                method.setTypeOffset(JarRewriter.types.adjustOffset(method.getTypeOffset()));
            }
            clazz.next();
        }

        // remap the constant pool types
        for (int typeIndex = 0; typeIndex < JarRewriter.types.getCount(); typeIndex++) {
            int value = JarRewriter.types.getEntry(typeIndex);
            // 0xFFFF entries stay unchanged rather than being adjusted.
            if (value != 0xFFFF)
                JarRewriter.types.setEntry(typeIndex, JarRewriter.types.adjustOffset(value));
        }

        // remap the internal static method references
        for (int constantIndex = 0; constantIndex < JarRewriter.constantPool.getCount(); constantIndex++) {
            ConstantPoolEntry constant = JarRewriter.constantPool.getConstant(constantIndex);
            // Only tag 6 entries that are not external hold a static method offset inside this
            // package.
            if (constant.getTag() == 6) {
                if (!constant.isExternal())
                    constant.setStaticOffset(lookupNewOffset(newOffsets, constant
                            .getStaticOffset()));
            }
        }

        // remap the virtual method tables of each class that is not an interface
        clazz = JarRewriter.descriptor.getFirstClass();
        classIndex = JarRewriter.descriptor.getCount();
        while (classIndex-- > 0) {
            if ((clazz.getAccessFlags() & 0x40) == 0) {
                ClassRecord classRecord = JarRewriter.classes.getClassAt(clazz.getThisClassRef());
                for (int offsetIndex = 0; offsetIndex < classRecord.getPublicMethodTableCount(); offsetIndex++) {
                    int offset = classRecord.getPublicMethod(offsetIndex);
                    // 0xFFFF slots are left as they are and never looked up.
                    if (offset != 0xFFFF)
                        classRecord.setPublicMethod(offsetIndex, lookupNewOffset(newOffsets, offset));
                }
                for (int offsetIndex = 0; offsetIndex < classRecord.getPackageMethodTableCount(); offsetIndex++) {
                    int offset = classRecord.getPackageMethod(offsetIndex);
                    if (offset != 0xFFFF)
                        classRecord.setPackageMethod(offsetIndex, lookupNewOffset(newOffsets, offset));
                }
            }
            clazz.next();
        }
        
        // Rebuilt only after all method offsets above have been remapped.
        JarRewriter.referenceLocations = ReferenceLocationComponent.build();

        if (JarRewriter.applets != null) {
            AppletRecord applet = JarRewriter.applets.getFirstApplet();
            for (int appletIndex = 0; appletIndex < JarRewriter.applets.getCount(); appletIndex++) {
                // Each applet's install method must be among the methods recorded by convert, or
                // the lookup fails.
                applet.setInstallMethodOffset(lookupNewOffset(newOffsets, applet.getInstallMethodOffset()));
                applet.next();
            }
        }

        if (JarRewriter.exports != null) {
            ClassExportRecord classExport = JarRewriter.exports.getFirstClass();
            for (int exportIndex = 0; exportIndex < JarRewriter.exports.getCount(); exportIndex++) {
                for (int methodIndex = 0; methodIndex < classExport.getStaticMethodCount(); methodIndex++) {
                    classExport.setStaticMethodOffset(methodIndex, lookupNewOffset(newOffsets, classExport.getStaticMethodOffset(methodIndex)));
                }
                classExport.next();
            }
        }
        // Each directory index is paired with the buffer whose size it records, including the
        // directory's own size.
        JarRewriter.directory.setComponentSize(2, JarRewriter.directory.buffer.getSize());
        JarRewriter.directory.setComponentSize(5, JarRewriter.constantPool.buffer.getSize());
        JarRewriter.directory.setComponentSize(7, JarRewriter.methods.buffer.getSize());
        JarRewriter.directory.setComponentSize(9, JarRewriter.referenceLocations.buffer.getSize());
        JarRewriter.directory.setComponentSize(11, JarRewriter.descriptor.buffer.getSize());
    }

    /**
     * Drives one whole conversion: load, resolve imports, locate the export file, initialise the
     * resolver and type transitions, rewrite every method, then remap and save.
     */
    public static void convert(String jar) {
        JarRewriter.load(new File(jar));
        JarRewriter.imports.resolve();
        if (JarRewriter.exports != null) {
            JarRewriter.exports.findExportFile();
        }

        RefResolver.init();
        TypeVerifier.initTransitions();

        MethodComponent newCode = new MethodComponent(new byte[0]);
        // The new component starts with a copy of the old leading bytes: one byte plus eight per
        // handler, so three handlers copy 25 bytes and methods are placed after them.
        newCode.buffer.putBytes(JarRewriter.methods, 1 + JarRewriter.methods.getHandlerCount() * 8);
        // Maps each method's old code offset to its new one, both boxed as Integer.
        Hashtable newOffsets = new Hashtable();

        if (verbosity >= 2) {
            System.out.println("");
            System.out.println("");
        }
        ClassDescriptor clazz = JarRewriter.descriptor.getFirstClass();
        // The cursor clazz advances with next() while the count runs down from the descriptor's
        // class count.
        for (int classIndex = JarRewriter.descriptor.getCount(); classIndex-- > 0; ) {
            if ((clazz.getAccessFlags() & 0x40) == 0) {
                for (int memberIndex = 0; memberIndex < clazz.getMethodCount(); memberIndex++) {
                    MethodDescriptor method = clazz.getMethod(memberIndex);
                    MethodRecord code = JarRewriter.methods.getMethod(method.getMethodOffset());
                    int newOffset;
                    // Methods with neither flag bit 0x2 nor 0x4 set are rewritten; the rest are
                    // copied as they are.
                    if ((code.getFlags() & 6) == 0) {
                        newOffset = relocateMember(clazz, method, code, newCode);
                    } else {
                        newOffset = assignOffset(clazz, method, code, newCode);
                    }
                    // Keyed by the old code offset, which is the value that descriptors,
                    // constants, method tables, applets and exports hold.
                    newOffsets.put(new Integer(code.offset), new Integer(newOffset));
                }
            }
            clazz.next();
        }
        if (verbosity >= 1) {
            System.out.println("");
            printStatistics("");
        }

        if (JarRewriter.exports != null) {
            // Serialization happens before JarRewriter.methods is swapped, while the old method
            // component is still in place.
            ByteBuf serialized = ClassFileWriter.serialize();
            byte[] keyBytes = key;
            if (keyBytes == null)
                keyBytes = HexBytes.toBytesWithSuffix(JarRewriter.header.getPackageInfo(), keyLength);
            JarRewriter.addEntry(serialized, keyLength, "", keyBytes);
        }

        // From here on the new component replaces the old one for remapConstants, saving and the
        // second statistics line.
        JarRewriter.methods = newCode;
        remapConstants(newOffsets);
        JarRewriter.save(new File((outputPath == null ? jar + "" : outputPath)));
        if (verbosity >= 1)
            printStatistics("");
    }

    /**
     * Prints the method, reference location, constant pool and descriptor sizes, then the total of
     * seven component buffers with null ones skipped; the method component is counted both on its
     * own and in that total.
     */
    private static void printStatistics(String prefix) {
        ByteCursor[] cursors = {JarRewriter.applets, JarRewriter.imports, JarRewriter.constantPool, JarRewriter.classes, JarRewriter.methods, JarRewriter.staticFields, JarRewriter.exports};
        int auxSize = 0;
        for (int i = 0; i < cursors.length; i++) {
            if (cursors[i] != null)
                auxSize += cursors[i].buffer.getSize();
        }
        System.out.println(
                prefix + "" + JarRewriter.methods.buffer.getSize() + "\t" +
                        JarRewriter.referenceLocations.buffer.getSize() + "\t" +
                        JarRewriter.constantPool.buffer.getSize() + "\t" +
                        JarRewriter.descriptor.buffer.getSize() + "\t" + auxSize
        );
    }

}

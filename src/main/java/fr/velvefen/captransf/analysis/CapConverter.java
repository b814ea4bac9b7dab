package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.MethodComponent;
import fr.velvefen.captransf.bytecode.ByteBuf;
import fr.velvefen.captransf.bytecode.ByteCursor;
import fr.velvefen.captransf.bytecode.ConstantPoolEntry;
import fr.velvefen.captransf.bytecode.ClassDescriptor;
import fr.velvefen.captransf.bytecode.ClassRecord;
import fr.velvefen.captransf.bytecode.ReferenceLocationComponent;
import fr.velvefen.captransf.bytecode.HexBytes;
import fr.velvefen.captransf.bytecode.JarRewriter;
import fr.velvefen.captransf.bytecode.MethodDescriptor;
import fr.velvefen.captransf.bytecode.MethodRecord;
import fr.velvefen.captransf.bytecode.RefResolver;
import fr.velvefen.captransf.bytecode.AppletRecord;
import fr.velvefen.captransf.bytecode.ClassExportRecord;
import fr.velvefen.captransf.bytecode.FieldDescriptor;
import fr.velvefen.captransf.writer.ClassFileWriter;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;

public class CapConverter {

    public static boolean traceParse = false;

    public static boolean dumpOnError = false;
    public static boolean dumpAfterResolve = false;
    public static boolean dumpAfterFields = false;
    public static boolean dumpAfterCode = false;
    public static boolean dumpAfterLayout = false;

    public static int verbosity = 0;
    public static String outputPath = null;

    public static byte[] key = null;
    public static int keyLength = 128;
    
    private static void dumpState(PrintStream sink, String tag, ClassDescriptor jumpTable, MethodDescriptor method, BasicBlock plan) {
        sink.println(tag);
        Printer.printMethod(sink, jumpTable, method, plan);
    }

    private static int relocateMember(ClassDescriptor jumpTable, MethodDescriptor context, MethodRecord method, MethodComponent newCode) {
        try {
            int methodOffset = method.getLocalCount();
            BasicBlock plan = BasicBlock.createBlocks(context, method);
            try {
                FlowAnalyzer.analyzeFlow(plan, methodOffset);
                Dumper.analyzeMethod(jumpTable, context, method, plan);
                if (dumpAfterResolve) {
                    dumpState(System.out, "", jumpTable, context, plan);
                }
                Analyzer.analyze(jumpTable, context, method, plan);
                if (dumpAfterFields) {
                    dumpState(System.out, "", jumpTable, context, plan);
                }
                StackRewriter.rewriteStack(plan);
                ConstantRewriter.rewrite(plan);
                if (dumpAfterCode) {
                    dumpState(System.out, "", jumpTable, context, plan);
                }
                Relocator.relocate(jumpTable, context, method, plan, true);
                Relocator.normalize(plan);
                if (dumpAfterLayout) {
                    dumpState(System.out, "", jumpTable, context, plan);
                }
                int newStart = BasicBlock.writeFrame(context, method, plan, newCode);
                MethodRecord newInfo = newCode.getMethod(newStart);
                int sizeDiff = newCode.buffer.getSize() - newInfo.getCode().offset;
                if (CapConverter.verbosity >= 2) {
                    System.out.println(context.getBytecodeCount() + "\t" + method.getLocalCount() + "\t" + method.getMaxStack() + "\t"
                            + sizeDiff + "\t" + newInfo.getLocalCount() + "\t" + newInfo.getMaxStack() + "\t"
                            + ConstantRewriter.count);
                }
                context.setBytecodeCount(sizeDiff);
                return newStart;
            } catch (InlinerException e) {
                if (CapConverter.dumpOnError) {
                    System.out.println("");
                    Printer.printMethod(System.out, jumpTable, context, plan);
                }
                throw e;
            }
        } catch (InlinerException e) {
            String message_pos = "" + method.offset;
            throw new InlinerException("" + message_pos + "" + e.getMessage());
        }
    }

    private static int assignOffset(ClassDescriptor jumpTable, MethodDescriptor context, MethodRecord method, MethodComponent newCode) {
        ByteBuf code_buffer = newCode.buffer;
        int result = code_buffer.getSize();
        int headerSize;
        if ((method.getFlags() & 8) != 0) {
            headerSize = 4;
        } else {
            headerSize = 2;
        }
        code_buffer.putBytes(method, context.getBytecodeCount() + headerSize);
        return result;
    }

    private static int lookupNewIndex(Hashtable idExpansion, int oldIndex) {
        Object value = idExpansion.get(new Integer(oldIndex));
        if (value == null) {
            throw new InlinerException("" + oldIndex);
        } else {
            return ((Integer) value).intValue();
        }
    }

    private static void remapConstants(Hashtable idExpansion) {
        // remap class entries and member indices
        JarRewriter.types.grow();
        ClassDescriptor jumpTable = JarRewriter.descriptor.getFirstClass();
        int classIndex = JarRewriter.descriptor.getCount();
        while (classIndex-- > 0) {
            for (int itemIndex = 0; itemIndex < jumpTable.getFieldCount(); itemIndex++) {
                FieldDescriptor loc = jumpTable.getField(itemIndex);
                if ((loc.getType() & 0x8000) == 0)
                    loc.setType(JarRewriter.types.adjustOffset(loc.getType()));
            }
            for (int memberIndex = 0; memberIndex < jumpTable.getMethodCount(); memberIndex++) {
                MethodDescriptor member = jumpTable.getMethod(memberIndex);
                if ((jumpTable.getAccessFlags() & 0x40) == 0)
                    member.setMethodOffset(lookupNewIndex(idExpansion, member.getMethodOffset()));
                member.setTypeOffset(JarRewriter.types.adjustOffset(member.getTypeOffset()));
            }
            jumpTable.next();
        }

        // remap summary values
        for (int valueIndex = 0; valueIndex < JarRewriter.types.getCount(); valueIndex++) {
            int value = JarRewriter.types.getEntry(valueIndex);
            if (value != 0xFFFF)
                JarRewriter.types.setEntry(valueIndex, JarRewriter.types.adjustOffset(value));
        }

        // remap references of kind 6
        for (int refIndex = 0; refIndex < JarRewriter.constantPool.getCount(); refIndex++) {
            ConstantPoolEntry loc = JarRewriter.constantPool.getConstant(refIndex);
            if (loc.getTag() == 6) {
                if (!loc.isExternal())
                    loc.setStaticOffset(lookupNewIndex(idExpansion, loc
                            .getStaticOffset()));
            }
        }

        // remap element offsets of each class without flag 0x40
        jumpTable = JarRewriter.descriptor.getFirstClass();
        classIndex = JarRewriter.descriptor.getCount();
        while (classIndex-- > 0) {
            if ((jumpTable.getAccessFlags() & 0x40) == 0) {
                ClassRecord info = JarRewriter.classes.getClassAt(jumpTable.getThisClassRef());
                for (int offsetIndex = 0; offsetIndex < info.getPublicMethodTableCount(); offsetIndex++) {
                    int offset = info.getPublicMethod(offsetIndex);
                    if (offset != 0xFFFF)
                        info.setPublicMethod(offsetIndex, lookupNewIndex(idExpansion, offset));
                }
                for (int offsetIndex = 0; offsetIndex < info.getPackageMethodTableCount(); offsetIndex++) {
                    int offset = info.getPackageMethod(offsetIndex);
                    if (offset != 0xFFFF)
                        info.setPackageMethod(offsetIndex, lookupNewIndex(idExpansion, offset));
                }
            }
            jumpTable.next();
        }
        
        JarRewriter.referenceLocations = ReferenceLocationComponent.build();

        if (JarRewriter.applets != null) {
            AppletRecord header = JarRewriter.applets.getFirstApplet();
            for (int headerIndex = 0; headerIndex < JarRewriter.applets.getCount(); headerIndex++) {
                header.setInstallMethodOffset(lookupNewIndex(idExpansion, header.getInstallMethodOffset()));
                header.next();
            }
        }

        if (JarRewriter.exports != null) {
            ClassExportRecord debugInfo = JarRewriter.exports.getFirstClass();
            for (int fileIndex = 0; fileIndex < JarRewriter.exports.getCount(); fileIndex++) {
                for (int slotIndex = 0; slotIndex < debugInfo.getStaticMethodCount(); slotIndex++) {
                    debugInfo.setStaticMethodOffset(slotIndex, lookupNewIndex(idExpansion, debugInfo.getStaticMethodOffset(slotIndex)));
                }
                debugInfo.next();
            }
        }
        JarRewriter.directory.setComponentSize(2, JarRewriter.directory.buffer.getSize());
        JarRewriter.directory.setComponentSize(5, JarRewriter.constantPool.buffer.getSize());
        JarRewriter.directory.setComponentSize(7, JarRewriter.methods.buffer.getSize());
        JarRewriter.directory.setComponentSize(9, JarRewriter.referenceLocations.buffer.getSize());
        JarRewriter.directory.setComponentSize(11, JarRewriter.descriptor.buffer.getSize());
    }

    public static void convert(String jar) {
        JarRewriter.load(new File(jar));
        JarRewriter.imports.resolve();
        if (JarRewriter.exports != null) {
            JarRewriter.exports.findExportFile();
        }

        RefResolver.init();
        Dumper.initTransitions();

        MethodComponent newCode = new MethodComponent(new byte[0]);
        newCode.buffer.putBytes(JarRewriter.methods, 1 + JarRewriter.methods.getHandlerCount() * 8);
        Hashtable idExpansion = new Hashtable();

        if (verbosity >= 2) {
            System.out.println("");
            System.out.println("");
        }
        ClassDescriptor jumpTable = JarRewriter.descriptor.getFirstClass();
        for (int classIndex = JarRewriter.descriptor.getCount(); classIndex-- > 0; ) {
            if ((jumpTable.getAccessFlags() & 0x40) == 0) {
                for (int memberIndex = 0; memberIndex < jumpTable.getMethodCount(); memberIndex++) {
                    MethodDescriptor entry = jumpTable.getMethod(memberIndex);
                    MethodRecord method = JarRewriter.methods.getMethod(entry.getMethodOffset());
                    int newOffset;
                    if ((method.getFlags() & 6) == 0) {
                        newOffset = relocateMember(jumpTable, entry, method, newCode);
                    } else {
                        newOffset = assignOffset(jumpTable, entry, method, newCode);
                    }
                    idExpansion.put(new Integer(method.offset), new Integer(newOffset));
                }
            }
            jumpTable.next();
        }
        if (verbosity >= 1) {
            System.out.println("");
            printStatistics("");
        }

        if (JarRewriter.exports != null) {
            ByteBuf serialized = ClassFileWriter.serialize();
            int bits = keyLength;
            byte[] keyBytes = key;
            if (keyBytes == null)
                keyBytes = HexBytes.toBytesWithSuffix(JarRewriter.header.getPackageInfo(), keyLength);
            JarRewriter.addEntry(serialized, bits, "", keyBytes);
        }

        JarRewriter.methods = newCode;
        remapConstants(idExpansion);
        JarRewriter.save(new File((outputPath == null ? jar + "" : outputPath)));
        if (verbosity >= 1)
            printStatistics("");
    }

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

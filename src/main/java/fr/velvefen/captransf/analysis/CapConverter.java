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
            int methodOffset = method.getTotalSize();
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
                MethodRecord newInfo = newCode.getCode(newStart);
                int sizeDiff = newCode.buffer.getSize() - newInfo.getPayload().offset;
                if (CapConverter.verbosity >= 2) {
                    System.out.println(context.getAttributeCount() + "\t" + method.getTotalSize() + "\t" + method.getOffset() + "\t"
                            + sizeDiff + "\t" + newInfo.getTotalSize() + "\t" + newInfo.getOffset() + "\t"
                            + ConstantRewriter.count);
                }
                context.setAttributeCount(sizeDiff);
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
        if ((method.getHighNibble0() & 8) != 0) {
            headerSize = 4;
        } else {
            headerSize = 2;
        }
        code_buffer.putBytes(method, context.getAttributeCount() + headerSize);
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
        JarRewriter.summary.grow();
        ClassDescriptor jumpTable = JarRewriter.undecimalSection.getBody();
        int classIndex = JarRewriter.undecimalSection.getCount();
        while (classIndex-- > 0) {
            for (int itemIndex = 0; itemIndex < jumpTable.getExtra(); itemIndex++) {
                FieldDescriptor loc = jumpTable.getItem(itemIndex);
                if ((loc.getHandle() & 0x8000) == 0)
                    loc.setHandle(JarRewriter.summary.adjustOffset(loc.getHandle()));
            }
            for (int memberIndex = 0; memberIndex < jumpTable.getTotal(); memberIndex++) {
                MethodDescriptor member = jumpTable.getSubItem(memberIndex);
                if ((jumpTable.getMode() & 0x40) == 0)
                    member.setNameIndex(lookupNewIndex(idExpansion, member.getNameIndex()));
                member.setDescriptorIndex(JarRewriter.summary.adjustOffset(member.getDescriptorIndex()));
            }
            jumpTable.truncate();
        }

        // remap summary values
        for (int valueIndex = 0; valueIndex < JarRewriter.summary.getCount(); valueIndex++) {
            int value = JarRewriter.summary.getEntry(valueIndex);
            if (value != 0xFFFF)
                JarRewriter.summary.setEntry(valueIndex, JarRewriter.summary.adjustOffset(value));
        }

        // remap references of kind 6
        for (int refIndex = 0; refIndex < JarRewriter.quinarySection.init(); refIndex++) {
            ConstantPoolEntry loc = JarRewriter.quinarySection.getConstant(refIndex);
            if (loc.getKind() == 6) {
                if (!loc.isProtected())
                    loc.setRetries(lookupNewIndex(idExpansion, loc
                            .getRetries()));
            }
        }

        // remap element offsets of each class without flag 0x40
        jumpTable = JarRewriter.undecimalSection.getBody();
        classIndex = JarRewriter.undecimalSection.getCount();
        while (classIndex-- > 0) {
            if ((jumpTable.getMode() & 0x40) == 0) {
                ClassRecord info = JarRewriter.senarySection.getSlotAt(jumpTable.getLimit());
                for (int offsetIndex = 0; offsetIndex < info.getTypeE(); offsetIndex++) {
                    int offset = info.getOffsetAt(offsetIndex);
                    if (offset != 0xFFFF)
                        info.setOffsetAt(offsetIndex, lookupNewIndex(idExpansion, offset));
                }
                for (int offsetIndex = 0; offsetIndex < info.getTypeG(); offsetIndex++) {
                    int offset = info.getOffsetFor(offsetIndex);
                    if (offset != 0xFFFF)
                        info.setOffsetFor(offsetIndex, lookupNewIndex(idExpansion, offset));
                }
            }
            jumpTable.truncate();
        }
        
        JarRewriter.nonarySection = ReferenceLocationComponent.buildStackMapTable();

        if (JarRewriter.tertiarySection != null) {
            AppletRecord header = JarRewriter.tertiarySection.getHeader();
            for (int headerIndex = 0; headerIndex < JarRewriter.tertiarySection.getVersion(); headerIndex++) {
                header.setLimit(lookupNewIndex(idExpansion, header.getCheck()));
                header.reset();
            }
        }

        if (JarRewriter.denarySection != null) {
            ClassExportRecord debugInfo = JarRewriter.denarySection.getBody();
            for (int fileIndex = 0; fileIndex < JarRewriter.denarySection.getCount(); fileIndex++) {
                for (int slotIndex = 0; slotIndex < debugInfo.getTrailer(); slotIndex++) {
                    debugInfo.setSlotAt(slotIndex, lookupNewIndex(idExpansion, debugInfo.getSlotAt(slotIndex)));
                }
                debugInfo.reset();
            }
        }
        JarRewriter.secondarySection.setCount(2, JarRewriter.secondarySection.buffer.getSize());
        JarRewriter.secondarySection.setCount(5, JarRewriter.quinarySection.buffer.getSize());
        JarRewriter.secondarySection.setCount(7, JarRewriter.septenarySection.buffer.getSize());
        JarRewriter.secondarySection.setCount(9, JarRewriter.nonarySection.buffer.getSize());
        JarRewriter.secondarySection.setCount(11, JarRewriter.undecimalSection.buffer.getSize());
    }

    public static void convert(String jar) {
        JarRewriter.load(new File(jar));
        JarRewriter.quaternarySection.read();
        if (JarRewriter.denarySection != null) {
            JarRewriter.denarySection.open();
        }

        RefResolver.init();
        Dumper.initTransitions();

        MethodComponent newCode = new MethodComponent(new byte[0]);
        newCode.buffer.putBytes(JarRewriter.septenarySection, 1 + JarRewriter.septenarySection.count() * 8);
        Hashtable idExpansion = new Hashtable();

        if (verbosity >= 2) {
            System.out.println("");
            System.out.println("");
        }
        ClassDescriptor jumpTable = JarRewriter.undecimalSection.getBody();
        for (int classIndex = JarRewriter.undecimalSection.getCount(); classIndex-- > 0; ) {
            if ((jumpTable.getMode() & 0x40) == 0) {
                for (int memberIndex = 0; memberIndex < jumpTable.getTotal(); memberIndex++) {
                    MethodDescriptor entry = jumpTable.getSubItem(memberIndex);
                    MethodRecord method = JarRewriter.septenarySection.getCode(entry.getNameIndex());
                    int newOffset;
                    if ((method.getHighNibble0() & 6) == 0) {
                        newOffset = relocateMember(jumpTable, entry, method, newCode);
                    } else {
                        newOffset = assignOffset(jumpTable, entry, method, newCode);
                    }
                    idExpansion.put(new Integer(method.offset), new Integer(newOffset));
                }
            }
            jumpTable.truncate();
        }
        if (verbosity >= 1) {
            System.out.println("");
            printStatistics("");
        }

        if (JarRewriter.denarySection != null) {
            ByteBuf serialized = ClassFileWriter.serialize();
            int bits = keyLength;
            byte[] keyBytes = key;
            if (keyBytes == null)
                keyBytes = HexBytes.toBytesWithSuffix(JarRewriter.primarySection.getSource(), keyLength);
            JarRewriter.addEntry(serialized, bits, "", keyBytes);
        }

        JarRewriter.septenarySection = newCode;
        remapConstants(idExpansion);
        JarRewriter.save(new File((outputPath == null ? jar + "" : outputPath)));
        if (verbosity >= 1)
            printStatistics("");
    }

    private static void printStatistics(String prefix) {
        ByteCursor[] cursors = {JarRewriter.tertiarySection, JarRewriter.quaternarySection, JarRewriter.quinarySection, JarRewriter.senarySection, JarRewriter.septenarySection, JarRewriter.octonarySection, JarRewriter.denarySection};
        int auxSize = 0;
        for (int i = 0; i < cursors.length; i++) {
            if (cursors[i] != null)
                auxSize += cursors[i].buffer.getSize();
        }
        System.out.println(
                prefix + "" + JarRewriter.septenarySection.buffer.getSize() + "\t" +
                        JarRewriter.nonarySection.buffer.getSize() + "\t" +
                        JarRewriter.quinarySection.buffer.getSize() + "\t" +
                        JarRewriter.undecimalSection.buffer.getSize() + "\t" + auxSize
        );
    }

}

/*
 * Walks the arguments in order, turning each option into a static setting on CapConverter and each
 * other argument into either an export-file load or a call to CapConverter.convert. A setting
 * takes effect only when the loop reaches it, so it is in place only for files named after it. An
 * InvalidTypeException or ConversionException ends the run with status 2, and so does a run that
 * converts nothing.
 */
package fr.velvefen.captransf;

import fr.velvefen.captransf.analysis.CapConverter;
import fr.velvefen.captransf.analysis.ConversionException;
import fr.velvefen.captransf.bytecode.HexBytes;
import fr.velvefen.captransf.bytecode.ImportComponent;
import fr.velvefen.captransf.bytecode.InvalidTypeException;

import java.io.File;

public class Main {
    //
    // Main Method -----------------------------------------------------------
    //
    public static void main(String[] args) {
        // Cleared only after a convert call returns without throwing, so loading export files
        // alone still leads to the usage exit.
        boolean missingInputFiles = true;
        try {
            String argument;
            for (int i = 0; i < args.length; i++) {
                argument = args[i];
                if (argument.startsWith("")) {
                    if (argument.equals(decodeString(""))) {
                        CapConverter.traceParse = true;
                    } else if (argument.equals(decodeString("")) && i + 1 < args.length) {
                        CapConverter.outputPath = args[++i];
                    } else if (argument.equals(decodeString(""))) {
                        CapConverter.dumpOnError = true;
                    } else if (argument.equals(decodeString(""))) {
                        CapConverter.dumpAfterResolve = true;
                    } else if (argument.equals(decodeString(""))) {
                        CapConverter.dumpAfterCode = true;
                    } else if (argument.equals(decodeString(""))) {
                        CapConverter.dumpAfterFields = true;
                    } else if (argument.equals(decodeString(""))) {
                        CapConverter.dumpAfterLayout = true;
                    } else if (argument.equals(decodeString(""))) {
                        CapConverter.verbosity = 1;
                    } else if (argument.equals(decodeString(""))) {
                        CapConverter.verbosity = 2;
                    } else if (argument.equals(decodeString("")) && i + 1 < args.length) {
                        CapConverter.key = HexBytes.parseHex(args[++i]);
                    } else if (argument.equals(decodeString("")) && i + 1 < args.length) {
                        try {
                            // Integer.decode accepts decimal, 0x or # hex and leading-zero octal,
                            // so "16", "0x10" and "020" all give 16.
                            CapConverter.keyLength = Integer.decode(args[++i]).intValue();
                        } catch (NumberFormatException e) {
                            // Rethrown as ConversionException so a bad number exits with status 2
                            // through the catch below.
                            throw new ConversionException(decodeString(""));
                        }
                    } else if (argument.equals(decodeString(""))) {
                        // Help exits with status 0; every error path uses 2.
                        printUsage();
                        System.exit(0);
                    } else if (argument.equals(decodeString(""))) {
                        printUsage();
                        System.exit(0);
                    } else {
                        // unknown option, or an option whose value is missing
                        printUsageAndExit();
                    }
                    // Skips the path handling so an option, or a value it consumed, is never
                    // loaded or converted.
                    continue;
                }
                
                File file = new File(argument);
                // Arguments with the export suffix, and directories, only feed
                // ImportComponent.loadExportFiles; any other argument is converted.
                if (argument.endsWith(decodeString(""))) {
                    ImportComponent.loadExportFiles(file);
                } else if (file.isDirectory()) {
                    ImportComponent.loadExportFiles(file);
                } else {
                    CapConverter.convert(argument);
                    missingInputFiles = false;
                }
            }
        } catch (InvalidTypeException invalidTypeException) {
            // The stack trace appears only if the dump-on-error option came earlier in args.
            if (CapConverter.dumpOnError)  invalidTypeException.printStackTrace();
            System.err.println(invalidTypeException.getMessage());
            System.exit(2);
        } catch (ConversionException conversionException) {
            if (CapConverter.dumpOnError)  conversionException.printStackTrace();
            System.err.println(conversionException.getMessage());
            System.exit(2);
        }
        // The short usage lines are followed by the detailed ones, then exit status 2.
        if (missingInputFiles) {
            printUsage();
            printUsageAndExit();
        }
    }
    //
    // Static Methods --------------------------------------------------------
    //
    private static void printUsage() {
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.err.println();
    }
    
    /**
     * Never returns, so callers need no code after it.
     */
    private static void printUsageAndExit() {
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.exit(2);
    }

    /**
     * XORs each character with a five-character key, cycling by index, so character 5 reuses key
     * character 0; applying it twice restores the input.
     */
    private static String decodeString(String coded) {
        char[] out = coded.toCharArray();
        for (int i = 0; i < out.length; i++)
            out[i] ^= "m))b]".charAt(i%5);
        return new String(out);
    }

}

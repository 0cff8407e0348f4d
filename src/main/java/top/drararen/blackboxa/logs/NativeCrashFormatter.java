/*
 * Decodes a binary crash artifact of up to 1 MiB into key=value text lines, one block per
 * fixed-size record found in it. format loads the whole file through read, then slides across the
 * bytes looking for records. It keeps the offsets of the newest 64 matches in a ring and prints
 * each through formatRecord, which uses small helpers for signal names, timestamps, process names
 * and address locations. isNativeArtifact is a separate check that matches a file by its name or
 * its first four bytes. All members are static and share no mutable state.
 */
package top.drararen.blackboxa.logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class NativeCrashFormatter {
    /**
     * Serves both as the scan stride and as the value a record's declared-size field must hold.
     */
    static final int RECORD_BYTES = 432;

    private static final int MAGIC = 0x52434941;
    private static final int END_MAGIC = 0x444E4541;
    private static final int SUPPORTED_VERSION = 1;
    private static final int REGISTER_COUNT = 31;
    private static final int PROCESS_NAME_BYTES = 64;
    /**
     * Caps how many records are printed and sizes the ring of retained offsets in format.
     */
    private static final int MAX_RECORDS = 64;
    /**
     * One MiB; keeping the length at or below this is what makes the int cast in read lossless.
     */
    private static final long MAX_FILE_BYTES = 1024L * 1024L;

    /**
     * All members are static, so the class is never instantiated.
     */
    private NativeCrashFormatter() {
    }

    /**
     * Returns false for null, directories and missing paths. Otherwise the file matches if its
     * lower-cased name contains "native" or ends in ".bin". Only when neither holds does it open
     * the file to compare the leading marker.
     */
    static boolean isNativeArtifact(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.US);
        return name.contains("native") || name.endsWith(".bin") || hasNativeMagic(file);
    }

    /**
     * Never returns an empty string: with no complete record it reports the error and the byte
     * count instead. IOException comes only from read, so a file over the size cap fails before
     * any scanning.
     */
    static String format(File file) throws IOException {
        byte[] data = read(file);
        // Pre-sizes the builder to three characters per input byte, with a floor of 512.
        StringBuilder output = new StringBuilder(Math.max(512, data.length * 3));
        // Ring buffer of record offsets: record n is stored in slot n % 64, so a later record
        // overwrites the one 64 places before it.
        int[] retainedOffsets = new int[MAX_RECORDS];
        int retainedCount = 0;
        int discardedBytes = 0;

        int offset = 0;
        // The bound keeps every isRecord check inside the array. Any tail shorter than a full
        // record is never inspected.
        while (offset + RECORD_BYTES <= data.length) {
            // A mismatch advances by a single byte so the scan can resynchronise on a record
            // starting at any offset, counting each skipped byte as discarded.
            if (!isRecord(data, offset)) {
                offset++;
                discardedBytes++;
                continue;
            }
            retainedOffsets[retainedCount % MAX_RECORDS] = offset;
            retainedCount++;
            offset += RECORD_BYTES;
        }
        // Adds the unscanned tail. For example, a 1000-byte file with records at 0 and 432 ends at
        // offset 864, so 136 bytes are counted.
        discardedBytes += data.length - offset;

        if (retainedCount == 0) {
            output.append("error=no complete native crash record\n").append("bytes=").append(data.length).append('\n');
            return output.toString();
        }

        // With 70 matches this is 6, so records 6 to 69 are printed. Their offsets come from slots
        // 6 to 63 and then 0 to 5, and they are labelled 7 to 70.
        int firstRetainedRecord = Math.max(0, retainedCount - MAX_RECORDS);
        int recordsToPrint = Math.min(retainedCount, MAX_RECORDS);
        for (int printed = 0; printed < recordsToPrint; printed++) {
            if (printed > 0) {
                output.append('\n');
            }
            int recordIndex = firstRetainedRecord + printed;
            formatRecord(data, retainedOffsets[recordIndex % MAX_RECORDS], recordIndex, output);
        }

        // Reports how many earliest matches were overwritten in the ring and not printed.
        if (retainedCount > MAX_RECORDS) {
            output.append('\n')
                    .append("olderRecordsOmitted=").append(firstRetainedRecord).append('\n');
        }
        if (discardedBytes != 0) {
            output.append('\n').append("corruptOrPartialBytes=").append(discardedBytes).append('\n');
        }
        return output.toString();
    }

    /**
     * All four checks must pass: start marker, version, declared size, and end marker in the last
     * four bytes of the 432-byte window. The caller guarantees the whole window is in range.
     */
    private static boolean isRecord(byte[] data, int offset) {
        return readIntLittleEndian(data, offset) == MAGIC
                && readUnsignedShortLittleEndian(data, offset + 4) == SUPPORTED_VERSION
                && readUnsignedShortLittleEndian(data, offset + 6) == RECORD_BYTES
                && readIntLittleEndian(data, offset + RECORD_BYTES - Integer.BYTES) == END_MAGIC;
    }

    /**
     * Masks each byte with 0xff before shifting, so sign extension cannot leak into the higher
     * bits.
     */
    private static int readUnsignedShortLittleEndian(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * The top byte's shift may produce a negative int. That is fine because the result is only
     * compared for equality with the marker constants.
     */
    private static int readIntLittleEndian(byte[] data, int offset) {
        return (data[offset] & 0xff)
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 3] & 0xff) << 24);
    }

    private static void formatRecord(byte[] data, int offset, int recordIndex, StringBuilder output) {
        // slice() makes position 0 the record's first byte, so the getters below read
        // record-relative fields in order. Reordering or removing any read would shift every field
        // after it.
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, RECORD_BYTES).slice().order(ByteOrder.LITTLE_ENDIAN);
        int magic = buffer.getInt();
        // Masking with 0xffff reads the 16-bit version and size as unsigned values.
        int version = buffer.getShort() & 0xffff;
        int recordSize = buffer.getShort() & 0xffff;
        int signal = buffer.getInt();
        int signalCode = buffer.getInt();
        int errno = buffer.getInt();
        int pid = buffer.getInt();
        int tid = buffer.getInt();
        long timestampSeconds = buffer.getLong();
        long timestampNanoseconds = buffer.getLong();
        long faultAddress = buffer.getLong();
        long nativePc = buffer.getLong();
        long nativeLr = buffer.getLong();
        long nativeSp = buffer.getLong();
        long nativePstate = buffer.getLong();
        long blackboxBase = buffer.getLong();
        long gameBase = buffer.getLong();
        long gameTextBegin = buffer.getLong();
        long gameTextEnd = buffer.getLong();
        long[] registers = new long[REGISTER_COUNT];
        for (int i = 0; i < registers.length; i++) {
            registers[i] = buffer.getLong();
        }
        byte[] processNameBytes = new byte[PROCESS_NAME_BYTES];
        buffer.get(processNameBytes);
        int endMagic = buffer.getInt();

        output.append("record=").append(recordIndex + 1).append('\n');
        // Recomputed from the decoded fields rather than assumed from the scan result.
        output.append("valid=").append(magic == MAGIC
                && version == SUPPORTED_VERSION
                && recordSize == RECORD_BYTES
                && endMagic == END_MAGIC).append('\n');
        // Widened unsigned so a marker with its top bit set prints as eight hex digits rather than
        // a sign-extended value.
        appendHex(output, "magic", Integer.toUnsignedLong(magic));
        output.append("version=").append(version).append('\n');
        output.append("declaredSize=").append(recordSize).append('\n');
        output.append("signal=").append(signal).append(" (").append(signalName(signal)).append(")\n");
        output.append("signalCode=").append(signalCode).append(" (")
                .append(signalCodeName(signal, signalCode)).append(")\n");
        output.append("errno=").append(errno).append('\n');
        output.append("pid=").append(pid).append('\n');
        output.append("tid=").append(tid).append('\n');
        output.append("process=").append(processName(processNameBytes)).append('\n');
        output.append("timestamp=").append(formatTimestamp(timestampSeconds, timestampNanoseconds)).append('\n');
        output.append("epochSeconds=").append(timestampSeconds).append('\n');
        output.append("epochNanoseconds=").append(timestampNanoseconds).append('\n');
        appendHex(output, "faultAddress", faultAddress);
        appendHex(output, "pc", nativePc);
        appendHex(output, "lr", nativeLr);
        appendHex(output, "sp", nativeSp);
        appendHex(output, "pstate", nativePstate);
        appendHex(output, "blackboxBase", blackboxBase);
        appendHex(output, "gameBase", gameBase);
        appendHex(output, "gameExecutableBegin", gameTextBegin);
        appendHex(output, "gameExecutableEnd", gameTextEnd);
        appendLocation(output, "pcLocation", nativePc, blackboxBase, gameBase, gameTextBegin, gameTextEnd);
        appendLocation(output, "lrLocation", nativeLr, blackboxBase, gameBase, gameTextBegin, gameTextEnd);
        for (int i = 0; i < registers.length; i++) {
            appendHex(output, "x" + i, registers[i]);
        }
        appendHex(output, "endMagic", Integer.toUnsignedLong(endMagic));
    }

    /**
     * The game check comes first and uses a half-open range [begin, end), but reports the offset
     * from gameBase rather than from the range start. The blackbox branch has no upper bound, so
     * any address at or above its base matches; the label says "candidate" for that reason. A zero
     * address, or a zero base for a branch, falls through to unknown.
     */
    private static void appendLocation(StringBuilder output, String name, long address,
                                       long blackboxBase, long gameBase,
                                       long gameTextBegin, long gameTextEnd) {
        if (address != 0L && gameBase != 0L
                && compareUnsigned(address, gameTextBegin) >= 0
                && compareUnsigned(address, gameTextEnd) < 0) {
            output.append(name).append("=game+0x")
                    .append(Long.toHexString(address - gameBase)).append('\n');
        } else if (address != 0L && blackboxBase != 0L && compareUnsigned(address, blackboxBase) >= 0) {
            output.append(name).append("=blackbox-offset-candidate+0x")
                    .append(Long.toHexString(address - blackboxBase)).append('\n');
        } else {
            output.append(name).append("=unknown\n");
        }
    }

    /**
     * Long.toHexString treats the value as unsigned, so high addresses never print with a minus
     * sign.
     */
    private static void appendHex(StringBuilder output, String name, long value) {
        output.append(name).append("=0x").append(Long.toHexString(value)).append('\n');
    }

    /**
     * Flipping the sign bit maps unsigned order onto signed order. For example, all-ones (-1
     * signed) becomes Long.MAX_VALUE, while 1 becomes MIN_VALUE + 1, so all-ones compares greater.
     */
    private static int compareUnsigned(long left, long right) {
        return Long.compare(left ^ Long.MIN_VALUE, right ^ Long.MIN_VALUE);
    }

    private static String formatTimestamp(long seconds, long nanoseconds) {
        // The upper bound on seconds keeps seconds * 1000 + 999 below Long.MAX_VALUE. Negative
        // values and nanoseconds of a full second or more are reported as invalid rather than
        // formatted.
        if (seconds < 0L || nanoseconds < 0L || nanoseconds >= 1_000_000_000L
                || seconds > 9_223_372_036_854_774L) {
            return "invalid";
        }
        // Sub-millisecond precision is truncated. For example, 1 s and 500000000 ns give 1500 ms,
        // which formats as 1970-01-01T00:00:01.500Z.
        long milliseconds = seconds * 1_000L + nanoseconds / 1_000_000L;
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat from being shared
        // between callers.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(milliseconds));
    }

    private static String processName(byte[] bytes) {
        int length = 0;
        // The name ends at the first zero byte, or fills all 64 bytes if none is present.
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        String value = new String(bytes, 0, length, StandardCharsets.UTF_8);
        StringBuilder printable = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Control characters, newlines included, become '?' so a name cannot break the
            // one-field-per-line output.
            printable.append(Character.isISOControl(character) ? '?' : character);
        }
        return printable.toString();
    }

    private static String signalName(int signal) {
        switch (signal) {
            case 4:
                return "SIGILL";
            case 6:
                return "SIGABRT";
            case 7:
                return "SIGBUS";
            case 8:
                return "SIGFPE";
            case 11:
                return "SIGSEGV";
            case 31:
                return "SIGSYS";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Codes of zero or below get the same names whatever the signal; only positive codes are
     * looked up per signal. Any unmatched combination falls back to a prefix plus the raw number,
     * so the result is never null.
     */
    private static String signalCodeName(int signal, int code) {
        if (code <= 0) {
            switch (code) {
                case 0:
                    return "SI_USER";
                case -1:
                    return "SI_QUEUE";
                case -2:
                    return "SI_TIMER";
                case -3:
                    return "SI_MESGQ";
                case -4:
                    return "SI_ASYNCIO";
                case -5:
                    return "SI_SIGIO";
                case -6:
                    return "SI_TKILL";
                default:
                    return "SI_CODE_" + code;
            }
        }

        switch (signal) {
            case 4: // SIGILL
                switch (code) {
                    case 1:
                        return "ILL_ILLOPC";
                    case 2:
                        return "ILL_ILLOPN";
                    case 3:
                        return "ILL_ILLADR";
                    case 4:
                        return "ILL_ILLTRP";
                    case 5:
                        return "ILL_PRVOPC";
                    case 6:
                        return "ILL_PRVREG";
                    case 7:
                        return "ILL_COPROC";
                    case 8:
                        return "ILL_BADSTK";
                    default:
                        return "ILL_CODE_" + code;
                }
            case 8: // SIGFPE
                switch (code) {
                    case 1:
                        return "FPE_INTDIV";
                    case 2:
                        return "FPE_INTOVF";
                    case 3:
                        return "FPE_FLTDIV";
                    case 4:
                        return "FPE_FLTOVF";
                    case 5:
                        return "FPE_FLTUND";
                    case 6:
                        return "FPE_FLTRES";
                    case 7:
                        return "FPE_FLTINV";
                    case 8:
                        return "FPE_FLTSUB";
                    default:
                        return "FPE_CODE_" + code;
                }
            case 11: // SIGSEGV
                switch (code) {
                    case 1:
                        return "SEGV_MAPERR";
                    case 2:
                        return "SEGV_ACCERR";
                    case 8:
                        return "SEGV_MTEAERR";
                    case 9:
                        return "SEGV_MTESERR";
                    default:
                        return "SEGV_CODE_" + code;
                }
            case 7: // SIGBUS
                switch (code) {
                    case 1:
                        return "BUS_ADRALN";
                    case 2:
                        return "BUS_ADRERR";
                    case 3:
                        return "BUS_OBJERR";
                    case 4:
                        return "BUS_MCEERR_AR";
                    case 5:
                        return "BUS_MCEERR_AO";
                    default:
                        return "BUS_CODE_" + code;
                }
            case 31: // SIGSYS
                return code == 1 ? "SYS_SECCOMP" : "SYS_CODE_" + code;
            default:
                return "SIGNAL_CODE_" + code;
        }
    }

    private static boolean hasNativeMagic(File file) {
        // Files shorter than four bytes cannot hold the marker and are never opened.
        if (file.length() < Integer.BYTES) {
            return false;
        }
        byte[] header = new byte[Integer.BYTES];
        try (FileInputStream input = new FileInputStream(file)) {
            // A single read that returns fewer than four bytes counts as no match.
            return input.read(header) == Integer.BYTES
                    && ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt() == MAGIC;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static byte[] read(File file) throws IOException {
        long length = file.length();
        // Checks the length before allocating, so an oversized file never causes a large array
        // allocation.
        if (length < 0L || length > MAX_FILE_BYTES) {
            throw new IOException("Native crash artifact exceeds the supported size");
        }
        int fileBytes = (int) length;
        byte[] result = new byte[fileBytes];
        int total = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            // read may return fewer bytes than asked for, so it loops until the array is full or
            // the stream ends.
            while (total < fileBytes) {
                int read = input.read(result, total, fileBytes - total);
                if (read == -1) {
                    break;
                }
                total += read;
            }
        }
        // Ending short means the file shrank after its length was taken. The method throws rather
        // than return an array with zero-filled bytes at the end.
        if (total != fileBytes) {
            throw new IOException("Native crash artifact changed while being read");
        }
        return result;
    }
}

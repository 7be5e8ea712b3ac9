package com.alrero.backup;

import java.io.File;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;

/**
 * Maps a source path value to a target value. A value given as
 * {@code name=value} keeps its {@code name=} part as a prefix.
 */
public final class PathMapping {

    private String prefix = null;
    private String value = null;
    private String target = null;

    /** Splits {@code pair} on its first {@code =}, returning {@code
        [text up to and including =, rest]}, or null when there is no {@code =}
        after the first character. */
    private static String[] splitAssignment(String pair) {
        // Because the check is offset > 0, a leading = does not count as an assignment.
        String[] array = null;
        int offset = pair.indexOf("=");
        if (offset > 0) {
            String value = pair.substring(0, offset+1);
            // This is always true once offset is valid, so an assignment with nothing after =
            // gives an empty target part.
            if (pair.length() > offset) {
                String target = pair.substring(offset + 1);
                array = new String[]{value, target};
            } else {
                array = new String[]{value, ""};
            }
        }
        return array;
    }

    public PathMapping(String value, String target) {
        String[] array = splitAssignment(value);
        if (array != null) {
            this.prefix = array[0];
            this.value = array[1];
        } else {
            this.value = value;
        }
        this.target = target;
    }

    public final String getValue() {
        return value;
    }

    public final String getTarget() {
        return target;
    }

    public final void setTarget(String target) {
        this.target = target;
    }

    /** Prepends {@link #prefix} (the matched {@code x=} assignment) to {@code
        text} when present, otherwise returns {@code text} unchanged. */
    private String prependPrefix(String text) {
        if (prefix != null) {
            return prefix + text;
        }
        return text;
    }

    /** Decodes a path, falling back to the input when the decode throws. */
    private static String decodePath(String path) {
        String result = path;
        try {
            result = FileUtil.decodePath(result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Replaces {@link #value} with {@link #target} in {@code originalValue},
     * either as an exact, case-insensitive match or at every case-insensitive
     * occurrence of "{@code value + separator}". When {@code decode} is true the
     * mapping values are decoded first and no prefix is prepended; otherwise the
     * mapping's prefix is prepended to the result. Returns {@code originalValue}
     * unchanged when there is no mapping or no match.
     */
    private static String remapPath(PathMapping mapping, String originalValue, boolean decode) {
        if (mapping != null) {
            String value = mapping.value;
            String target = mapping.target;
            if (decode) {
                value = decodePath(value);
                target = decodePath(target);
            }
            String f = originalValue;
            // Matching ignores case. For value /u01 and target /u02, the path /U01/x becomes
            // /u02/x.
            if (f.toLowerCase().equals(value.toLowerCase())) {
                // full match
                f = target;
            } else if (f.toLowerCase().contains(value.toLowerCase() + File.separator)) {
                // value appears as a directory part of the path
                int offset = 0;
                while ((offset = f.toLowerCase().indexOf(value.toLowerCase() + File.separator, offset)) >= 0) {
                    // The original-case substring is taken so that StringUtil.replace matches it
                    // exactly. That replace may also change occurrences other than the one at the
                    // offset.
                    String source = f.substring(offset, offset + value.length());
                    f = StringUtil.replace(f, source, target);
                    // The search restarts after the inserted target so that a target that contains
                    // the value is not rewritten again.
                    offset += target.length();
                }
            } else {
                // No match leaves originalValue unchanged, and no prefix is added.
                f = null;
            }
            if (f != null) {
                if (decode) {
                    // do not prepend prefix for these values
                    originalValue = f;
                } else {
                    // prepends the prefix, such as "db_recovery_file_dest="
                    originalValue = mapping.prependPrefix(f);
                }
            }
        }
        return originalValue;
    }

    /**
     * Applies the mapping to {@code text} without decoding the mapping values.
     */
    public static String remapPlain(PathMapping mapping, String text) {
        return remapPath(mapping, text, false);
    }

    /**
     * Applies the mapping to {@code text} after decoding both the mapped value
     * and target.
     */
    public static String remapDecoded(PathMapping mapping, String text) {
        return remapPath(mapping, text, true);
    }

    /** Package hook: exposes {@link #splitAssignment} to {@code OracleCloneConfig}. */
    static String[] splitAt(String line) {
        return splitAssignment(line);
    }

    /** Package hook: prepends the mapping's captured {@code prefix=} to
        {@code pipe}. */
    static String applyPrefix(PathMapping mapping, String pipe) {
        return mapping.prependPrefix(pipe);
    }
}

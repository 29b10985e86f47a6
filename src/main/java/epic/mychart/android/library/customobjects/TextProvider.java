/*
 * Defers producing display text until a Context is available: each subclass turns a Context into a
 * string from a fixed value, a string resource with optional format arguments, PatientContext2
 * instruction text, or a caller-supplied source. getCharSequence defaults to getString, so styling
 * is kept only by CharSequenceTextProvider, which overrides it to return the source's result
 * directly while its getString flattens it. Any provider may return null.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.general.PatientContext2;

/**
 * Base class for various ways to generate text.
 */
public abstract class TextProvider {
    @Nullable
    public abstract String getString(Context context);

    /**
     * Falls back to the plain string; subclasses holding styled text override this.
     */
    public CharSequence getCharSequence(Context context) {
        return getString(context);
    }

    /**
     * Basic TextProvider that just holds a string.
     */
    public static class PlainTextProvider extends TextProvider {
        @Nullable
        private String m_text;

        public PlainTextProvider(@Nullable String text) {
            m_text = text;
        }

        @Nullable
        @Override
        public String getString(@NonNull Context context) {
            return m_text;
        }
    }

    /**
     * TextProvider that gets a string from the resource file using the provided id.
     */
    public static class ResourceTextProvider extends TextProvider {
        @Nullable
        private Object[] m_formatArgs;
        /**
         * A resource id of 0 means no text, and getString returns null for it.
         */
        private int m_resId;

        public ResourceTextProvider(int resId) {
            m_resId = resId;
        }

        /**
         * Called with no extra arguments, the varargs array is empty, so getString uses the
         * unformatted lookup.
         */
        public ResourceTextProvider(int resId, @NonNull Object ... formatArgs) {
            m_resId = resId;
            m_formatArgs = formatArgs;
        }

        @Nullable
        @Override
        public String getString(@NonNull Context context) {
            if (m_resId == 0) { return null; }
            // Format arguments are applied only when at least one was given.
            return (m_formatArgs == null || m_formatArgs.length == 0)
                   ? context.getString(m_resId)
                   : context.getString(m_resId, m_formatArgs);
        }
    }

    /**
     * TextProvider that generates text based on configurable instructions.
     */
    public static class GeneralTextProvider extends TextProvider {
        @NonNull
        private PatientContext2.InstructionType m_instructionType;

        public GeneralTextProvider(@NonNull PatientContext2.InstructionType instructionType) {
            m_instructionType = instructionType;
        }

        @Nullable
        @Override
        public String getString(@NonNull Context context) {
            // Text is looked up on every call, so it follows the instruction configuration at that
            // moment.
            return PatientContext2.getInstructionText(context, m_instructionType);
        }
    }

    /**
     * TextProvider that provides a string from a given source of strings.
     */
    public static class StringTextProvider extends TextProvider {
        @NonNull
        private StringSource m_source;

        public StringTextProvider(@NonNull StringSource source) {
            m_source = source;
        }

        @Nullable
        @Override
        public String getString(@NonNull Context context) {
            // The source is asked again on every call; nothing is cached.
            return m_source.resolve(context);
        }

        /**
         * Resolves a string
         */
        public interface StringSource {
            @Nullable
            String resolve(@NonNull Context context);
        }
    }

    /**
     * TextProvider that provides a CharSequence from a given source of CharSequences.
     */
    public static class CharSequenceTextProvider extends TextProvider {
        private @NonNull CharSequenceSource source;

        public CharSequenceTextProvider(@NonNull CharSequenceSource source) {
            this.source = source;
        }

        @Nullable
        @Override
        public String getString(Context context) {
            CharSequence charSequence = source.resolve(context);
            // toString drops any spans; a null result passes through as null.
            return (charSequence == null) ? null : charSequence.toString();
        }

        @Override
        public CharSequence getCharSequence(Context context) {
            // Returns the source's CharSequence unchanged, keeping spans; each call resolves the
            // source again.
            return source.resolve(context);
        }

        /**
         * Resolves a CharSequence
         */
        public interface CharSequenceSource {
            @Nullable
            CharSequence resolve(@NonNull Context context);
        }
    }
}

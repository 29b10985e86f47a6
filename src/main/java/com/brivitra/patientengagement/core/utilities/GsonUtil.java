/*
 * Builds one Gson, created lazily and shared by all callers, whose date adapters go through
 * DateUtil. Plain Date fields are parsed with the zone their string carries, while
 * AdjustedLocalDate fields are parsed with stringToLocalDate so they keep the wall-clock time that
 * was sent. Both kinds are written as UTC ISO strings.
 */
package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.model.AdjustedLocalDate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Provides the Gson instance that web service requests and responses are converted with.
 */
public class GsonUtil {

    private static Gson _gson;

    private GsonUtil() {
    }

    /**
     * Gets the shared Gson instance. Dates are read from and written as ISO 8601 strings (see
     * {@link DateUtil#stringToDate(String)}); an {@link AdjustedLocalDate} keeps the date and
     * time the server sent in the device time zone.
     *
     * @return The Gson instance.
     */
    public static synchronized Gson getGson() {
        // Synchronizing the method makes callers that arrive at the same time share one instance.
        if (_gson == null) {
            _gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateAdapter(false).nullSafe())
                    .registerTypeAdapter(AdjustedLocalDate.class, new DateAdapter(true).nullSafe())
                    .create();
        }
        return _gson;
    }

    private static class DateAdapter extends TypeAdapter<Date> {

        private final boolean _adjustToLocal;

        DateAdapter(boolean adjustToLocal) {
            _adjustToLocal = adjustToLocal;
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // Both adapters write the same UTC form; only reading differs between them.
            out.value(DateUtil.dateToIsoString(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            // A number is taken as milliseconds since the epoch and used as it is, with no zone
            // change.
            if (in.peek() == JsonToken.NUMBER) {
                long time = in.nextLong();
                return _adjustToLocal ? new AdjustedLocalDate(time) : new Date(time);
            }
            String value = in.nextString();
            // A blank string becomes null rather than an error.
            if (StringUtils.isNullOrWhiteSpace(value)) {
                return null;
            }
            Date date = _adjustToLocal ? DateUtil.stringToLocalDate(value) : DateUtil.stringToDate(value);
            if (date == null) {
                // A non-blank string that isn't ISO 8601 fails the whole parse rather than leaving
                // the field null.
                throw new JsonParseException("Unparseable date: " + value);
            }
            // The parsed time is wrapped so the field gets the AdjustedLocalDate type it is
            // declared with.
            return _adjustToLocal ? new AdjustedLocalDate(date.getTime()) : date;
        }
    }
}

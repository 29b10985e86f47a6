/*
 * Picks the locale for formatting from the host's registered component API, falling back to the
 * device default.
 */
package com.brivitra.patientengagement.core.utilities;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

import java.util.Locale;

/**
 * Utility class for the locale that components format dates, times and numbers in.
 */
public class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * Gets the locale to format with. It is the one the host application reports through its
     * registered {@link IMyChartRefComponentAPI}, or the device locale when the host has none.
     *
     * @return The locale to format with.
     */
    @NonNull
    public static Locale getFormatterLocale() {
        // Looked up on each call rather than cached, so whatever the host reports at that moment
        // is used.
        IMyChartRefComponentAPI api = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        Locale locale = api != null ? api.getFormatterLocale() : null;
        // Both a missing API and an API that returns null give the device locale.
        return locale != null ? locale : Locale.getDefault();
    }
}

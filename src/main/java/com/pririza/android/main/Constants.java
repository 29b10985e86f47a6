/*
 * Gathers the fixed values that the rest of the app reads statically: small numeric codes for sort
 * orders, location sources and screens, string keys for handing off and storing data, server
 * addresses, display formats, size limits, and two lookup tables from facility keys to map
 * documents. Static fields are set in declaration order when the class is first used. So any
 * non-constant value built from other fields, such as the coordinate array, must come after the
 * fields it reads.
 */
package com.pririza.android.main;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.HashMap;

public class Constants {
    /**
     * Sort choices are the codes 1 to 3. The location codes further down reuse the same numbers,
     * so a sort code and a location code must never be compared with each other.
     */
    public static final int FACILITY_SORT_BY_DISTANCE      = 1;
    public static final int FACILITY_SORT_BY_WAIT_TIME     = 2;
    public static final int FACILITY_SORT_BY_NAME          = 3;

    /**
     * These eleven codes all differ from one another, so a switch over any of them matches exactly
     * one case. A new code must also differ from every existing one.
     */
    public static final int HOME_FUNCTION                  = 6664;
    public static final int CALL_NOVANT_INTENT             = 765293;
    public static final int FAVORITES_INTENT               = 5324324;
    public static final int EULA_INTENT                    = 1289624;
    public static final int PRIVACY_INTENT                 = 7778;
    public static final int SETUP_LOCATION_INTENT          = 784365;
    public static final int EXTRA_SEARCH_RESULTS_INTENT    = 184747249;
    public static final int EXTRA_DOCTOR_DETAIL_INTENT     = 6643774;
    public static final int EXTRA_HMP_DETAIL_INTENT        = 1234567;
    public static final int EXTRA_FACILITY_DETAIL_INTENT   = 1038632;
    public static final int EXTRA_MAP_DETAIL_INTENT        = 8314621;


    /**
     * Each key's value is the same as its constant's name. Both the side that stores a value and
     * the side that reads it must use these constants, because a key with any other spelling finds
     * nothing.
     */
    public static final String EXTRA_SEARCH_RESULTS        = "EXTRA_SEARCH_RESULTS";
    public static final String EXTRA_SEARCH_HOSPITALS      = "EXTRA_SEARCH_HOSPITALS";
    public static final String EXTRA_SEARCH_DOCTORS        = "EXTRA_SEARCH_DOCTORS";
    public static final String EXTRA_SEARCH_PRACTICES      = "EXTRA_SEARCH_PRACTICES";
    public static final String EXTRA_SEARCH_URGENT_CARES   = "EXTRA_SEARCH_URGENT_CARES";
    public static final String EXTRA_SEARCH_PHARMACIES     = "EXTRA_SEARCH_PHARMACIES";

    /**
     * This key uses a dotted form, unlike its neighbours. Only an exact textual match on both
     * sides retrieves the value.
     */
    public static final String EXTRA_SELECTED_FRAGMENT     = "extra.SELECTED_FRAGMENT";

    public static final String EXTRA_DOCTOR_DETAIL_ID      = "EXTRA_DOCTOR_DETAIL_ID";
    public static final String EXTRA_FACILITY_DETAIL       = "EXTRA_FACILITY_DETAIL";

    public static final String EXTRA_IMAGES                = "extra.IMAGES";

    public static final String EXTRA_DOCTOR_ICON           = "EXTRA_DOCTOR_ICON";

    /**
     * The stored-setting keys share one prefix and differ only in their suffixes, which keeps
     * latitude, longitude and zip apart under the same namespace.
     */
    public static final String PREFS_LOCATION = "com.pririza.android.LOCATION";

    public static final String PREFS_LOCATION_LATITUDE     = "com.pririza.android.LOCATION_LATITUDE";
    public static final String PREFS_LOCATION_LONGITUDE    = "com.pririza.android.LOCATION_LONGITUDE";
    public static final String PREFS_LOCATION_ZIP          = "com.pririza.android.LOCATION_ZIP";

    /**
     * These points are ordinary objects, not compile-time constants, so they must be declared
     * above the array that lists them. If they came after it, the array would be filled while they
     * were still null.
     */
    private static final LatLng CARENOW_BRUNSWICK_COORDINATES   = new LatLng(34.02754, -78.202039);
    private static final LatLng CARENOW_CHARLOTTE_COORDINATES   = new LatLng(35.2271, -80.843127);
    private static final LatLng CARENOW_ROWAN_COORDINATES       = new LatLng(35.630345, -80.543845);
    private static final LatLng CARENOW_TRIAD_COORDINATES       = new LatLng(36.05478, -80.021667);
    /**
     * Holds four points at indexes 0 to 3, in the order the private fields above are listed. Each
     * point gives latitude first, then longitude.
     */
    public static final LatLng[] CARENOW_COORDINATES            = {CARENOW_BRUNSWICK_COORDINATES,
            CARENOW_CHARLOTTE_COORDINATES, CARENOW_ROWAN_COORDINATES, CARENOW_TRIAD_COORDINATES};

    /**
     * Groups thousands, keeps at most one decimal and appends the unit. With the default half-even
     * rounding, 1234.56 becomes "1,234.6 mi", 2.0 becomes "2 mi" and 0.04 becomes "0 mi". The
     * separators follow the default locale.
     */
    public static final DecimalFormat distanceFormat            = new DecimalFormat("#,##0.# mi");
    /**
     * Always prints six decimals, so 35.2271 gives "35.227100" and -80.843127 gives "-80.843127".
     * Here too the decimal separator comes from the default locale.
     */
    public static final DecimalFormat distanceParameterFormat   = new DecimalFormat("0.000000");

    /**
     * These are the location source codes 1 to 3, kept apart from the sort codes by meaning only,
     * since their numbers are the same.
     */
    public static final int LOCATION_GPS         = 1;
    public static final int LOCATION_ZIP         = 2;
    public static final int LOCATION_NONE        = 3;


    /**
     * The connection limit is a third of the data limit, so a host that cannot be reached fails
     * sooner than a slow response does.
     */
    public static final int HTTP_CONNECTION_TIMEOUT = 10000;
    public static final int HTTP_DATA_TIMEOUT       = 30000;


    public static final String  STARTUP_AD_CLICK_URL                = "http://www.mycarehub.example";
    public static final String NEW_NOVANT_SERVER_PORTAL_URL         = "https://feeds.carenetwork.example/desktopmodules/vendor_ppf/mobileassets/";

    private static final String NOVANT_HEALTH_ORG_HTTP_BASE_URL     = "http://www.healthsystem.example/";
    private static final String NOVANT_POST_SERVER_BASE_URL         = "https://www.healthsystem.example/";

    public static final String NOVANT_SERVER_IMAGES_URL             = "https://feeds.carenetwork.example/Portals/221/images/mobile-app/";

    private static final String NOVANT_SERVER_BASE_URL              = "https://feeds.carenetwork.example/";
    private static final String NOVANT_ORIZONTI_URL                 = "DesktopModules/Vendor_PPF/";
    /**
     * These three addresses are built from the same host and path segment and end up as the same
     * string. None of them has a query, so a caller adds '?' before the first parameter.
     */
    public static final String NOVANT_HOLD_MY_PLACE_URL             = "https://feeds.carenetwork.example/" + NOVANT_ORIZONTI_URL + "MobileSvc.aspx";
    public static final String NOVANT_SEARCH_RESULTS_URL            = "https://feeds.carenetwork.example/" + NOVANT_ORIZONTI_URL + "MobileSvc.aspx";
    public static final String NOVANT_SERVER_POST_URL               = "https://feeds.carenetwork.example/" + NOVANT_ORIZONTI_URL + "MobileSvc.aspx";
    private static final String NOVANT_SERVER_DESKTOP_URL           = "https://feeds.carenetwork.example/" + NOVANT_ORIZONTI_URL + "MobileSvc.aspx?mid=36082&";
    public static final String NOVANT_MOBILE_VERSION_NUMBER_URL     = "https://feeds.carenetwork.example/desktopmodules/vendor_ppf/mobileassets/MobileVersions.xml";
    public static final String PDF_URL                              = "http://www.healthsystem.example/Portals/92/presbyterian_medical_center/documents/patients_visitors/PMC_facility_maps.pdf";



    public static final String SERVER_PRIVACY_URL                   = "https://feeds.carenetwork.example/global-legal/global-arrow-privacy-page.aspx";
    public static final String SERVER_HOME_PAGE_TOP_IMAGE_URL       = "https://feeds.carenetwork.example/Portals/221/images/mobile-app/mobile_app_banner.jpg";
    public static final String SERVER_HOME_PAGE_BOTTOM_IMAGE_URL    = "https://feeds.carenetwork.example/desktopmodules/vendor_ppf/mobileassets/MobileBottomBanner@2x.png";
    public static final String SERVER_WHATS_NEW_IMAGE_URL           = "https://feeds.carenetwork.example/Portals/221/images/mobile-app/mobile_whats_new.jpg";
    /**
     * Each of these service addresses already carries a query, so any further parameters must be
     * joined with '&' rather than '?'.
     */
    public static final String SERVER_NEAREST_URGENT_CARE_URL       = "https://feeds.carenetwork.example/DesktopModules/Vendor_PPF/MobileSvc.aspx?mid=36082&postType=nearestUrgentCare";
    public static final String SERVER_WAIT_TIME_URL                 = "https://feeds.carenetwork.example/DesktopModules/Vendor_PPF/MobileSvc.aspx?mid=36082&postType=waitTime";
    public static final String SERVER_FACILITY_SEARCH_URL           = "https://feeds.carenetwork.example/DesktopModules/Vendor_PPF/MobileSvc.aspx?mid=36082&postType=locationSearch";
    /**
     * The location image and doctor image addresses are the same string with one fixed parameter.
     * A caller tells the two requests apart only by what it appends.
     */
    public static final String SERVER_LOCATION_IMAGE_URL            = "https://feeds.carenetwork.example/DesktopModules/Vendor_PPF/getImage.aspx?mid=36082";
    public static final String SERVER_DOCTOR_IMAGE_URL              = "https://feeds.carenetwork.example/DesktopModules/Vendor_PPF/getImage.aspx?mid=36082";
    public static final String SERVER_DOCTOR_SPECIALTY_URL          = "https://feeds.carenetwork.example/DesktopModules/Vendor_PPF/MobileSvc.aspx?mid=36082&specialtylist=y";
    public static final String SERVER_DOCTOR_SEARCH_URL             = "https://feeds.carenetwork.example/DesktopModules/Vendor_PPF/MobileSvc.aspx?mid=36082&postType=physicianSearch";
    public static final String SERVER_DOCTOR_DETAIL_URL             = "https://feeds.carenetwork.example/DesktopModules/Vendor_PPF/MobileSvc.aspx?mid=36082&postType=physicianDetail";
    public static final String SERVER_HOLD_MY_PLACE_TIME_URL        = "https://feeds.carenetwork.example/desktopmodules/vendor_waittimes/feed.aspx";
    public static final String SERVER_EULA_URL                      = "https://feeds.carenetwork.example/portals/221/MobileAssets/Android_EULA.htm";

    /**
     * This is a compile-time constant, so the care information address below always becomes the
     * base host, then this portal path, then the file name.
     */
    private static final String NOVANT_SERVER_PORTAL_URL             = NOVANT_SERVER_BASE_URL + "portals/221/MobileAssets/";

    public static final String SERVER_CARE_NOW_URL                  = NOVANT_SERVER_PORTAL_URL + "CareNowInfo.xml";

    public static final int PAGE_TOP_IMAGE_HEIGHT           = 215;
    public static final int PAGE_BOTTOM_IMAGE_HEIGHT        = 50;

    public static final int DOCTOR_DETAIL_IMAGE_WIDTH       = 140;

    /**
     * With 25 results per page, four full pages reach the 100-entry doctor list limit.
     */
    public static final int PAGE_SIZE                       = 25;
    public static final int MAX_DOCTOR_LIST_SIZE            = 100;


    /**
     * These two keys differ only by their final suffix, so swapping them reads or writes a
     * different stored entry.
     */
    public static final String PREFS_DONT_SHOW_WHATS_NEW    = "com.pririza.android.DONT_SHOW_WHATS_NEW";
    public static final String DONT_SHOW_WHATS_NEW          = "com.pririza.android.DONT_SHOW_WHATS_NEW_BOOLEAN";
    /**
     * The string already ends with '&', so a caller appends "name=value" pairs directly, with no
     * separator of its own.
     */
    public static final String DOCTOR_APPOINTMENT_URL       = "https://www.patientportal.example/mychart/SignupAndSchedule/EmbeddedSchedule?public=1&";

    /**
     * This table is filled inside an anonymous subclass's initializer and holds nine entries. A
     * lookup needs the exact key text, such as "-1~25", and get returns null for any key that is
     * not listed.
     */
    public static final HashMap<String, String> CAMPUS_MAPS_HASHMAP = new HashMap<String, String>() {{
        put("-1~1507", "https://www.healthsystem.example/Portals/92/brunswick_medical_center/documents/patients_visitors/BMC_aerial_campus_map.pdf");
        put("-1~45", "https://www.healthsystem.example/Portals/92/charlotte_orthopedic_hospital/images/banner_images/home/COH-NewEntranceMap.jpg");
        put("-1~378", "https://www.healthsystem.example/admin/filemanagement/tabid/14996/default.aspx/LinkClick.aspx?fileticket=ffPkZp6nebA%3d&portalid=92");
        put("-1~1774", "https://www.regionalcare.example/Portals/541/Assets/PDFs/Locations/Haymarket%20Medical%20Center/HAMC_Campus_Map.pdf");
        put("-1~26", "https://www.healthsystem.example/Portals/92/huntersville_medical_center/documents/patients_visitors/HMC-Campus-Floor-Maps-073014.pdf");
        put("-1~1508", "https://www.healthsystem.example/Portals/92/kernersville_medical_center/documents/patients_visitors/KMC_street_campus_map.pdf");
        put("-1~28", "https://www.healthsystem.example/Portals/92/matthews_medical_center/documents/patients_visitors/MMC_aerial_campus_map.pdf");
        put("-1~25", "https://www.healthsystem.example/Portals/92/presbyterian_medical_center/documents/patients_visitors/PMC_aerial_campus_map.pdf");
        put("-1~373", "https://www.regionalcare.example/Portals/541/Assets/PDFs/Locations/Prince%20William%20Medical%20Center/PWMC_Campus_Map.pdf");
    }};

    /**
     * This table holds seven entries, and six of its keys also appear in the campus table.
     * "-1~349" appears only here, while "-1~45", "-1~26" and "-1~1508" appear only in the campus
     * table. A key that succeeds in one table can therefore return null in the other, so each
     * lookup needs its own null check.
     */
    public static final HashMap<String, String> FAC_MAPS_HASHMAP = new HashMap<String, String>() {{
        put("-1~1507", "https://www.healthsystem.example/Portals/92/brunswick_medical_center/documents/patients_visitors/BMC_facility_maps.pdf");
        put("-1~378", "https://www.healthsystem.example/Portals/92/clemmons_medical_center/images/content_images/Campus%20maps/1130_CMC%20floor%20maps_lowres.pdf");
        put("-1~1774", "https://www.regionalcare.example/Portals/541/Assets/PDFs/Locations/Haymarket%20Medical%20Center/HAMC_Floor_Plans.pdf");
        put("-1~28", "https://www.healthsystem.example/Portals/92/matthews_medical_center/documents/patients_visitors/MMC_facility_maps.pdf");
        put("-1~25", "https://www.healthsystem.example/Portals/92/presbyterian_medical_center/documents/patients_visitors/PMC_facility_maps.pdf");
        put("-1~373", "https://www.regionalcare.example/Portals/541/Assets/PDFs/Locations/Prince%20William%20Medical%20Center/PWMC_Floor_Plans.pdf");
        put("-1~349", "https://www.healthsystem.example/Portals/92/thomasville_medical_center/documents/patients_visitors/TMC_facility_map.pdf");
    }};
}

package org.weltebex.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.weltebex.models.Country;

/**
 * The countries offered at sign-up. The first entry is the default when nothing is selected.
 */
public class Countries {

    public static final List<Country> COUNTRIES = Collections.unmodifiableList(Arrays.asList(
            new Country("IN", "91", "India"),
            new Country("US", "1", "United States"),
            new Country("GB", "44", "United Kingdom"),
            new Country("CA", "1", "Canada"),
            new Country("AU", "61", "Australia"),
            new Country("SG", "65", "Singapore"),
            new Country("AE", "971", "United Arab Emirates"),
            new Country("DE", "49", "Germany")));
}

package com.melvetia.secshared.cert;

import com.melvetia.util.GlobUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Filters certificate and key names by glob patterns.
 */
public class CertFilter {

    /**
     * The names that match one of the comma-separated glob patterns.
     */
    public List<String> filterNames(Collection<String> names, String patterns) {
        List<String> globs = Arrays.stream(patterns.split(",")).map(String::trim).collect(Collectors.toList());
        return names.stream().filter(name -> GlobUtils.matchesOneOfPatterns(name, globs)).collect(Collectors.toList());
    }
}

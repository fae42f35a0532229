package com.melvetia.secshared.filescanner;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A password for the files or aliases whose names match the name pattern.
 */
@Data
@Accessors(fluent = true)
public class CryptoPassword {
    private final String name;
    private final String password;
}

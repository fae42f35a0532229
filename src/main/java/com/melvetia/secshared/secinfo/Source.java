package com.melvetia.secshared.secinfo;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Where a SecInfo was read from.
 */
@Data
@Accessors(fluent = true)
public class Source {
    private final File file;
}

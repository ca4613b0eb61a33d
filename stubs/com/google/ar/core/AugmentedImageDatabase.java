/*
 * Stand-in for the ARCore client library, which no served registry offers and which needs the
 * ARCore service and a camera device. It reports a supported, installed device whose camera
 * always tracks and sees every image of the configured database.
 */
package com.google.ar.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The stand-in's database file lists one image name per line, in index order. */
public class AugmentedImageDatabase {
    final List<String> names = new ArrayList<>();

    public static AugmentedImageDatabase deserialize(Session session, InputStream input)
            throws IOException {
        AugmentedImageDatabase database = new AugmentedImageDatabase();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; )
            if (!line.trim().isEmpty()) database.names.add(line.trim());
        if (database.names.isEmpty()) throw new IOException("Empty image database");
        return database;
    }
}

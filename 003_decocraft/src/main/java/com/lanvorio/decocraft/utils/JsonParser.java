/*
 * Loads classpath resources by path in three formats: a JSON array of strings, the entries of a
 * JsonContainer, and a BBModel built through BBModelLoader. Each method finds the resource through
 * the class loader of JsonParser and turns failures into DecoException. They differ when the
 * resource is missing: parseFiles and parseModel throw, while parseDecocraft returns null.
 */
package com.lanvorio.decocraft.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvorio.decocraft.DecoException;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonParser {

    /**
     * Returns the JSON array at location as a String[]. An IOException is printed and then falls
     * through to the same DecoException that a missing resource produces.
     */
    public static String[] parseFiles(String location) {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();

        // Loads the resource file
        try {
            InputStream inputStream = JsonParser.class.getClassLoader().getResourceAsStream(location);
            if (inputStream != null) {
                try (InputStreamReader reader = new InputStreamReader(inputStream)) {
                    // simply return the array
                    return gson.fromJson(reader, String[].class);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Reached both when the resource is absent and after a caught IOException, so the message
        // cannot tell the two apart.
        throw new DecoException("Could not find or parse: "+location);
    }

    public static JsonContainer parseDecocraft(String location) {
        JsonContainer models = null;
        try {
            InputStream inputStream = JsonParser.class.getClassLoader().getResourceAsStream(location);
            if (inputStream != null) {
                // Only the entries field of the container is kept. If it comes back null, the
                // check below throws.
                models = new JsonContainer(inputStream).entries;
            }
            else {
                // A missing resource returns null rather than throwing, so callers must check for
                // it. The null check below is reached only when the resource existed.
                return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any exception, including runtime ones from JsonContainer, is rethrown as
            // DecoException. The original cause is printed but not chained.
            throw new DecoException("Error! Problem reading " + location);
        }
        if(models == null){
            throw new DecoException("Error! The number of models is null for: " + location);
        }
        return models;
    }

    public static BBModel parseModel(String location) {
        BBModel model = null;
        try {
            InputStream inputStream = JsonParser.class.getClassLoader().getResourceAsStream(location);
            if (inputStream != null) {
                BBModelLoader loader = new BBModelLoader();
                model = loader.loadModel(inputStream);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new DecoException("Error finding the bbmodel: " + location);
        }
        // Both a missing resource and a null result from loadModel end here. A thrown exception
        // ends in the earlier DecoException instead.
        if (model == null) throw new DecoException("Error loading BBModel from: " + location);
        return model;
    }
}

/*
 * Loads the mod's JSON resources and models from one of two places, chosen by the URL protocol of
 * the resource: a plain file in a development run, or an entry inside the mod's jar in production.
 * parseFiles reads a string array, parseDecocraft reads the model list and parseModel loads one
 * model. openZip opens the mod jar once so several parseModel calls can share it, and closeZip
 * closes it afterward; a null zip means a development run, which is also what parseModel assumes.
 */
package com.lanvorio.decocraft.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvorio.decocraft.DecoException;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoader;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.ModList;

public class JsonParser {

    /**
     * Reads jsonFile, a classpath path given without a leading slash, as a JSON array of strings.
     */
    public static String[] parseFiles(String jsonFile) {
        String[] strings = null;
        String mod;
        final GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        final Gson json = gsonBuilder.create();

        // The leading slash makes the lookup absolute from the classpath root rather than relative
        // to the Decocraft package.
        final URL resource = Decocraft.class.getResource('/' + jsonFile);
        if (resource != null && "file".equals(resource.getProtocol())) {
            try (final FileReader fileReader = new FileReader(resource.getFile())) {
                // An IOException here is only printed, so the method then returns null instead of
                // throwing.
                strings = json.fromJson(fileReader, String[].class);
            } catch(final IOException e) {
                e.printStackTrace();
            }
        } else if (resource != null && "modjar".equals(resource.getProtocol())) { //production
            // In production the jar path comes from the loaded mod file registered under the id
            // "decocraft", and the entry is looked up by the same path without the slash.
            mod = ModList.get().getModFileById("decocraft").getFile().getFilePath().toString();
            try (ZipFile zipfile = new ZipFile(mod)) {
                ZipEntry rd = zipfile.getEntry(jsonFile);
                strings = json.fromJson(new InputStreamReader(zipfile.getInputStream(rd)), String[].class);
                zipfile.close();
            } catch (Exception e) {
                e.printStackTrace();
                throw new DecoException("Error! Problem reading doors.json!");
            }
        } else {
            // A missing resource also ends here, since both branches above require it to be
            // non-null.
            throw new DecoException("Protocol unknown");
        }

        return strings;
    }

    public static JsonContainer parseDecocraft(String decocraftFile) {

        JsonContainer models = null;
        final URL resource = Decocraft.class.getResource('/' + decocraftFile);
        if (resource != null && "file".equals(resource.getProtocol())) {
            models = new JsonContainer(resource.getFile()).entries;
        } else if (resource != null && "modjar".equals(resource.getProtocol())) { //production
            final String mod = ModList.get().getModFileById("decocraft").getFile().getFilePath().toString();
            try (final ZipFile zipfile = new ZipFile(mod)) {
                final ZipEntry rd = zipfile.getEntry(decocraftFile);
                models = new JsonContainer(zipfile.getInputStream(rd)).entries;
                zipfile.close();
            } catch(final Exception e) {
                e.printStackTrace();
                throw new DecoException("Error! Problem reading " + decocraftFile);
            }

            if (models == null) {
                throw new DecoException("Error! The number of models is null!");
            }
        } else {
            throw new DecoException("Protocol unknown");
        }

        return models;
    }

    /**
     * Parses the model file.
     * If the zipfile is null, it will assume that the modid is running on a dev environment
     * 
     * @param modelFile file to parse
     * @param zipfile ZipFile zip file containing the model, or null if the modid is running on a dev environment
     * @return BBModel
     */
    public static BBModel parseModel(String modelFile, ZipFile zipfile) {
        BBModel model = null;

        if (zipfile == null) { //dev env
            final URL resource = Decocraft.class.getResource('/' + modelFile);
            // Loads straight from the file path the class loader reports for modelFile.
            model = new BBModelLoader().loadModel(resource.getFile());
        } else { //production
            
            try {
                final ZipEntry rd = zipfile.getEntry(modelFile);
                // Any IOException leaves model null, which the check below turns into a
                // DecoException.
                model = new BBModelLoader().loadModel(zipfile.getInputStream(rd));
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (model == null)
                throw new DecoException("Error finding the json. The JAR must contain the 'decocraft' word! | " + modelFile);
        }

        return model;
    }

    /**
     * Open the mod zip
     * 
     * @return ZipFile, or null if it is on development environment
     */
    public static ZipFile openZip() {
        // getResource("") resolves the Decocraft package location; its protocol being "modjar"
        // marks a production jar run.
        final URL resource = Decocraft.class.getResource("");
        if (resource != null && "modjar".equals(resource.getProtocol())) { //production
            final String mod = ModList.get().getModFileById("decocraft").getFile().getFilePath().toString();
            try {
                // The caller holds the returned ZipFile, passes it to parseModel for each model
                // and finally to closeZip.
                return new ZipFile(mod);
            } catch (IOException e) {
                // An IOException falls through to return null, the same value a development run
                // gets, so parseModel then takes its file path branch.
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Close the mod zip
     * 
     * @param zipfile ZipFile, mod zip file
     */
    public static void closeZip(ZipFile zipfile) {
        final URL resource = Decocraft.class.getResource("");
        // Repeats the protocol test from openZip, so in a development run, where openZip gave
        // null, nothing is closed.
        if (resource != null && "modjar".equals(resource.getProtocol())) { //production
            try {
                zipfile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

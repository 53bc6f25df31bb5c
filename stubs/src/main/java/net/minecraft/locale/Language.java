// Stand-in of the host (Minecraft): the translations that translatable text is shown with.
package net.minecraft.locale;

import java.util.Map;

public abstract class Language {
    private static volatile Language instance = new Language() {
        private final Map<String, String> none = Map.of();

        @Override
        public String getOrDefault(String key, String defaultValue) {
            return none.getOrDefault(key, defaultValue);
        }

        @Override
        public boolean has(String key) {
            return none.containsKey(key);
        }
    };

    public static Language getInstance() {
        return instance;
    }

    /** Makes the given translations the current ones, as loading a language does. */
    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);
}

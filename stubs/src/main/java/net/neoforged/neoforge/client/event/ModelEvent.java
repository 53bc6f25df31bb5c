// Stand-in of the host (NeoForge): posted on the mod bus while models load: RegisterLoaders names the model loaders
// that model JSON files may ask for, ModifyBakingResult lets mods change the baked models.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.UnbakedModelLoader;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {
    }

    /** The loaders by id; the model loading reads them back. */
    public static class RegisterLoaders extends ModelEvent implements IModBusEvent {
        private final Map<Identifier, UnbakedModelLoader<?>> loaders = new LinkedHashMap<>();

        public RegisterLoaders() {
        }

        public void register(Identifier key, UnbakedModelLoader<?> loader) {
            if (loaders.containsKey(key)) {
                throw new IllegalStateException("Model loader '" + key + "' is already registered");
            }
            loaders.put(key, loader);
        }

        public Map<Identifier, UnbakedModelLoader<?>> getLoaders() {
            return Collections.unmodifiableMap(loaders);
        }
    }

    /** The baked models, which listeners may change in place. */
    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
        private final ModelBakery.BakingResult bakingResult;

        public ModifyBakingResult(ModelBakery.BakingResult bakingResult) {
            this.bakingResult = bakingResult;
        }

        public ModelBakery.BakingResult getBakingResult() {
            return bakingResult;
        }
    }
}

// Stand-in of the host (Minecraft, with NeoForge's builder): a creative inventory tab: title, icon and the items its generator lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final Type type;
    private final boolean showTitle;
    @Nullable
    private ItemStack iconItemStack;
    private List<ItemStack> displayItems = List.of();
    private List<ItemStack> displayItemsSearchTab = List.of();

    private CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator displayItemsGenerator,
            Type type, boolean showTitle) {
        this.displayName = displayName;
        this.type = type;
        this.showTitle = showTitle;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return displayName;
    }

    public Type getType() {
        return type;
    }

    /** Whether the tab's screen shows its title above the items. */
    public boolean showTitle() {
        return showTitle;
    }

    public ItemStack getIconItem() {
        if (iconItemStack == null) {
            iconItemStack = iconGenerator.get();
        }
        return iconItemStack;
    }

    /** Runs the generator: the tab then lists what it put out. */
    public void buildContents(ItemDisplayParameters parameters) {
        // The host's NeoForge build also fires the event that lets other mods add stacks to the
        // tab; this stub runs only the tab's own generator.
        ItemDisplayBuilder output = new ItemDisplayBuilder(this);
        displayItemsGenerator.accept(parameters, output);
        this.displayItems = Collections.unmodifiableList(output.tabContents);
        this.displayItemsSearchTab = Collections.unmodifiableList(output.searchTabContents);
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public Collection<ItemStack> getSearchTabDisplayItems() {
        return displayItemsSearchTab;
    }

    @Override
    public String toString() {
        return "CreativeModeTab[" + displayName.getString() + "]";
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        public Builder title(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder icon(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        /** A category tab that shows its title, as the host's builder makes by default. */
        public CreativeModeTab build() {
            return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator, Type.CATEGORY, true);
        }
    }

    /** What a tab's contents are built in view of. */
    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** What a tab is: a category of items, or one of the host's own tabs. */
    public enum Type {
        CATEGORY,
        INVENTORY,
        HOTBAR,
        SEARCH
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }

        default void acceptAll(Collection<ItemStack> stacks) {
            stacks.forEach(this::accept);
        }
    }

    /** Collects a tab's stacks, refusing stacks of more than one item and the same stack twice, as the host does. */
    static class ItemDisplayBuilder implements Output {
        private final CreativeModeTab tab;
        final List<ItemStack> tabContents = new ArrayList<>();
        final List<ItemStack> searchTabContents = new ArrayList<>();

        ItemDisplayBuilder(CreativeModeTab tab) {
            this.tab = tab;
        }

        @Override
        public void accept(ItemStack stack, TabVisibility visibility) {
            if (stack.getCount() != 1) {
                throw new IllegalArgumentException("Stack size must be exactly 1");
            }
            // The host keeps only stacks whose item is enabled by the parameters' feature flags;
            // this stub keeps every stack.
            boolean inTab = visibility != TabVisibility.SEARCH_TAB_ONLY;
            List<ItemStack> list = inTab ? tabContents : searchTabContents;
            // In the host only a duplicate shown in the tab throws, and one meant just for search
            // is dropped silently; here a duplicate in the search list throws too.
            if (list.stream().anyMatch(shown -> ItemStack.isSameItemSameComponents(shown, stack))) {
                throw new IllegalStateException("Accidentally adding the same item stack twice " + stack + " to a Creative Mode Tab: "
                    + tab.getDisplayName().getString());
            }
            if (inTab) {
                tabContents.add(stack);
            }
            if (visibility != TabVisibility.PARENT_TAB_ONLY) {
                searchTabContents.add(stack);
            }
        }
    }
}

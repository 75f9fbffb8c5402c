// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.view.AnvilView;

public interface MenuType {
    /**
     * Only the anvil exists here; Paper declares a constant for each menu kind.
     */
    Typed<AnvilView> ANVIL = new Typed<>("anvil", AnvilView.class);

    final class Typed<V extends InventoryView> implements MenuType {
        // Host hook: the in-memory server makes the views that builders ask for.
        public static ViewFactory factory;

        private final String key;
        private final Class<V> viewClass;

        private Typed(String key, Class<V> viewClass) {
            this.key = key;
            this.viewClass = viewClass;
        }

        public String key() { return key; }

        public Builder<V> builder() { return new Builder<>(this); }
    }

    final class Builder<V extends InventoryView> {
        private final Typed<V> type;
        private Component title = Component.empty();
        private boolean checkReachable = true;

        private Builder(Typed<V> type) { this.type = type; }

        public Builder<V> title(Component title) { this.title = title; return this; }

        public Builder<V> checkReachable(boolean check) { this.checkReachable = check; return this; }

        public V build(HumanEntity player) {
            // Fails without a host factory; Paper's builder makes the view itself.
            if (Typed.factory == null) throw new IllegalStateException("no view factory");
            return type.viewClass.cast(Typed.factory.create(type, player, title, checkReachable));
        }
    }

    @FunctionalInterface
    interface ViewFactory {
        InventoryView create(Typed<?> type, HumanEntity player, Component title, boolean checkReachable);
    }
}

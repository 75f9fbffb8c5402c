// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

// One attribute of a living entity: base (plus what worn equipment adds) and modifiers.
public class HostAttribute implements AttributeInstance {
    double base;
    private final DoubleSupplier bonus;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public HostAttribute(double base, DoubleSupplier bonus) {
        this.base = base;
        this.bonus = bonus;
    }

    @Override public void setBaseValue(double value) { base = value; }

    @Override public double getValue() {
        double v = base + (bonus == null ? 0 : bonus.getAsDouble());
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
        double scalar = 1;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += m.getAmount();
        v *= scalar;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) v *= 1 + m.getAmount();
        return v;
    }

    @Override public AttributeModifier getModifier(NamespacedKey key) { return modifiers.get(key); }

    // As Paper: a second modifier with the same key is refused.
    @Override public void addModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.getKey())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.getKey(), modifier);
    }

    @Override public void addTransientModifier(AttributeModifier modifier) { addModifier(modifier); }

    @Override public void removeModifier(NamespacedKey key) { modifiers.remove(key); }
}

// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

public class HostTextDisplay extends HostDisplay implements TextDisplay {
    protected Component text = Component.empty();
    protected int lineWidth = 200;
    protected Color backgroundColor;
    protected boolean defaultBackground, shadowed, seeThrough;
    protected TextAlignment alignment = TextAlignment.CENTER;

    public HostTextDisplay(HostWorld world, Location at) {
        super(world, at);
    }

    @Override public String describe() { return super.describe() + " text \"" + HostText.plain(text) + "\""; }

    @Override public Component text() { return text; }

    @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }

    @Override public void setLineWidth(int width) { lineWidth = width; }

    @Override public void setBackgroundColor(Color color) { backgroundColor = color; }

    @Override public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }

    @Override public void setShadowed(boolean shadow) { shadowed = shadow; }

    @Override public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }

    @Override public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
}

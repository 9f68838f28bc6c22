// Stand-in for the server's item meta: display name, lore and glint, kept as Adventure components.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps only the display name, lore and glint override. A null lore becomes an empty list here,
 * while Paper's lore(null) removes the lore.
 */
public final class StandInItemMeta implements ItemMeta {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private Component name;
    private List<Component> lore = List.of();
    private Boolean glint;

    @Override public void displayName(Component name) { this.name = name; }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? List.of() : List.copyOf(lore); }
    @Override public void setEnchantmentGlintOverride(Boolean override) { this.glint = override; }

    public StandInItemMeta copy() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.name = name;
        copy.lore = lore;
        copy.glint = glint;
        return copy;
    }

    /** How the stand-in server shows the item: its name, a glint mark and the lore lines. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        if (name != null) text.append(" \"").append(StandInServer.plain(name)).append('"');
        if (Boolean.TRUE.equals(glint)) text.append(" (glint)");
        lore.forEach(line -> text.append(" | ").append(StandInServer.plain(line)));
        return text.toString();
    }

    public void write(DataOutputStream out) throws IOException {
        writeText(out, name);
        out.writeInt(lore.size());
        for (Component line : lore) writeText(out, line);
        out.writeByte(glint == null ? 0 : glint ? 1 : 2);
    }

    public static StandInItemMeta read(DataInputStream in) throws IOException {
        StandInItemMeta meta = new StandInItemMeta();
        meta.name = readText(in);
        List<Component> lore = new ArrayList<>();
        for (int count = in.readInt(); count > 0; count--) lore.add(readText(in));
        meta.lore = List.copyOf(lore);
        byte glint = in.readByte();
        meta.glint = glint == 0 ? null : glint == 1;
        return meta;
    }

    private static void writeText(DataOutputStream out, Component text) throws IOException {
        byte[] bytes = text == null ? null : JSON.serialize(text).getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes == null ? -1 : bytes.length);
        if (bytes != null) out.write(bytes);
    }

    private static Component readText(DataInputStream in) throws IOException {
        int length = in.readInt();
        return length < 0 ? null : JSON.deserialize(new String(in.readNBytes(length), StandardCharsets.UTF_8));
    }
}

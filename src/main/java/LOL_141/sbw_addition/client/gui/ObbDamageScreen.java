/*
 * Shows a centered dialog for one OBB with a damage-rate box, a health box and OK/Cancel buttons,
 * and hands the typed values to ObbEditor. The widget setup and the drawing method each work out
 * the same panel origin from the screen size, so labels drawn by hand line up with the widgets. OK
 * or Enter parses each box on its own, applies what parses, then closes the dialog. Cancel or
 * Escape closes it without applying anything. The health row is only applied when a group name was
 * passed in.
 */
package LOL_141.sbw_addition.client.gui;

import LOL_141.sbw_addition.compat.ObbEditor;
import LOL_141.sbw_addition.compat.ShotPosPersistence;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A small dialog for editing an OBB's damage multiplier and, when the OBB
 * belongs to a group, the group's health.
 */
public class ObbDamageScreen extends Screen {

    private static final int PAD = 8;
    private static final int PANEL_W = 300;
    private static final int ROW_H = 20;
    private static final int LABEL_W = 96;

    private final int obbIndex;
    private final float currentRate;
    private final Float currentHealth;   // null when the OBB has no group
    private final String groupName;      // null when the OBB has no group

    private EditBox rateBox;
    private EditBox healthBox;

    public ObbDamageScreen(int obbIndex, float currentRate, Float currentHealth, String groupName) {
        super(Component.m_237115_("screen.sbw_addition.obb_damage.title"));
        this.obbIndex = obbIndex;
        this.currentRate = currentRate;
        this.currentHealth = currentHealth;
        this.groupName = groupName;
    }

    @Override
    protected void m_7856_() {
        // For a 400-wide screen, left = (400 - 300) / 2 = 50, boxLeft = 50 + 8 + 96 = 154, and
        // boxW = 300 - 8 - 96 - 8 = 188, so each box ends one PAD inside the panel's right edge.
        int left = (this.f_96543_ - PANEL_W) / 2;
        int top = this.f_96544_ / 2 - 52;
        int boxLeft = left + PAD + LABEL_W;
        int boxW = PANEL_W - PAD - LABEL_W - PAD;

        rateBox = new EditBox(this.f_96547_, boxLeft, top + 40, boxW, 18,
                Component.m_237115_("screen.sbw_addition.obb_damage.value"));
        rateBox.m_94144_(ObbEditor.fmtRate(currentRate));
        rateBox.m_94199_(32);
        m_142416_(rateBox);
        m_264313_(rateBox);

        healthBox = new EditBox(this.f_96547_, boxLeft, top + 40 + ROW_H + 4, boxW, 18,
                Component.m_237115_("screen.sbw_addition.obb_damage.health"));
        healthBox.m_94199_(32);
        healthBox.m_94144_(groupName != null && currentHealth != null ? ObbEditor.fmtRate(currentHealth) : "");
        // This flag tracks whether a group exists, so a group-less OBB gets an empty health box
        // with the flag off.
        healthBox.f_93623_ = groupName != null;
        m_142416_(healthBox);

        // (300 - 24) / 2 = 138, so the layout 8 + 138 + 8 + 138 + 8 fills the 300-wide panel
        // exactly.
        int btnW = (PANEL_W - PAD - PAD - PAD) / 2;
        // This works out to top + 94, so the 20-high buttons end at top + 114, inside the 120-high
        // panel drawn during rendering.
        int btnY = top + 40 + ROW_H + 4 + ROW_H + 4 + 6;
        m_142416_(Button.m_253074_(
                Component.m_237115_("screen.sbw_addition.obb_damage.ok"), b -> apply())
                .m_252987_(left + PAD, btnY, btnW, 20).m_253136_());
        m_142416_(Button.m_253074_(
                Component.m_237115_("screen.sbw_addition.obb_damage.cancel"), b -> this.m_7379_())
                .m_252987_(left + PAD + btnW + PAD, btnY, btnW, 20).m_253136_());
    }

    private void apply() {
        // Each field has its own try block, so a bad number in one box still lets the other box
        // apply. A blank box is skipped instead of being treated as zero.
        try {
            String r = rateBox.m_94155_().trim();
            if (!r.isEmpty()) ObbEditor.applyDamageRate(Float.parseFloat(r));
        } catch (NumberFormatException ignored) {}
        try {
            String h = healthBox.m_94155_().trim();
            if (groupName != null && !h.isEmpty()) ObbEditor.applyHealth(Float.parseFloat(h));
        } catch (NumberFormatException ignored) {}
        // The dialog closes whether or not either value parsed, so bad input is dropped without
        // any message.
        this.m_7379_();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int mods) {
        // Both Enter keys commit the same way as OK. Any other key goes to super, which is how the
        // edit boxes still receive typing.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            apply(); return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) { this.m_7379_(); return true; }
        return super.m_7933_(key, scanCode, mods);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // These must match the origin used when the widgets were laid out, or the labels and panel
        // will drift away from the boxes.
        int left = (this.f_96543_ - PANEL_W) / 2;
        int top = this.f_96544_ / 2 - 52;
        int panelH = 120;

        graphics.m_280509_(left, top, left + PANEL_W, top + panelH, 0xF01A1A1A);
        graphics.m_280637_(left, top, PANEL_W, panelH, 0xFF3A3A44);

        graphics.m_280056_(this.f_96547_, "OBB #" + obbIndex, left + PAD, top + 10, 0xFFFFFFFF, false);
        graphics.m_280056_(this.f_96547_, ShotPosPersistence.tr("screen.sbw_addition.obb_damage.subtitle"),
                left + PAD, top + 23, 0xFFB8B8C0, false);

        graphics.m_280056_(this.f_96547_,
                Component.m_237115_("screen.sbw_addition.obb_damage.value").getString(),
                left + PAD, top + 40 + 5, 0xFFE8E8E8, false);
        // With no group, the label takes the plain health text plus a not-applicable suffix and is
        // drawn grey. Otherwise it is a formatted label that includes the group name.
        String healthLabel = groupName == null
                ? Component.m_237115_("screen.sbw_addition.obb_damage.health").getString()
                        + ShotPosPersistence.tr("screen.sbw_addition.obb_damage.not_applicable")
                : ShotPosPersistence.tr("screen.sbw_addition.obb_damage.health_label", groupName);
        graphics.m_280056_(this.f_96547_, healthLabel,
                left + PAD, top + 40 + ROW_H + 4 + 5,
                groupName == null ? 0xFF808080 : 0xFFE8E8E8, false);

        // This call comes last so the widgets are drawn over the panel fill.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return true; }
}

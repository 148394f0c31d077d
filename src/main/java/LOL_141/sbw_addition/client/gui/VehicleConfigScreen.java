/*
 * Shows one type's vehicle config as a scrolling list, with a path label on the left and one text
 * box per row on the right. Only as many boxes as fit the screen are built, and they are reused
 * for the rows shown. `working` holds the edited text for every path. Visible boxes are copied
 * into it before each scroll, save, close or re-init, and copied back out of it by `updateRows`.
 * Saving sends the whole map to `ShotPosPersistence.saveVehicleConfig`, refreshes vehicles of the
 * same type, and reloads the stored values if the save succeeded.
 */
package LOL_141.sbw_addition.client.gui;

import LOL_141.sbw_addition.compat.ShotPosEditor;
import LOL_141.sbw_addition.compat.ShotPosPersistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * 车辆本体配置编辑界面。
 *
 * 线性列表 + 滚动：左侧路径名、右侧该行唯一输入框，滚轮翻页。
 * 写入经 ShotPosPersistence.saveVehicleConfig 保存后刷新同类型车辆。
 */
public class VehicleConfigScreen extends Screen {

    /**
     * Outer margin in pixels, used for the label column's left edge, the title and hint text, and
     * the right edge of the boxes.
     */
    private static final int PAD = 8;
    /**
     * Each row is 18 pixels tall, with a 15-pixel box drawn 1 pixel below the row top.
     */
    private static final int ROW_H = 18;

    private final String typeId;

    /**
     * Fields in the order they are listed; it is replaced on every read of the stored config.
     */
    private List<ShotPosPersistence.ConfigField> fields = new ArrayList<>();
    /** path → 当前编辑值（全集，仅滚动/保存时与输入框同步） */
    private final Map<String, String> working = new LinkedHashMap<>();

    /**
     * Parallel lists: box i shows field `rowFieldIndex.get(i)`, and -1 marks a row with no field,
     * which `commitVisible` skips.
     */
    private final List<EditBox> rowBoxes = new ArrayList<>();
    private final List<Integer> rowFieldIndex = new ArrayList<>();

    /**
     * Index of the field shown in the first row, kept between 0 and fields.size() - visibleRows by
     * the scroll handler.
     */
    private int scrollOffset;
    private int visibleRows;
    private int listTop;
    private int listBottom;
    private int labelW;

    /**
     * Bottom status text; `apply` replaces it with the save result message.
     */
    private String hint = ShotPosPersistence.tr("screen.sbw_addition.vehicle_config.hint");

    public VehicleConfigScreen(String typeId) {
        super(Component.m_237115_("screen.sbw_addition.vehicle_config.title"));
        this.typeId = typeId;
    }

    @Override
    protected void m_7856_() {
        // A second init (a resize) first keeps what the old boxes hold; the stored config fills
        // only the paths not edited yet.
        commitVisible();
        // `putIfAbsent` lets edits already in `working` survive re-init, while paths met for the
        // first time take the stored value.
        fields = ShotPosPersistence.readVehicleConfig(typeId);
        for (ShotPosPersistence.ConfigField f : fields) working.putIfAbsent(f.path(), f.value());

        int left = PAD;
        int right = this.f_96543_ - PAD;
        int innerW = Math.max(120, right - left);
        // The label column takes 45% of the inner width, clamped to 90–230 pixels: an inner width
        // of 400 gives 180, and one of 600 gives 270, clamped to 230.
        labelW = Math.max(90, Math.min(230, innerW * 45 / 100));

        listTop = 24;
        listBottom = this.f_96544_ - 34;
        // At least one row is always built; for example a list area of 182 pixels gives 182 / 18 =
        // 10 rows.
        visibleRows = Math.max(1, (listBottom - listTop) / ROW_H);

        // The boxes from the previous layout were already saved by `commitVisible` above, so the
        // lists can be rebuilt safely.
        rowBoxes.clear();
        rowFieldIndex.clear();
        int boxLeft = left + labelW;
        int boxW = Math.max(60, right - boxLeft);
        for (int i = 0; i < visibleRows; i++) {
            EditBox box = new EditBox(this.f_96547_, boxLeft, listTop + i * ROW_H + 1, boxW, 15,
                    Component.m_237113_("value"));
            // Lets a value hold up to 512 characters.
            box.m_94199_(512);
            rowBoxes.add(box);
            rowFieldIndex.add(-1);
            m_142416_(box);
        }

        int btnW = Math.min(100, innerW / 4);
        int btnY = this.f_96544_ - 26;
        m_142416_(Button.m_253074_(Component.m_237115_("screen.sbw_addition.vehicle_config.apply"),
                b -> apply()).m_252987_(this.f_96543_ / 2 - btnW - 26, btnY, btnW, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.sbw_addition.vehicle_config.reload"),
                b -> reload()).m_252987_(this.f_96543_ / 2 - 22, btnY, 44, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.sbw_addition.vehicle_config.done"),
                b -> {
                    commitVisible();
                    m_7379_();
                }).m_252987_(this.f_96543_ / 2 + 26, btnY, btnW, 20).m_253136_());

        // Fills the new boxes from `working` at the current `scrollOffset`.
        updateRows();
    }

    /**
     * Writes each bound box's text into `working` under its field path; the bounds check ignores
     * rows whose index no longer fits `fields`.
     */
    private void commitVisible() {
        for (int i = 0; i < rowBoxes.size(); i++) {
            int idx = rowFieldIndex.get(i);
            if (idx < 0 || idx >= fields.size()) continue;
            working.put(fields.get(idx).path(), rowBoxes.get(i).m_94155_());
        }
    }

    /**
     * Binds row i to field scrollOffset + i; rows past the end are hidden and unbound. It
     * overwrites box text without saving it first, so callers must run `commitVisible` beforehand.
     */
    private void updateRows() {
        for (int i = 0; i < rowBoxes.size(); i++) {
            int idx = scrollOffset + i;
            EditBox box = rowBoxes.get(i);
            if (idx >= fields.size()) {
                rowFieldIndex.set(i, -1);
                box.f_93624_ = false;
                continue;
            }
            rowFieldIndex.set(i, idx);
            box.f_93624_ = true;
            String path = fields.get(idx).path();
            // Paths missing from `working` show an empty box.
            box.m_94144_(working.getOrDefault(path, ""));
        }
    }

    private void apply() {
        commitVisible();
        // The full map is saved, including paths that are currently scrolled off screen.
        ShotPosPersistence.OpResult res = ShotPosPersistence.saveVehicleConfig(typeId, working);
        hint = ShotPosPersistence.tr("screen.sbw_addition.vehicle_config.applied", res.message());
        // Vehicles of this type are refreshed whether or not the save succeeded.
        ShotPosEditor.refreshVehicleByType(typeId);
        // Reloading after a successful save makes the boxes show what was actually stored; a
        // failed save keeps the typed values.
        if (res.ok()) reload();
    }

    private void reload() {
        fields = ShotPosPersistence.readVehicleConfig(typeId);
        // `put` (not `putIfAbsent`) drops unsaved edits for every path the stored config returns;
        // the rows are then refilled without committing, so the discarded box text is not written
        // back.
        for (ShotPosPersistence.ConfigField f : fields) working.put(f.path(), f.value());
        updateRows();
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Committing before the offset changes stops the boxes' text being lost when they are
        // reassigned to other fields.
        commitVisible();
        int maxOffset = Math.max(0, fields.size() - visibleRows);
        // Each scroll event moves exactly one row by the sign of `delta`, upward for a positive
        // value. For example, with 25 fields and 10 rows the offset stays within 0..15.
        int next = (int) Math.max(0, Math.min(maxOffset, scrollOffset - Math.signum(delta)));
        if (next != scrollOffset) {
            scrollOffset = next;
            updateRows();
        }
        // The scroll is always reported as handled, even at either end of the list.
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF101014);
        g.m_280637_(0, 0, this.f_96543_, this.f_96544_, 0xFF3A3A44);
        g.m_280056_(this.f_96547_,
                clip(Component.m_237115_("screen.sbw_addition.vehicle_config.title").getString() + " — " + typeId,
                        this.f_96543_ - PAD * 2),
                PAD, PAD, 0xFFFFFFFF, false);

        int labelRight = PAD + labelW;
        // Set to the field whose label is under the mouse; only the label column counts, not the
        // box.
        int hoveredIndex = -1;
        for (int i = 0; i < rowBoxes.size(); i++) {
            int idx = scrollOffset + i;
            if (idx < 0 || idx >= fields.size()) continue;
            int rowY = listTop + i * ROW_H;
            boolean rowHover = mouseY >= rowY && mouseY < rowY + ROW_H
                    && mouseX >= PAD && mouseX < labelRight;
            int col = rowHover ? 0xFFFFE08A : 0xFFB8B8C0;
            g.m_280056_(this.f_96547_, clip(fields.get(idx).label(), labelW - 6), PAD, rowY + 5, col, false);
            if (rowHover) hoveredIndex = idx;
        }

        if (fields.size() > visibleRows) {
            String info = ShotPosPersistence.tr("screen.sbw_addition.vehicle_config.scroll",
                    scrollOffset + 1, Math.min(fields.size(), scrollOffset + visibleRows), fields.size());
            g.m_280056_(this.f_96547_, info, Math.max(PAD, this.f_96543_ - PAD - this.f_96547_.m_92895_(info)),
                    PAD, 0xFF808088, false);
        }

        // Labels are drawn before the superclass call and the tooltip after it, so the tooltip
        // lies on top of the boxes.
        super.m_88315_(g, mouseX, mouseY, partialTick); // 输入框

        g.m_280056_(this.f_96547_, clip(hint, this.f_96543_ - PAD * 2), PAD, this.f_96544_ - 42, 0xFFE0C060, false);

        if (hoveredIndex >= 0) {
            ShotPosPersistence.ConfigField hf = fields.get(hoveredIndex);
            List<FormattedCharSequence> lines = new ArrayList<>();
            // The tooltip's first line shows the path and its value from `working`. Because that
            // map is only updated on commit, text typed in a box is not shown until a scroll, save
            // or close.
            lines.add(FormattedCharSequence.m_13714_(hf.path() + "\u3000= " + working.getOrDefault(hf.path(), ""),
                    Style.f_131099_.m_178520_(0xFFE0C060)));
            lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(hf.description()),
                    Math.max(120, Math.min(280, this.f_96543_ / 2))));
            g.m_280245_(this.f_96547_, lines, mouseX, mouseY);
        }
    }

    /**
     * Text wider than `maxW` is cut to maxW - 6 pixels so the appended ellipsis still fits; null
     * becomes an empty string.
     */
    private String clip(String s, int maxW) {
        if (s == null) return "";
        if (this.f_96547_.m_92895_(s) <= maxW) return s;
        return this.f_96547_.m_92834_(s, Math.max(0, maxW - 6)) + "…";
    }

    @Override
    public boolean m_7043_() {
        return true;
    }
}

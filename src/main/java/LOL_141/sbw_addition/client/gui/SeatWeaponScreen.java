/*
 * Edits the weapon entries attached to one seat of a vehicle type. The seat's slot list and each
 * slot's entry come from ShotPosPersistence. The entry is held as a JsonObject and shown as one
 * text box per FIELDS path through readField. Text is written back through writeField only when
 * Apply is pressed, and the vehicle type is then refreshed. Scrolling changes scrollRows,
 * layoutRows moves and hides the boxes, and render draws labels for the same visible rows; the
 * nested Picker lists presets, returns here and then calls onPresetPicked, which replaces and
 * saves the entry at once.
 */
package LOL_141.sbw_addition.client.gui;

import LOL_141.sbw_addition.compat.ShotPosEditor;
import LOL_141.sbw_addition.compat.ShotPosPersistence;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** 座位武器编辑界面：顶部左右箭头切换武器槽 */
public class SeatWeaponScreen extends Screen {

    /**
     * Outer margin; init and render both compute left/right from it, so they must agree.
     */
    private static final int PAD = 8;
    /** 字段行高上限 */
    private static final int ROW_MAX = 22;

    /** {jsonKey, 路径} — 嵌套路径用 A.B；显示标签走本地化 */
    private static final String[][] FIELDS = {
            {"Name", "Name"}, {"Icon", "Icon"}, {"Projectile", "Projectile"}, {"AmmoType", "AmmoType"},
            {"Damage", "Damage"}, {"Velocity", "Velocity"}, {"Gravity", "Gravity"},
            {"Spread", "Spread"}, {"DefaultZoom", "DefaultZoom"}, {"RPM", "RPM"},
            {"RecoilTime", "RecoilTime"}, {"RecoilForce", "RecoilForce"},
            {"ShootAnimationTime", "ShootAnimationTime"}, {"ShootShake", "ShootShake"},
            {"Magazine", "Magazine"}, {"EmptyReloadTime", "EmptyReloadTime"},
            {"DefaultFireMode", "DefaultFireMode"}, {"AvailableFireModes", "AvailableFireModes"},
            {"AutoReload", "AutoReload"}, {"ExplosionDamage", "ExplosionDamage"},
            {"ExplosionRadius", "ExplosionRadius"}, {"IsArmorPiercingProjectile", "IsArmorPiercingProjectile"},
            {"IsHighExplosiveProjectile", "IsHighExplosiveProjectile"}, {"Crosshair", "Crosshair"},
            {"CrosshairColor", "CrosshairColor"}, {"SoundRadius", "SoundRadius"},
            {"SoundInfo.Fire1P", "SoundInfo.Fire1P"}, {"SoundInfo.Fire3P", "SoundInfo.Fire3P"},
            {"SoundInfo.Fire3PFar", "SoundInfo.Fire3PFar"}, {"SoundInfo.Fire3PVeryFar", "SoundInfo.Fire3PVeryFar"},
            {"SoundInfo.VehicleReload", "SoundInfo.VehicleReload"}, {"SoundInfo.Change", "SoundInfo.Change"},
            {"ShootPos.Transform", "ShootPos.Transform"},
    };

    /**
     * Vehicle type key passed to every persistence call, to the vehicle refresh and to the
     * Picker's preset lookup.
     */
    private final String typeId;
    private final int seatIndex;

    /**
     * Weapon slot aliases for this seat; null until init runs, reloaded by init and
     * refreshFromData.
     */
    private List<String> slots;
    private int slotIndex;
    /**
     * Working copy of the current slot's JSON; apply changes it field by field and then saves the
     * whole object.
     */
    private JsonObject entry = new JsonObject();

    /**
     * Indexed in step with FIELDS: box i edits path FIELDS[i][1].
     */
    private final List<EditBox> fieldBoxes = new ArrayList<>();
    /**
     * Status line drawn at y=44; most actions replace it with their result message.
     */
    private String hint = "";

    /* 布局（init 中计算） */
    private int fieldLeft, fieldTop, rowH, fieldWidth;
    /** 字段列表纵向滚动偏移：第 i 行实际 y = fieldTop + (i - scrollRows) * rowH */
    private int scrollRows;
    /**
     * Placeholder until init derives the real count from screen height.
     */
    private int visibleRows = 8;

    /** 第 i 行的 y 坐标（已计入 scrollRows 偏移） */
    private int rowY(int i) {
        // Example: fieldTop=56, rowH=18, scrollRows=2, i=5 gives 56+3*18=110; rows above
        // scrollRows get y values above fieldTop.
        return fieldTop + (i - scrollRows) * rowH;
    }

    /** 刷新所有输入框位置，并只显示完全落在可视区内的行 (visibleRows 行) */
    private void layoutRows() {
        // With 33 fields and 8 visible rows the largest offset is 25, so the last row sits at the
        // bottom; if all rows fit, the offset is forced to 0.
        int maxScroll = Math.max(0, FIELDS.length - visibleRows);
        scrollRows = Math.max(0, Math.min(scrollRows, maxScroll));
        for (int i = 0; i < fieldBoxes.size(); i++) {
            int y = rowY(i);
            // The 1px drop matches the y that init gives new boxes, so layout does not shift after
            // the first scroll.
            fieldBoxes.get(i).m_253211_(y + 1);
            // 滚出顶部或超出底部的行隐藏
            fieldBoxes.get(i).f_93624_ = i >= scrollRows && (y + rowH <= fieldTop + visibleRows * rowH);
        }
    }

    /**
     * Every wheel event moves one row whatever its magnitude, and is always consumed.
     */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // 滚轮方向上 = 内容上移 (减 scrollRows)
        scrollRows -= (int) Math.signum(delta);
        // Out-of-range offsets from the line above are clamped here before boxes move.
        layoutRows();
        return true;
    }

    /**
     * Prefixes keys with this screen's namespace, e.g. "no_slot" becomes
     * screen.sbw_addition.seat_weapon.no_slot.
     */
    private static String tr(String key, Object... args) {
        return ShotPosPersistence.tr("screen.sbw_addition.seat_weapon." + key, args);
    }

    /**
     * The label key is the full path, dots included, e.g. field.SoundInfo.Fire1P.
     */
    private static String fieldLabel(String jsonKey) {
        return ShotPosPersistence.tr("screen.sbw_addition.seat_weapon.field." + jsonKey);
    }

    public SeatWeaponScreen(String typeId, int seatIndex, int focusSlot) {
        super(Component.m_237115_("screen.sbw_addition.seat_weapon.title"));
        this.typeId = typeId;
        this.seatIndex = seatIndex;
        // Only negative values are fixed here; the upper bound needs the slot list, so init clamps
        // it.
        this.slotIndex = Math.max(0, focusSlot);
    }

    @Override
    protected void m_7856_() {
        // Re-read on every init, so a resize also picks up slots changed elsewhere.
        slots = ShotPosPersistence.seatWeaponSlots(typeId, seatIndex);
        // Example: focus slot 5 with 2 slots becomes 1; with no slots it becomes 0, and loadSlot
        // handles the empty case.
        if (slotIndex >= slots.size()) slotIndex = Math.max(0, slots.size() - 1);

        int left = PAD;
        int right = f_96543_ - PAD;
        int innerW = Math.max(80, right - left);
        int y = PAD;

        // ── 顶部：◀ ▶ + 副按钮右对齐 ──
        y += 14;
        // Trace: PAD 8 plus 14 puts the top buttons at y=22, the hint row falls at 44 and the
        // fields start at 56.
        int topBtnY = y;
        y += 22;

        // ── 字段列表：先算分页 (visibleRows)，再布局输入框 ──
        y += 12;
        int fieldsTop = y;
        int promptAreaH = 30;                  // 底部按钮区
        // Example: height 240 leaves 240-30-8-56=146px for rows.
        int availableH = Math.max(0, f_96544_ - promptAreaH - PAD - fieldsTop);
        // Always 18, as ROW_MAX is larger; 146/18 then gives 8 visible rows.
        rowH = Math.min(ROW_MAX, 18);
        visibleRows = Math.max(1, availableH / rowH);
        fieldTop = fieldsTop;
        fieldLeft = left;
        fieldWidth = innerW;

        // Example: width 320 gives innerW 304, labels 101px wide and boxes from x=109 at 203px.
        int labelW = Math.min(120, innerW / 3);   // 标签列宽 ≤120px，约为 1/3
        int boxLeft = left + labelW;
        int boxW = Math.max(60, right - boxLeft);

        // 切换按钮：x=left, w=18
        this.m_142416_(Button.m_253074_(Component.m_237113_("◀"),
                b -> switchSlot(-1)).m_252987_(left, topBtnY, 18, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("▶"),
                b -> switchSlot(1)).m_252987_(left + 20, topBtnY, 18, 18).m_253136_());

        // 操作按钮右对齐：[复制] [+] [-]
        int btnY = topBtnY;
        // Width 320 gives copyW 76; the copy button starts at 236, add at 182 and remove at 138,
        // each 4px apart.
        int copyW = Math.min(110, innerW / 4);
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.sbw_addition.seat_weapon.copy"), b -> openPicker())
                .m_252987_(right - copyW, btnY, copyW, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.sbw_addition.seat_weapon.add_slot"),
                b -> addSlot()).m_252987_(right - copyW - 50 - 4, btnY, 50, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.sbw_addition.seat_weapon.remove_slot"),
                b -> removeSlot()).m_252987_(right - copyW - 50 - 4 - 40 - 4, btnY, 40, 18).m_253136_());

        // ── 字段输入框 ──
        // A second init (a resize, or Back from the picker) keeps the text typed but not applied.
        List<String> typed = new ArrayList<>();
        // Empty on the first init; later it holds one string per box in FIELDS order.
        for (EditBox box : fieldBoxes) typed.add(box.m_94155_());
        fieldBoxes.clear();
        // With rowH 18 each box is 15px high, leaving a gap between rows.
        int boxH = Math.max(10, rowH - 3);
        for (int i = 0; i < FIELDS.length; i++) {
            EditBox box = new EditBox(this.f_96547_, boxLeft, rowY(i) + 1, boxW, boxH,
                    Component.m_237113_(FIELDS[i][1]));
            // Raises the text limit so JSON arrays or objects typed into a field fit.
            box.m_94199_(1024);
            fieldBoxes.add(box);
            this.m_142416_(box);
        }

        // ── 底部按钮居中 ──
        int btnW = Math.min(110, (innerW - 8) / 2);
        int bottomY = f_96544_ - 26;
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.sbw_addition.seat_weapon.apply"),
                b -> apply()).m_252987_(f_96543_ / 2 - btnW - 4, bottomY, btnW, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.sbw_addition.seat_weapon.done"),
                b -> this.m_7379_()).m_252987_(f_96543_ / 2 + 4, bottomY, btnW, 20).m_253136_());

        // loadSlot fills the boxes from disk first; the loop below then puts back the typed text,
        // so unapplied edits win over stored values.
        loadSlot();
        for (int i = 0; i < typed.size(); i++) fieldBoxes.get(i).m_94144_(typed.get(i));
        // Positions and hides rows for the new offset; without it every box stays at its
        // unscrolled y.
        layoutRows();
    }

    private void loadSlot() {
        // With no slots the entry is blanked, so apply and the picker refuse to act.
        if (slots.isEmpty()) {
            entry = new JsonObject();
            hint = tr("no_slot");
            for (EditBox box : fieldBoxes) box.m_94144_("");
            return;
        }
        String alias = slots.get(slotIndex);
        entry = ShotPosPersistence.readWeaponEntry(typeId, alias);
        for (int i = 0; i < FIELDS.length; i++) {
            // Each box shows the stored value as text; paths missing from the entry show as blank.
            fieldBoxes.get(i).m_94144_(readField(entry, FIELDS[i][1]));
        }
        hint = tr("slot_info", slotIndex + 1, slots.size(), alias);
    }

    private void switchSlot(int delta) {
        if (slots.isEmpty()) return;
        // floorMod wraps both ways, e.g. index 0 with delta -1 and 3 slots gives 2; unapplied text
        // in the boxes is replaced.
        slotIndex = Math.floorMod(slotIndex + delta, slots.size());
        loadSlot();
        layoutRows();
    }

    private void addSlot() {
        ShotPosPersistence.OpResult r = ShotPosPersistence.addSeatWeapon(typeId, seatIndex);
        // The slot list is reloaded first, then the hint set by loadSlot is replaced with the
        // operation's message.
        refreshFromData();
        hint = r.message();
    }

    private void removeSlot() {
        if (slots.isEmpty()) return;
        // Removes the alias currently shown; refreshFromData then clamps the index if it was the
        // last slot.
        ShotPosPersistence.OpResult r = ShotPosPersistence.removeSeatWeapon(typeId, seatIndex,
                slots.get(slotIndex));
        refreshFromData();
        hint = r.message();
    }

    /** 落盘当前字段值；空白保留原值；类型不符的跳过并汇总提示 */
    private void apply() {
        if (slots.isEmpty()) {
            hint = tr("no_slot_to_write");
            return;
        }
        List<String> skipped = new ArrayList<>();
        for (int i = 0; i < FIELDS.length; i++) {
            // Trimmed, so writeField and the string branch see text without surrounding spaces.
            String raw = fieldBoxes.get(i).m_94155_().trim();
            if (raw.isEmpty()) continue;                       // 空白保留原值
            // Fields are written into entry one by one; a rejected field keeps its old value while
            // the rest still go through.
            String err = writeField(entry, FIELDS[i][1], raw);
            // The reason key (need_json, need_bool or need_number) is translated and joined after
            // the field's label.
            if (err != null) skipped.add(fieldLabel(FIELDS[i][1]) + "(" + tr(err) + ")");
        }
        // The whole entry is saved once after all fields, so fields left blank keep the values
        // read at load time.
        ShotPosPersistence.OpResult r = ShotPosPersistence.saveWeaponEntry(typeId, slots.get(slotIndex), entry);
        hint = tr("applied", r.message());
        if (!skipped.isEmpty()) hint += "   " + tr("skipped", String.join("、", skipped));
        // Runs after the save so the vehicle picks up the new data.
        ShotPosEditor.refreshVehicleByType(typeId);
    }

    private void refreshFromData() {
        slots = ShotPosPersistence.seatWeaponSlots(typeId, seatIndex);
        // Same clamp as init; removing the last slot moves the index back one.
        if (slotIndex >= slots.size()) slotIndex = Math.max(0, slots.size() - 1);
        loadSlot();
        layoutRows();
    }

    /*—— 预设选择 ——*/

    private void openPicker() {
        if (slots.isEmpty()) {
            hint = tr("need_slot");
            return;
        }
        // Passes this screen as parent so the Picker can return here and deliver its choice.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new Picker(this, slots.get(slotIndex)));
    }

    /** 从预设复制：回填字段值并保存到当前槽 */
    void onPresetPicked(String sourceAlias, JsonObject preset) {
        // A deep copy, so later edits to entry leave the preset held by the Picker untouched.
        entry = preset.deepCopy();
        for (int i = 0; i < FIELDS.length; i++) fieldBoxes.get(i).m_94144_(readField(entry, FIELDS[i][1]));
        // Unlike apply, the preset is saved right away without waiting for the Apply button.
        ShotPosPersistence.OpResult r = ShotPosPersistence.saveWeaponEntry(typeId, slots.get(slotIndex), entry);
        hint = tr("picker.copied", sourceAlias, r.message());
        ShotPosEditor.refreshVehicleByType(typeId);
    }

    /*—— 字段值与 JSON 转换 ——*/

    /** 读嵌套路径："A.B" → A.B 下的值；缺失返回空 */
    private static String readField(JsonObject root, String path) {
        // Example: "SoundInfo.Fire1P" steps into the SoundInfo object, then reads Fire1P; if
        // SoundInfo is missing or not an object the result is blank.
        JsonElement cur = root;
        for (String part : path.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return "";
            cur = cur.getAsJsonObject().get(part);
        }
        if (cur == null || cur.isJsonNull()) return "";
        // Numbers come back in their JSON form, e.g. 12 stays "12" and 0.5 stays "0.5".
        if (cur.isJsonPrimitive()) return cur.getAsString();
        return cur.toString(); // 对象/数组 → JSON 字符串
    }

    /** 按既有类型写回嵌套路径，返回跳过原因键（null=写入成功） */
    private static String writeField(JsonObject root, String path, String raw) {
        String[] parts = path.split("\\.");
        JsonObject obj = root;
        // Walks every part but the last, creating or replacing any missing or non-object level
        // with an empty object.
        for (int i = 0; i < parts.length - 1; i++) {
            JsonElement child = obj.get(parts[i]);
            if (child == null || !child.isJsonObject()) {
                JsonObject next = new JsonObject();
                obj.add(parts[i], next);
                obj = next;
            } else {
                obj = child.getAsJsonObject();
            }
        }
        String leaf = parts[parts.length - 1];
        String s = raw.trim();
        // JSON 数组/对象：直接解析后写入
        if (s.startsWith("[") || s.startsWith("{")) {
            try {
                JsonElement el = JsonParser.parseString(s);
                if (el == null || el.isJsonNull()) return "need_json";
                obj.add(leaf, el);
                return null;
            } catch (Throwable t) { // 解析失败一律归 need_json
                return "need_json";
            }
        }
        JsonElement prev = obj.get(leaf);
        // An existing primitive fixes the type the new text must have.
        if (prev != null && prev.isJsonPrimitive()) {
            JsonPrimitive p = prev.getAsJsonPrimitive();
            if (p.isBoolean()) {
                // Booleans accept true/false in any case and also 1/0.
                if (s.equalsIgnoreCase("true") || s.equals("1")) {
                    obj.add(leaf, new JsonPrimitive(true));
                    return null;
                } else if (s.equalsIgnoreCase("false") || s.equals("0")) {
                    obj.add(leaf, new JsonPrimitive(false));
                    return null;
                }
                return "need_bool";
            } else if (p.isNumber()) {
                try {
                    double d = Double.parseDouble(s);
                    // The stored value stays integral only if old and new text are both integer
                    // literals, e.g. old 12 and input 15 gives 15, input 15.5 gives 15.5 and old
                    // 0.5 with input 2 gives 2.0.
                    boolean intLike = isIntegerLiteral(s) && isIntegerLiteral(p.getAsString());
                    obj.add(leaf, intLike ? new JsonPrimitive((long) d) : new JsonPrimitive(d));
                    return null;
                } catch (NumberFormatException ex) {
                    return "need_number";
                }
            } else if (p.isString()) {
                // Any text is kept as a string when the old value was a string, even one that
                // looks like a number.
                obj.add(leaf, new JsonPrimitive(raw));
                return null;
            }
            // 其他原始类型：按无已有值推断
        } else if (prev != null && !prev.isJsonPrimitive()) {
            // non-primitive (object/array)
            return "need_json";
        }
        // 无已有值：推断布尔/数字/字符串
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            // With no old value, true/false in any case become booleans, while 1 and 0 become
            // numbers below.
            obj.add(leaf, new JsonPrimitive(Boolean.parseBoolean(s.toLowerCase())));
            return null;
        }
        try {
            double d = Double.parseDouble(s);
            // Example: "7" becomes 7, "7.0" and "1e3" become the doubles 7.0 and 1000.0.
            obj.add(leaf, isIntegerLiteral(s) ? new JsonPrimitive((long) d) : new JsonPrimitive(d));
        } catch (NumberFormatException ex) {
            obj.add(leaf, new JsonPrimitive(raw)); // 非数字→按原样写入字符串
        }
        return null;
    }

    /** 纯整数字符串（不含 . / e / E） */
    private static boolean isIntegerLiteral(String s) {
        // Checks only for a decimal point or exponent; callers have already checked the text
        // parses as a number, so "-5" counts as an integer.
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.' || c == 'e' || c == 'E') return false;
        }
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF101014);
        g.m_280637_(0, 0, f_96543_, f_96544_, 0xFF3A3A44);
        int left = PAD;
        int right = f_96543_ - PAD;
        int innerW = Math.max(80, right - left);
        // Recomputed the same way as in init because render does not keep that layout value.
        int labelW = Math.min(120, innerW / 3); // 与 init 同值
        // 标题/槽标题行截断防与按钮重叠
        g.m_280056_(f_96547_, clip(Component.m_237115_("screen.sbw_addition.seat_weapon.title").getString()
                + " — " + typeId + " · #" + (seatIndex + 1), f_96543_ - PAD * 2), left, PAD, 0xFFFFFFFF, false);
        String slotLine = slots.isEmpty() ? tr("no_slot_short") : slots.get(slotIndex) + "  [" + (slotIndex + 1) + "/" + slots.size() + "]";
        // 42px clears the two 18px arrow buttons at left and left+20 with a gap.
        int slotX = left + 42; // 位于切换按钮右侧
        // This mirrors the button layout in init. The remove button starts at right - copyW - 98, so
        // the slot text stops 4px before it. Any change to those widths must be made here too.
        int slotRt = right - Math.min(110, innerW / 4) - 50 - 40 - 12; // 避开右侧操作按钮
        g.m_280056_(f_96547_, clip(slotLine, Math.max(20, slotRt - slotX)), slotX, 27, 0xFF8FE3A0, false);

        // 字段标签（仅绘制完全落在可视区内的行）
        int listBottom = fieldTop + visibleRows * rowH;
        for (int i = 0; i < FIELDS.length; i++) {
            int yy = rowY(i);
            // Skips rows scrolled above the list or past its last full row.
            if (yy < fieldTop || yy + rowH > listBottom) continue;
            g.m_280056_(f_96547_, clip(fieldLabel(FIELDS[i][1]), labelW - 6),
                    left, yy + (rowH - 8) / 2, 0xFFB8B8C0, false);
        }
        // Widgets draw after the background and labels so they sit on top.
        super.m_88315_(g, mouseX, mouseY, partialTick); // 绘制控件
        // Drawn after the widgets at y=44, in the band between the top buttons and the field list.
        g.m_280056_(f_96547_, clip(hint, f_96543_ - PAD * 2), left, 44, 0xFFE0C060, false);
    }

    /** 按像素宽度截断文本，超出时加省略号 */
    private String clip(String s, int maxPx) {
        if (s == null) return "";
        if (this.f_96547_.m_92895_(s) <= maxPx) return s;
        // Example: with maxPx 100, longer text is cut to 94px so the ellipsis fits within the
        // limit.
        return this.f_96547_.m_92834_(s, Math.max(0, maxPx - 6)) + "…";
    }

    /** ESC 可关闭 */
    @Override
    public boolean m_7043_() {
        return true;
    }

    /** 武器预设选择界面：按名称搜索，选中后复制到父界面当前槽 */
    public static class Picker extends Screen {

        /**
         * Row pitch; each button is 2px shorter, leaving a gap.
         */
        private static final int ROW_H = 16;

        private final SeatWeaponScreen parent;
        private final String slotName;
        /**
         * All presets for the parent's vehicle type, loaded once per init; filtered is the subset
         * matching the search.
         */
        private final List<ShotPosPersistence.WeaponPreset> all = new ArrayList<>();
        private final List<ShotPosPersistence.WeaponPreset> filtered = new ArrayList<>();
        /**
         * A fixed set of buttons, one per visible row, relabelled as the list scrolls instead of
         * being rebuilt.
         */
        private final List<Button> rowButtons = new ArrayList<>();
        private EditBox searchBox;
        /**
         * Index in filtered shown by the first row button.
         */
        private int scrollOffset;
        private int listTop;
        private int visibleRows;
        private int listBottom;

        public Picker(SeatWeaponScreen parent, String slotName) {
            super(Component.m_237115_("screen.sbw_addition.seat_weapon.picker.title"));
            this.parent = parent;
            this.slotName = slotName;
        }

        @Override
        protected void m_7856_() {
            int left = PAD;
            searchBox = new EditBox(this.f_96547_, left, 24, f_96543_ - PAD * 2, 18,
                    Component.m_237115_("screen.sbw_addition.seat_weapon.picker.search"));
            searchBox.m_257771_(Component.m_237115_("screen.sbw_addition.seat_weapon.picker.search_hint"));
            // Refilters on every edit of the search text.
            searchBox.m_94151_(s -> refreshFilter());
            this.m_142416_(searchBox);

            listTop = 48;
            listBottom = f_96544_ - 44;
            // Example: height 240 gives (196-48)/16 = 9 row buttons.
            visibleRows = Math.max(1, (listBottom - listTop) / ROW_H);
            rowButtons.clear();
            for (int i = 0; i < visibleRows; i++) {
                final int row = i;
                Button b = Button.m_253074_(Component.m_237119_(),
                        btn -> pick(row)).m_252987_(left, listTop + i * ROW_H, f_96543_ - PAD * 2, ROW_H - 2)
                        .m_253136_();
                rowButtons.add(b);
                this.m_142416_(b);
            }

            int btnW = Math.min(100, f_96543_ / 3);
            this.m_142416_(Button.m_253074_(Component.m_237115_("screen.sbw_addition.seat_weapon.picker.back"),
                    b -> back()).m_252987_(f_96543_ / 2 - btnW / 2, f_96544_ - 26, btnW, 20).m_253136_());

            all.clear();
            all.addAll(ShotPosPersistence.weaponPresets(parent.typeId));
            // Builds the first view; with an empty query every preset is listed.
            refreshFilter();
        }

        private void refreshFilter() {
            // Falls back to an empty query when there is no search box, which lists everything.
            String q = searchBox == null ? "" : searchBox.m_94155_().trim().toLowerCase();
            filtered.clear();
            for (ShotPosPersistence.WeaponPreset p : all) {
                // Case-insensitive substring match on the label.
                if (!q.isEmpty() && !p.label().toLowerCase().contains(q)) continue;
                filtered.add(p);
            }
            int maxScroll = Math.max(0, filtered.size() - visibleRows);
            // Keeps the offset valid after the list shrinks, e.g. 20 matches at offset 12 falling
            // to 5 matches resets it to 0.
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            updateRows();
        }

        private void updateRows() {
            for (int row = 0; row < rowButtons.size(); row++) {
                int idx = scrollOffset + row;
                Button b = rowButtons.get(row);
                // Rows past the end of the filtered list are hidden rather than left with stale
                // labels.
                if (idx >= filtered.size()) {
                    b.f_93624_ = false;
                } else {
                    b.f_93624_ = true;
                    ShotPosPersistence.WeaponPreset p = filtered.get(idx);
                    // Presets flagged as from the same vehicle get a localized prefix before the
                    // label.
                    String prefix = p.sameVehicle()
                            ? ShotPosPersistence.tr("screen.sbw_addition.seat_weapon.picker.same_vehicle") : "";
                    b.m_93666_(Component.m_237113_(prefix + p.label()));
                }
            }
        }

        private void pick(int row) {
            // The index is worked out at click time, so a button picks whatever preset it
            // currently shows.
            int idx = scrollOffset + row;
            if (idx < 0 || idx >= filtered.size()) return;
            ShotPosPersistence.WeaponPreset chosen = filtered.get(idx);
            // Returning first lets the parent's init restore its typed text; onPresetPicked then
            // overwrites the boxes with the preset values.
            back();
            parent.onPresetPicked(chosen.label(), chosen.entry());
        }

        private void back() {
            if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
        }

        @Override
        public boolean m_6050_(double mx, double my, double delta) {
            int maxScroll = Math.max(0, filtered.size() - visibleRows);
            // One row per wheel event, clamped to 0..maxScroll; the buttons are relabelled only
            // when the offset changes.
            int next = (int) Math.max(0, Math.min(maxScroll, scrollOffset - Math.signum(delta)));
            if (next != scrollOffset) {
                scrollOffset = next;
                updateRows();
            }
            return true;
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF101014);
            g.m_280056_(f_96547_, ShotPosPersistence.tr("screen.sbw_addition.seat_weapon.picker.title")
                    + " → " + slotName, PAD, PAD, 0xFFFFFFFF, false);
            String count = ShotPosPersistence.tr("screen.sbw_addition.seat_weapon.picker.count", filtered.size());
            // Right-aligned count, held at least PAD from the left edge on narrow screens.
            g.m_280056_(f_96547_, count, Math.max(PAD, f_96543_ - PAD - f_96547_.m_92895_(count)), PAD, 0xFFB8B8C0, false);
            super.m_88315_(g, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean m_7043_() {
            return true;
        }
    }
}

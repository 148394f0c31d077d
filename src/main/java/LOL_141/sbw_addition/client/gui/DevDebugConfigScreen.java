package LOL_141.sbw_addition.client.gui;

import LOL_141.sbw_addition.client.ClientFeatures;
import LOL_141.sbw_addition.compat.DevDebugConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * The mod's central configuration screen: a single searchable list of every
 * option, split into foldable client, server and dev-debug sections. A new
 * option is one new entry in {@link #ALL_OPTIONS}.
 *
 * <p>A fixed pool of button and text rows is created once and recycled on
 * scroll and search. {@link #syncToggleLabels()} swaps each visible button's
 * label only when its on/off state changed.
 */
public class DevDebugConfigScreen extends Screen {
    /**
     * Each row is 22 px tall. Row widgets are 18 px high and sit 1 px below the row top.
     */
    private static final int ROW_H = 22;
    private static final int INNER_PAD = 10;
    private static final int SEARCH_H = 18;
    private static final int TOGGLE_W = 58;
    /** Wider than the toggle. */
    private static final int TEXT_W = 200;

    /** A foldable section of the list. */
    private enum Group {
        /**
         * Declaration order here is the order of the sections in the list, because refreshFilter
         * walks Group.values().
         */
        CLIENT("screen.sbw_addition.section.client", "screen.sbw_addition.client_features.desc", "foldClientSection"),
        SERVER("screen.sbw_addition.section.server", "screen.sbw_addition.section.server.desc", "foldServerSection"),
        DEV("screen.sbw_addition.section.dev", "screen.sbw_addition.dev_debug.hint", "foldDevSection");

        private final String labelKey;
        private final String descKey;
        private final String foldKey;

        Group(String labelKey, String descKey, String foldKey) {
            this.labelKey = labelKey;
            this.descKey = descKey;
            this.foldKey = foldKey;
        }

        String labelKey() { return labelKey; }
        String descKey() { return descKey; }
        /** Client-only fold key, stored via {@link ClientFeatures}. */
        String foldKey() { return foldKey; }
        /** Whether this section is currently folded away. */
        boolean folded() { return ClientFeatures.get(foldKey); }
    }

    /**
     * The text and header flags are never both true in the factories below. local picks where the
     * value lives: ClientFeatures when true, DevDebugConfig otherwise.
     */
    private record Option(String key, String labelKey, String descKey, boolean text, boolean header,
                          Group group, boolean local) {
        static Option toggle(String key, String labelKey, String descKey) {
            return new Option(key, labelKey, descKey, false, false, Group.DEV, false);
        }

        static Option clientToggle(String key, String labelKey, String descKey) {
            return new Option(key, labelKey, descKey, false, false, Group.CLIENT, true);
        }

        static Option serverToggle(String key, String labelKey, String descKey) {
            return new Option(key, labelKey, descKey, false, false, Group.SERVER, false);
        }

        /** A {@link Group#DEV} entry that nonetheless edits a client-local value. */
        static Option devLocalToggle(String key, String labelKey, String descKey) {
            return new Option(key, labelKey, descKey, false, false, Group.DEV, true);
        }

        static Option text(String key, String labelKey, String descKey) {
            return new Option(key, labelKey, descKey, true, false, Group.DEV, false);
        }

        /** A fold header for {@code group}; clicking it toggles the section. */
        static Option section(Group group) {
            // Headers are marked local and keyed by the group's fold key, so toggling one flips a
            // ClientFeatures value and never touches DevDebugConfig.
            return new Option(group.foldKey(), group.labelKey(), group.descKey(), false, true, group, true);
        }
    }

    /**
     * All options, grouped: client toggles, server toggles, then dev-debug.
     * Order drives the list.
     */
    private static final List<Option> ALL_OPTIONS = List.of(
            Option.clientToggle("quickDrive", "screen.sbw_addition.client_features.quick_drive",
                    "screen.sbw_addition.client_features.quick_drive.desc"),
            Option.clientToggle("disableRadio", "screen.sbw_addition.client_features.disable_radio",
                    "screen.sbw_addition.client_features.disable_radio.desc"),
            Option.clientToggle("simplifiedGunSight",
                    "screen.sbw_addition.client_features.simplified_gun_sight",
                    "screen.sbw_addition.client_features.simplified_gun_sight.desc"),
            Option.clientToggle("muteSbwVehicleHitSound",
                    "screen.sbw_addition.client_features.mute_sbw_vehicle_hit_sound",
                    "screen.sbw_addition.client_features.mute_sbw_vehicle_hit_sound.desc"),
            Option.serverToggle("radioEnabled", "screen.sbw_addition.dev_debug.radio",
                    "screen.sbw_addition.dev_debug.radio.desc"),
            Option.serverToggle("allowSimplifiedGunSight", "screen.sbw_addition.dev_debug.allow_sight",
                    "screen.sbw_addition.dev_debug.allow_sight.desc"),
            Option.serverToggle("vehicleCombatRules", "screen.sbw_addition.dev_debug.vehicle_combat",
                    "screen.sbw_addition.dev_debug.vehicle_combat.desc"),
            Option.toggle("developerDebug", "screen.sbw_addition.dev_debug.developer_debug",
                    "screen.sbw_addition.dev_debug.developer_debug.desc"),
            Option.toggle("allowDragEdit", "screen.sbw_addition.dev_debug.allow_drag_edit",
                    "screen.sbw_addition.dev_debug.allow_drag_edit.desc"),
            Option.toggle("showWeaponMarkers", "screen.sbw_addition.dev_debug.show_weapons",
                    "screen.sbw_addition.dev_debug.show_weapons.desc"),
            Option.toggle("showSeatMarkers", "screen.sbw_addition.dev_debug.show_seats",
                    "screen.sbw_addition.dev_debug.show_seats.desc"),
            Option.toggle("showCameraMarkers", "screen.sbw_addition.dev_debug.show_cameras",
                    "screen.sbw_addition.dev_debug.show_cameras.desc"),
            Option.toggle("showObbDamageRate", "screen.sbw_addition.dev_debug.show_obb_damage",
                    "screen.sbw_addition.dev_debug.show_obb_damage.desc"),
            Option.toggle("showPivotMarkers", "screen.sbw_addition.dev_debug.show_pivots",
                    "screen.sbw_addition.dev_debug.show_pivots.desc"),
            Option.toggle("writeFiles", "screen.sbw_addition.dev_debug.write_files",
                    "screen.sbw_addition.dev_debug.write_files.desc"),
            Option.toggle("exportJson", "screen.sbw_addition.dev_debug.export_json",
                    "screen.sbw_addition.dev_debug.export_json.desc"),
            Option.text("exportPath", "screen.sbw_addition.dev_debug.export_path",
                    "screen.sbw_addition.dev_debug.export_path.desc"),
            Option.toggle("exportBackup", "screen.sbw_addition.dev_debug.export_backup",
                    "screen.sbw_addition.dev_debug.export_backup.desc"),
            Option.toggle("exportAbsolute", "screen.sbw_addition.dev_debug.export_absolute",
                    "screen.sbw_addition.dev_debug.export_absolute.desc"),
            Option.toggle("exportFlat", "screen.sbw_addition.dev_debug.export_flat",
                    "screen.sbw_addition.dev_debug.export_flat.desc"),
            Option.devLocalToggle("debugLogs",
                    "screen.sbw_addition.dev_debug.debug_logs",
                    "screen.sbw_addition.dev_debug.debug_logs.desc")
    );

    private EditBox searchBox;
    /** Options matching the current search, including in-group headers; rebuilt on search change. */
    private final List<Option> filtered = new ArrayList<>();
    /** Fixed row widgets; row {@code i} shows {@code filtered[scrollOffset + i]}. */
    private final List<Button> rowButtons = new ArrayList<>();
    /**
     * Holds the absolute index into filtered for each row, or -1 when the row shows nothing. The
     * click handlers use it to find the option.
     */
    private final List<Integer> rowOptionIndex = new ArrayList<>();
    /** Each toggle row's currently displayed label key; {@code null} for blank or header rows. */
    private final List<String> rowToggleKeys = new ArrayList<>();
    /** Per-row editors for {@link Option#text} entries; only the active one is shown. */
    private final List<EditBox> rowTextBoxes = new ArrayList<>();
    /** Guards setValue-driven responders from writing the config back mid-sync. */
    private boolean updatingRows;
    private int scrollOffset;
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int listTop;
    private int visibleRows;
    private int hoveredIndex = -1;

    public DevDebugConfigScreen() {
        super(Component.m_237115_("screen.sbw_addition.dev_debug.title"));
    }

    /**
     * Lays out the panel over the whole viewport and builds the fixed row pool. Every pool list is
     * cleared first, so running this again replaces the rows instead of adding more. It finishes
     * with refreshFilter(), which maps the new rows onto options.
     */
    @Override
    protected void m_7856_() {
        // Occupy the whole GUI-scaled viewport.
        panelLeft = 0;
        panelTop = 0;
        panelWidth = this.f_96543_;
        panelHeight = this.f_96544_;
        int innerPad = INNER_PAD;

        // For example, a 480 px wide screen gives a search box of min(160, 120) = 120 px.
        int searchW = Math.min(160, panelWidth / 4);
        this.searchBox = new EditBox(this.f_96547_, panelLeft + panelWidth - innerPad - searchW,
                panelTop + innerPad, searchW, SEARCH_H,
                Component.m_237115_("screen.sbw_addition.dev_debug.search"));
        this.searchBox.m_257771_(Component.m_237115_("screen.sbw_addition.dev_debug.search"));
        this.searchBox.m_94151_(text -> refreshFilter());
        this.m_142416_(this.searchBox);

        // With INNER_PAD 10 and SEARCH_H 18, the list starts at y = 38.
        this.listTop = panelTop + innerPad + SEARCH_H + 10;
        int listBottom = panelTop + panelHeight - 46;
        // At least one row is always built. For example, a height of 240 gives listBottom 194 and
        // (194 - 38) / 22 = 7 rows.
        this.visibleRows = Math.max(1, (listBottom - listTop) / ROW_H);

        this.rowButtons.clear();
        this.rowOptionIndex.clear();
        this.rowToggleKeys.clear();
        for (int i = 0; i < visibleRows; i++) {
            // The row number is captured, not the option. The button acts on whatever option
            // updateRows last mapped to this row.
            final int row = i;
            // Toggle column: one recycled button per row, relabelled on/off.
            Button button = Button.m_253074_(Component.m_237119_(), b -> onToggleRow(row))
                    .m_252987_(panelLeft + panelWidth - innerPad - TOGGLE_W, listTop + i * ROW_H + 1,
                            TOGGLE_W, 18)
                    .m_253136_();
            rowButtons.add(button);
            // Rows stay unmapped (-1, no label key) until updateRows assigns them.
            rowOptionIndex.add(-1);
            rowToggleKeys.add(null);
            this.m_142416_(button);
        }

        // Text column: one hidden editor per row; only the active one is shown.
        this.rowTextBoxes.clear();
        for (int i = 0; i < visibleRows; i++) {
            final int row = i;
            EditBox box = new EditBox(this.f_96547_, panelLeft + panelWidth - innerPad - TEXT_W,
                    listTop + i * ROW_H + 1, TEXT_W, 18,
                    Component.m_237115_("screen.sbw_addition.dev_debug.export_path"));
            box.m_94199_(512);
            box.f_93624_ = false;
            // The editable flag set here is only a starting value; updateRows re-reads canEdit()
            // every time a text row is shown.
            box.f_93623_ = DevDebugConfig.canEdit();
            box.m_94151_(text -> onTextRowChanged(row, text));
            rowTextBoxes.add(box);
            this.m_142416_(box);
        }

        Button close = Button.m_253074_(Component.m_237115_("screen.sbw_addition.dev_debug.done"),
                        button -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 - 60, panelTop + panelHeight - 26, 120, 20)
                .m_253136_();
        this.m_142416_(close);

        refreshFilter();
    }

    /** Rebuild {@link #filtered} from the search text, clamp scroll, refresh rows. */
    private void refreshFilter() {
        // A missing search box counts as an empty query, which matches everything. The query is
        // lowercased so that contains() can compare it with lowercased text.
        String query = searchBox == null ? "" : searchBox.m_94155_().trim().toLowerCase();
        boolean searching = isSearching();
        filtered.clear();
        for (Group group : Group.values()) {
            // If the section's own title or description matches, its header is listed even when
            // none of its options match the query.
            boolean anyMatch = matches(group.labelKey(), group.descKey(), null, query);
            if (!anyMatch) {
                for (Option option : ALL_OPTIONS) {
                    if (option.group() == group && matches(option, query)) {
                        anyMatch = true;
                        break;
                    }
                }
            }
            if (!anyMatch) {
                continue;
            }
            filtered.add(Option.section(group));
            // A folded section still shows its header row so it can be expanded. While searching,
            // folds are ignored.
            if (isFolded(group) && !searching) {
                continue;
            }
            for (Option option : ALL_OPTIONS) {
                if (option.group() == group && matches(option, query)) {
                    filtered.add(option);
                }
            }
        }
        // Clamps scroll after the list shrinks. For example, 10 entries in 7 rows allow offsets 0
        // to 3.
        int maxScroll = Math.max(0, filtered.size() - visibleRows);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        updateRows();
    }

    /** Searching force-expands all groups, keeping matches out of hidden folds. */
    private boolean isSearching() {
        return searchBox != null && !searchBox.m_94155_().trim().isEmpty();
    }

    /** Whether {@code group} is folded and rendered collapsed right now. */
    private boolean isFolded(Group group) {
        return group.folded() && !isSearching();
    }

    private static boolean matches(Option option, String query) {
        return matches(option.labelKey(), option.descKey(), option.key(), query);
    }

    private static boolean matches(String labelKey, String descKey, String key, String query) {
        if (query.isEmpty()) {
            return true;
        }
        // Matching covers the translated label and description plus the raw option key. Headers
        // pass a null key, so only their text can match.
        return contains(Component.m_237115_(labelKey).getString(), query)
                || contains(Component.m_237115_(descKey).getString(), query)
                || (key != null && key.toLowerCase().contains(query));
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase().contains(query);
    }

    /** Current on/off state of a toggle, wherever its value lives. */
    private static boolean isOn(Option option) {
        return option.local() ? ClientFeatures.get(option.key()) : DevDebugConfig.get(option.key());
    }

    /** Swap a recycled button's label only when its on/off state changed. */
    private void applyToggleLabel(int row, boolean on) {
        String key = on ? "options.on" : "options.off";
        // A null stored key never equals "options.on" or "options.off", so a freshly mapped row
        // always gets its label set.
        if (key.equals(rowToggleKeys.get(row))) {
            return;
        }
        rowButtons.get(row).m_93666_(Component.m_237115_(key));
        rowToggleKeys.set(row, key);
    }

    /** Row label, with the export path's local/server note appended. */
    private static Component rowLabel(Option option) {
        Component label = Component.m_237115_(option.labelKey());
        if ("exportPath".equals(option.key())) {
            String suffix = hasLocalServer()
                    ? "screen.sbw_addition.dev_debug.export_path.suffix.local"
                    : "screen.sbw_addition.dev_debug.export_path.suffix.server";
            label = label.m_6881_().m_7220_(Component.m_237115_(suffix));
        }
        return label;
    }

    private static boolean hasLocalServer() {
        try {
            // Any failure here is treated as a remote server, which picks the server suffix.
            return Minecraft.m_91087_().m_91091_();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Label colour: the developer-debug master switch shows green/red; other
     * dev-debug rows pale out while dev-debug is disabled, and the simplified
     * gun sight pales out while the server disallows it.
     */
    private static int labelColor(Option option) {
        if ("developerDebug".equals(option.key())) {
            return isOn(option) ? 0xFF7CFF7C : 0xFFFF9A9A;
        }
        // Non-local rows outside SERVER, including the export path text row, dim while dev-debug
        // is disabled. developerDebug itself is handled above, and devLocal rows fall through to
        // the later checks.
        if (!option.local() && option.group() != Group.SERVER) {
            return DevDebugConfig.isEnabled() ? 0xFFFFFFFF : 0xFF6E6E6E;
        }
        if ("simplifiedGunSight".equals(option.key()) && !DevDebugConfig.isSightAllowed()) {
            return 0xFF6E6E6E;
        }
        return 0xFFFFFFFF;
    }

    /** State-guarded so the setValue-driven responder cannot write back mid-sync. */
    private void updateRows() {
        // The flag is reset in finally, so an exception cannot leave text edits permanently
        // ignored.
        this.updatingRows = true;
        try {
            for (int row = 0; row < rowButtons.size(); row++) {
                int index = scrollOffset + row;
                Button button = rowButtons.get(row);
                // Guards against a row with no matching text editor; such a row simply shows no
                // editor.
                EditBox textBox = row < rowTextBoxes.size() ? rowTextBoxes.get(row) : null;
                if (index >= filtered.size()) {
                    rowOptionIndex.set(row, -1);
                    rowToggleKeys.set(row, null);
                    button.f_93624_ = false;
                    if (textBox != null) {
                        textBox.f_93624_ = false;
                    }
                    continue;
                }
                rowOptionIndex.set(row, index);
                Option option = filtered.get(index);
                int rowY = listTop + row * ROW_H + 1;
                if (option.header()) {
                    // Headers draw their own title and are toggled by clicking the row.
                    rowToggleKeys.set(row, null);
                    button.f_93624_ = false;
                    if (textBox != null) {
                        textBox.f_93624_ = false;
                    }
                    continue;
                }
                if (option.text()) {
                    rowToggleKeys.set(row, null);
                    button.f_93624_ = false;
                    if (textBox == null) {
                        continue;
                    }
                    textBox.f_93624_ = true;
                    textBox.m_253211_(rowY);
                    textBox.f_93623_ = DevDebugConfig.canEdit();
                    // Do not refresh an editor the player is typing in.
                    if (!textBox.m_93696_()) {
                        textBox.m_94144_(DevDebugConfig.getString(option.key()));
                    }
                    continue;
                }
                button.f_93624_ = true;
                applyToggleLabel(row, isOn(option));
                button.m_253211_(rowY);
                if (textBox != null) {
                    textBox.f_93624_ = false;
                }
            }
        } finally {
            this.updatingRows = false;
        }
    }

    /** Row {@code row}'s text editor changed; write it straight to the backing value. */
    private void onTextRowChanged(int row, String text) {
        // Edits made while updateRows refreshes the editor are ignored, so a refresh does not
        // write the same value back.
        if (updatingRows || row < 0 || row >= rowOptionIndex.size()) {
            return;
        }
        int index = rowOptionIndex.get(row);
        if (index < 0 || index >= filtered.size()) {
            return;
        }
        Option option = filtered.get(index);
        if (!option.text()) {
            return;
        }
        DevDebugConfig.setString(option.key(), text);
    }

    /** Toggle the option shown by row {@code row}. */
    private void onToggleRow(int row) {
        if (row < 0 || row >= rowOptionIndex.size()) {
            return;
        }
        int index = rowOptionIndex.get(row);
        if (index < 0 || index >= filtered.size()) {
            return;
        }
        Option option = filtered.get(index);
        // The text row owns its editor; the toggle path must not write back to a string entry.
        if (option.text()) {
            return;
        }
        if (option.header()) {
            // Fold/expand: a client-only UI preference, rebuilt via the filter.
            ClientFeatures.toggle(option.key());
            refreshFilter();
            return;
        }
        // Server-side rows check server authority first and edit permission second, and each
        // failure shows its own warning. Local rows skip both checks.
        if (!option.local()) {
            // A row whose value lives on the server.
            if (!DevDebugConfig.isServerAuthoritative()) {
                warnPlayer("screen.sbw_addition.dev_debug.needs_server");
                return;
            }
            if (!DevDebugConfig.canEdit()) {
                warnPlayer("screen.sbw_addition.dev_debug.denied");
                return;
            }
        }
        if (option.local()) {
            ClientFeatures.toggle(option.key());
        } else {
            // The new mode is taken before the toggle: while connected the toggle only sends a
            // request, and the value changes when the server's state comes back.
            boolean toAbsolute = !DevDebugConfig.isExportAbsolute();
            DevDebugConfig.toggle(option.key());
            // Re-express the export path when its absolute/relative mode is switched.
            if ("exportAbsolute".equals(option.key())) {
                convertExportPath(toAbsolute);
            }
        }
        // Relabels the rows right away instead of waiting for the next frame's sync.
        updateRows();
    }

    /** Show a short warning in the player's action bar. */
    private static void warnPlayer(String langKey) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.m_5661_(Component.m_237115_(langKey), true);
        }
    }

    /**
     * Rewrite the export path when its mode toggles: absolute = game dir +
     * relative; relative = absolute made game-dir-relative when possible.
     * A path that cannot be relativized stays absolute, and an unparseable
     * value is left untouched.
     */
    private void convertExportPath(boolean toAbsolute) {
        String current = DevDebugConfig.getString("exportPath").trim();
        // An empty path is left empty, so it is never turned into the game directory.
        if (current.isEmpty()) {
            return;
        }
        try {
            Path path = Path.of(current);
            // The game dir is normalized so that relativize sees clean paths. For example, with
            // game dir /games/mc, /games/mc/export becomes "export". The game dir itself
            // relativizes to "", which is stored as ".".
            Path gameDir = Minecraft.m_91087_().f_91069_.toPath().normalize();
            if (toAbsolute) {
                // Switching to absolute with a path that is already absolute only normalizes it.
                // Switching to relative leaves a relative path as it is.
                Path resolved = path.isAbsolute() ? path : gameDir.resolve(path);
                DevDebugConfig.setString("exportPath", resolved.normalize().toString());
            } else if (path.isAbsolute()) {
                try {
                    String rel = gameDir.relativize(path).toString();
                    DevDebugConfig.setString("exportPath", rel.isEmpty() ? "." : rel);
                } catch (IllegalArgumentException ignored) {
                    // Cannot be made relative to the game dir: keep it absolute.
                }
            }
        } catch (Throwable ignored) {
            // Not a parseable path: leave it unchanged.
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maxScroll = Math.max(0, filtered.size() - visibleRows);
        // Scrolls one row per event, whatever the size of delta. A positive delta moves up, and a
        // delta of 0 changes nothing.
        int next = scrollOffset - (int) Math.signum(delta);
        scrollOffset = Math.max(0, Math.min(next, maxScroll));
        updateRows();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(gui);
        // Rows are re-read every frame, so a value changed outside this screen, such as the server's
        // answer, shows up without any click; a box the player is typing in keeps its text.
        updateRows();
        int innerPad = INNER_PAD;
        gui.m_280509_(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, 0xF01A1A1A);
        // Search header: the EditBox draws itself, so only the title and a separator line are painted here.
        gui.m_280509_(panelLeft, panelTop + innerPad * 2 + SEARCH_H,
                panelLeft + panelWidth, panelTop + innerPad * 2 + SEARCH_H + 1, 0xFF3A3A3A);
        gui.m_280430_(this.f_96547_, this.f_96539_, panelLeft + innerPad,
                panelTop + innerPad + 4, 0xFFFFFFFF);

        int listBottom = panelTop + panelHeight - 46;
        hoveredIndex = -1;
        for (int row = 0; row < visibleRows; row++) {
            int y = listTop + row * ROW_H;
            // Stops before a row that would cross into the hint area at the bottom.
            if (y + ROW_H > listBottom) {
                break;
            }
            int index = scrollOffset + row;
            if (index >= filtered.size()) {
                break;
            }
            boolean hovered = mouseX >= panelLeft && mouseX <= panelLeft + panelWidth
                    && mouseY >= y && mouseY < y + ROW_H;
            if (hovered) {
                // Stores the index into filtered, not the row number, so the hint lookup below can
                // use it directly.
                hoveredIndex = index;
            }
            // Hover highlight first, then alternating light and dark stripes for even and odd
            // rows.
            int bg = hovered ? 0x40FFFFFF : (row % 2 == 0 ? 0x20FFFFFF : 0x10000000);
            gui.m_280509_(panelLeft, y, panelLeft + panelWidth, y + ROW_H - 1, bg);
            Option option = filtered.get(index);
            if (option.header()) {
                // Fold header: ▾ when expanded, ▸ when folded away, followed by a rule line.
                String title = (isFolded(option.group()) ? "▸ " : "▾ ")
                        + Component.m_237115_(option.labelKey()).getString();
                gui.m_280488_(this.f_96547_, title,
                        panelLeft + innerPad, y + 7, 0xFF9FC7E8);
                // The rule line starts 6 px after the title and runs to the inner right edge.
                int lineX = panelLeft + innerPad + this.f_96547_.m_92895_(title) + 6;
                gui.m_280509_(lineX, y + ROW_H / 2, panelLeft + panelWidth - innerPad,
                        y + ROW_H / 2 + 1, 0x559FC7E8);
                continue;
            }
            gui.m_280430_(this.f_96547_, rowLabel(option), panelLeft + innerPad,
                    y + 7, labelColor(option));
        }

        // Scroll indicator along the list's right edge.
        if (filtered.size() > visibleRows) {
            int trackTop = listTop;
            int trackHeight = Math.min(visibleRows, filtered.size()) * ROW_H;
            // The bar is proportional with a 16 px minimum. For example, 7 rows (track 154 px)
            // over 20 entries gives 154 * 7 / 20 = 53 px.
            int barHeight = Math.max(16, trackHeight * visibleRows / filtered.size());
            int maxScroll = filtered.size() - visibleRows;
            // With 20 entries and 7 rows, maxScroll is 13, so at offset 13 the bar top sits 154 -
            // 53 = 101 px below the track top. Math.max only guards the division.
            int barTop = trackTop + (trackHeight - barHeight) * scrollOffset / Math.max(1, maxScroll);
            int barX = panelLeft + panelWidth - 4;
            gui.m_280509_(barX, trackTop, barX + 3, trackTop + trackHeight, 0x40000000);
            gui.m_280509_(barX, barTop, barX + 3, barTop + barHeight, 0xFF808080);
        }

        // Hint line: hovered option's description, or the global fallback.
        String hint = hoveredIndex >= 0 && hoveredIndex < filtered.size()
                ? Component.m_237115_(filtered.get(hoveredIndex).descKey()).getString()
                : Component.m_237115_("screen.sbw_addition.dev_debug.hint").getString();
        gui.m_280488_(this.f_96547_, hint, panelLeft + innerPad,
                panelTop + panelHeight - 42, 0xFFBFBFBF);

        // Called after the panel, rows and hint are painted, so anything it draws lands on top of
        // them.
        super.m_88315_(gui, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // When the superclass reports the click as handled, the row loop below is skipped.
        // Otherwise a click on a row's own button could toggle it a second time here.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        // Clicking anywhere on a row toggles it, not just on the button.
        for (int row = 0; row < visibleRows; row++) {
            int y = listTop + row * ROW_H;
            int index = scrollOffset + row;
            if (index >= filtered.size()) {
                break;
            }
            // Text rows are driven by their editor; clicking them must not toggle.
            if (filtered.get(index).text()) {
                // Clicking a text row falls through to the next rows and never reaches
                // onToggleRow.
                continue;
            }
            if (mouseX >= panelLeft && mouseX <= panelLeft + panelWidth
                    && mouseY >= y && mouseY < y + ROW_H) {
                // Header rows also land here, and onToggleRow folds or expands them.
                onToggleRow(row);
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_86600_() {
        if (searchBox != null) {
            searchBox.m_94120_();
        }
    }

    @Override
    public boolean m_7043_() {
        return true;
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new DevDebugConfigScreen());
    }
}

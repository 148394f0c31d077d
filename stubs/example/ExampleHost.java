// Stand-in for Forge's mod loader and the game launcher: boots every mod on the class path, runs an integrated server and one client in this JVM.
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

public final class ExampleHost {
    public static final GameProfile OWNER = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
    private static final Pattern TOML_STRING = Pattern.compile("(\\w+)\\s*=\\s*[\"']([^\"']*)[\"'].*");
    public static IntegratedServer server;
    public static ServerPlayer player;
    private static boolean booted;

    private ExampleHost() {
    }

    /** Mod loading: mods.toml + @Mod classes -> ModList, construct mods, subscribers, registries, configs, setup events. Once per JVM. */
    public static void boot(Path gameDir) throws Exception {
        if (booted) return;
        booted = true;
        FMLPaths.setGameDir(gameDir);
        Minecraft mc = new Minecraft(gameDir.toFile());
        ClassLoader cl = ExampleHost.class.getClassLoader();
        Map<String, ModContainer> mods = ModList.get().mods;
        for (URL url : Collections.list(cl.getResources("META-INF/mods.toml"))) readModsToml(url, mods);
        Set<String> declared = Set.copyOf(mods.keySet());
        Set<Class<?>> modClasses = new LinkedHashSet<>(), subscribers = new LinkedHashSet<>();
        // Only folder class-path roots are scanned, so @Mod classes packed in jars are never
        // constructed, unlike Forge, which scans mod jars.
        for (URL root : Collections.list(cl.getResources("")))
            if (root.getProtocol().equals("file")) scan(Path.of(root.toURI()), cl, modClasses, subscribers);
        List<Class<?>> order = new ArrayList<>(modClasses);
        order.sort(Comparator.comparing(c -> declared.contains(modId(c)))); // stand-in libraries first, the mods.toml mods after them
        for (Class<?> c : order) {
            ModContainer container = mods.computeIfAbsent(modId(c), id -> new ModContainer(id, "0"));
            ModLoadingContext.get().setActiveContainer(container);
            try {
                container.mod = c.getDeclaredConstructor().newInstance();
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof Exception x ? x : e;
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
        }
        for (Class<?> c : subscribers) {
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (!Arrays.asList(s.value()).contains(FMLEnvironment.dist)) continue;
            (s.bus() == Mod.EventBusSubscriber.Bus.MOD ? mods.get(s.modid()).getEventBus() : MinecraftForge.EVENT_BUS).register(c);
        }
        net.minecraft.world.level.block.Blocks.BUILT_IN.forEach(ForgeRegistries.BLOCKS::register); // vanilla's bootstrap: its blocks come first
        for (IForgeRegistry<?> registry : ForgeRegistries.ALL) postToMods(new RegisterEvent(registry));
        // Every config a mod registered loads here at boot, server ones included, where Forge
        // loads server configs per world as that server starts.
        mods.values().forEach(m -> m.configs.forEach(ModConfig::load));
        // Setup events reach each mod in turn on this thread; Forge hands common and client setup
        // to mods in parallel on worker threads.
        postToMods(new FMLCommonSetupEvent());
        postToMods(new FMLClientSetupEvent());
        postToMods(new RegisterKeyMappingsEvent(mc.f_91066_));
        postToMods(new EntityRenderersEvent.RegisterRenderers());
    }

    /** Starts the integrated server owned by "Dev" over the world folder. */
    public static IntegratedServer startServer(Path worldDir) {
        server = new IntegratedServer(worldDir, OWNER);
        ServerLifecycleHooks.currentServer = server;
        Minecraft.m_91087_().singleplayerServer = server;
        server.loadResources();
        // Starting comes first here, where Forge posts ServerAboutToStartEvent before it.
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** The local client joins the server: ServerPlayer + ClientLevel/LocalPlayer with the same id, entity mirroring, channel binding. */
    public static ServerPlayer login() {
        Minecraft mc = Minecraft.m_91087_();
        player = server.addPlayer(OWNER);
        ClientLevel level = new ClientLevel(server.m_129783_().m_46472_());
        LocalPlayer local = new LocalPlayer(level, OWNER);
        copyPose(player, local);
        level.m_7967_(local);
        for (Entity e : server.m_129783_().entities()) mirror(e, level);
        mc.f_91073_ = level;
        mc.f_91074_ = local;
        mc.connection = player.f_8906_;
        SimpleChannel.localPlayer = player;
        server.clientMirror = e -> mirror(e, level);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
        return player;
    }

    /** n game ticks: server tick (START, tick, END), then client tick (packets held for the client, START, screen/sounds and client level, END). */
    public static void tick(int n) {
        Minecraft mc = Minecraft.m_91087_();
        // Server and client tick in lockstep on this one thread, whereas in the game the
        // integrated server ticks on its own thread at its own pace.
        for (int i = 0; i < n; i++) {
            if (server != null) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
                server.tickServer();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            }
            SimpleChannel.deliverToClient();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            mc.tick();
            if (mc.f_91073_ != null) mc.f_91073_.tickEntities();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** One rendered frame: the game renderer picks what the camera looks at, the level stages are posted (the pose stack
     *  holds the camera rotation), then the HUD; returns the HUD's drawing context. */
    public static GuiGraphics renderFrame(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91063_.m_109087_(partialTick);
        // Only these two stages are posted, where Forge posts one event for each stage of the
        // frame, from the sky to the end of the level.
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_SKY, RenderLevelStageEvent.Stage.AFTER_PARTICLES)) {
            PoseStack pose = new PoseStack();
            pose.m_252781_(new Quaternionf(mc.f_91063_.m_109153_().m_253121_()).conjugate());
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, partialTick));
        }
        GuiGraphics gui = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui));
        return gui;
    }

    /** One key press and release: to the open screen, or clicks each active mapping on that key; InputEvent.Key both times. */
    public static void pressKey(int glfwKey, boolean shift) {
        Minecraft mc = Minecraft.m_91087_();
        int mods = shift ? GLFW.GLFW_MOD_SHIFT : 0;
        if (shift) InputConstants.HELD_KEYS.add(GLFW.GLFW_KEY_LEFT_SHIFT);
        InputConstants.HELD_KEYS.add(glfwKey);
        List<KeyMapping> pressed = new ArrayList<>();
        if (mc.f_91080_ != null) mc.f_91080_.m_7933_(glfwKey, 0, mods);
        else for (KeyMapping km : mc.f_91066_.f_92059_)
            if (km.getKey().m_84868_() == InputConstants.Type.KEYSYM && km.getKey().m_84873_() == glfwKey
                    && km.getKeyConflictContext().isActive() && km.getKeyModifier().isActive(km.getKeyConflictContext())) {
                km.click();
                km.down = true;
                pressed.add(km);
            }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(glfwKey, 0, GLFW.GLFW_PRESS, mods));
        InputConstants.HELD_KEYS.remove(glfwKey);
        InputConstants.HELD_KEYS.remove(GLFW.GLFW_KEY_LEFT_SHIFT);
        pressed.forEach(km -> km.down = false);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(glfwKey, 0, GLFW.GLFW_RELEASE, mods));
    }

    /** The local client leaves: PlayerLoggedOutEvent, LoggingOut, player removed, client state cleared. */
    public static void logout() {
        if (player == null) return;
        Minecraft mc = Minecraft.m_91087_();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.f_91074_));
        server.removePlayer(player);
        server.clientMirror = null;
        SimpleChannel.localPlayer = null;
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        mc.connection = null;
        player = null;
    }

    public static void stopServer() {
        if (server == null) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        logout();
        ServerLifecycleHooks.currentServer = null;
        Minecraft.m_91087_().singleplayerServer = null;
        // No ServerStoppedEvent follows, where Forge posts one once the server has stopped.
        server = null;
    }

    public static void main(String[] args) throws Exception {
        Path game = Files.createTempDirectory("example-host-");
        boot(game);
        System.out.println("Game folder " + game);
        ModList.get().mods.values().forEach(m -> System.out.println("Mod " + m.getModId() + " " + m.getModInfo().getVersion()
                + (m.mod == null ? "" : " (" + m.mod.getClass().getName() + ")") + ", configs " + m.configs.stream().map(ModConfig::getFileName).toList()));
        for (IForgeRegistry<?> r : ForgeRegistries.ALL)
            System.out.println("Registered " + r.getRegistryName() + ": " + r.getKeys().stream().filter(k -> !k.m_135827_().equals("minecraft")).toList());
        IntegratedServer s = startServer(game.resolve("saves").resolve("world"));
        ServerPlayer p = login();
        tick(5);
        System.out.println("Server started, " + p.m_36316_().getName() + " logged in as entity " + p.m_19879_() + ", 5 ticks run");
        System.out.println("Game rules: " + s.m_129900_().all());
        for (SimpleChannel c : NetworkRegistry.CHANNELS) System.out.println("Channel " + c.name + " v" + c.version + ": " + c.messageTypes());
        System.out.println("Packets sent to " + p.m_36316_().getName() + ": " + SimpleChannel.SENT.getOrDefault(p, List.of()).stream().map(o -> o.getClass().getSimpleName()).toList());
        System.out.println("Key mappings: " + Arrays.toString(Minecraft.m_91087_().f_91066_.f_92059_));
        stopServer();
        System.out.println("Server stopped");
    }

    private static void postToMods(Event event) {
        for (ModContainer m : ModList.get().mods.values()) m.getEventBus().post(event);
    }

    private static String modId(Class<?> c) {
        return c.getAnnotation(Mod.class).value();
    }

    private static void copyPose(Entity from, Entity to) {
        Vec3 p = from.m_20182_();
        to.m_20234_(from.m_19879_());
        to.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        to.m_146922_(from.m_146908_());
    }

    /** Copies a new server entity into the client level (same id and position); types without a factory (players) are skipped. */
    private static void mirror(Entity e, ClientLevel level) {
        Entity copy = e.m_6095_().m_20615_(level);
        if (copy == null) return;
        copyPose(e, copy);
        e.m_20088_().linkTo(copy.m_20088_());
        level.m_7967_(copy);
    }

    /** Each [[mods]] block's modId and version (Forge's default "1" when absent). */
    private static void readModsToml(URL url, Map<String, ModContainer> mods) throws Exception {
        List<Map<String, String>> blocks = new ArrayList<>();
        Map<String, String> block = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.strip();
                Matcher m = TOML_STRING.matcher(line);
                if (line.equals("[[mods]]")) blocks.add(block = new HashMap<>());
                else if (line.startsWith("[")) block = null;
                else if (block != null && m.matches()) block.putIfAbsent(m.group(1), m.group(2));
            }
        }
        for (Map<String, String> b : blocks)
            if (b.containsKey("modId")) mods.put(b.get("modId"), new ModContainer(b.get("modId"), b.getOrDefault("version", "1")));
    }

    /** Finds @Mod / @Mod.EventBusSubscriber classes under a class-path folder without initialising them. */
    private static void scan(Path root, ClassLoader cl, Set<Class<?>> modClasses, Set<Class<?>> subscribers) throws Exception {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(f -> f.toString().endsWith(".class")).toList();
        }
        for (Path f : files) {
            if (!new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains("Lnet/minecraftforge/fml/common/Mod")) continue;
            String name = root.relativize(f).toString().replace(File.separatorChar, '.');
            Class<?> c;
            try {
                c = Class.forName(name.substring(0, name.length() - ".class".length()), false, cl);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            if (c.isAnnotationPresent(Mod.class)) modClasses.add(c);
            if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(c);
        }
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft: the client singleton holding plain client state set by the host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public final File f_91069_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public HitResult f_91077_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    /** Only null-checked by the mod ("connected"); the host sets it on login. */
    public Object connection;
    public IntegratedServer singleplayerServer;
    public final Window window = new Window(854, 480, 2.0);
    public SoundManager soundManager;
    /** Client assets: every class-path root holding assets/, as one pack. */
    public ResourceManager resourceManager = new MultiPackResourceManager("assets").add("mod_resources", MultiPackResourceManager.classPathRoots("assets"));
    public final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(f_91062_);
    public final RenderBuffers renderBuffers = new RenderBuffers();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        this.soundManager = new SoundManager(resourceManager);
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    /** setScreen: closes the old screen, opens the new one and runs its init at the window's GUI-scaled size. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Stand-in client tick for the parts owned here: ticks the open screen and the sound manager. */
    public void tick() {
        if (f_91080_ != null) f_91080_.m_86600_();
        if (soundManager != null) soundManager.tick();
    }

    public IntegratedServer m_91092_() { return singleplayerServer; }
    public boolean m_91091_() { return singleplayerServer != null; }
    public Object m_91403_() { return connection; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public Window m_91268_() { return window; }
    public SoundManager m_91106_() { return soundManager; }
    public ResourceManager m_91098_() { return resourceManager; }
}

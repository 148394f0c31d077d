// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundEngine: no audio engine exists here (type only).
package net.minecraft.client.sounds;

public class SoundEngine { }

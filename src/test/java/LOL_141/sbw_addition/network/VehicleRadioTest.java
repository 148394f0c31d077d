/*
 * Tests the vehicle radio from key press to sound. Pressing K on the client while riding sends a
 * VehicleRadioPacket to the server, which relays it to every player in the level;
 * SimpleChannel.SENT records the relays for each player, and the client starts or stops a sound
 * with the RADIO id. Each test calls rideVehicle first, which sets the shared fields and mounts
 * both sides on a supply station entity used as the vehicle. The tests also cover the radioEnabled
 * game rule, which stops radios and refuses requests, and the client's disableRadio toggle, which
 * silences playback without changing what the server relays.
 */
package LOL_141.sbw_addition.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LOL_141.sbw_addition.TestGame;
import LOL_141.sbw_addition.client.ClientFeatures;
import LOL_141.sbw_addition.init.ModEntities;
import LOL_141.sbw_addition.init.ModGameRules;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import example.ExampleHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The vehicle radio: K while riding, the radioEnabled rule and the client's disableRadio toggle, through the channel. */
class VehicleRadioTest {

    /**
     * Sound location used by radios() to pick the radio sounds out of everything playing.
     */
    private static final ResourceLocation RADIO = new ResourceLocation("sbw_addition", "radio");

    /**
     * Set by rideVehicle: the riding player, a second player in the same level, and the ridden
     * entity.
     */
    private ServerPlayer player;
    private ServerPlayer other;
    private Entity vehicle;

    @AfterEach
    void reset() {
        ClientFeatures.set("disableRadio", false);
        ExampleHost.stopServer();
        ExampleHost.tick(1); // the client drops the radios of the level it left
    }

    /** A fresh world with a second player, and the local player riding a vehicle on both sides. */
    private void rideVehicle() {
        player = TestGame.newWorld();
        ServerLevel level = ExampleHost.server.m_129783_();
        other = ExampleHost.server.addPlayer(new GameProfile(UUID.randomUUID(), "Other"));
        vehicle = ModEntities.SUPPLY_STATION.get().m_20615_(level);
        level.m_7967_(vehicle);
        Minecraft mc = Minecraft.m_91087_();
        // Both the server player and the client player have to ride, each on their own side's copy
        // of the entity.
        assertTrue(player.m_20329_(vehicle));
        assertTrue(mc.f_91074_.m_20329_(mc.f_91073_.m_6815_(vehicle.m_19879_())));
    }

    private static void pressK() {
        ExampleHost.pressKey(GLFW.GLFW_KEY_K, false);
        // One tick lets the client handle the key and the resulting packets.
        ExampleHost.tick(1);
    }

    private static List<SoundInstance> radios() {
        // Reads the sounds the client is playing now and keeps those whose location is RADIO.
        return Minecraft.m_91087_().m_91106_().playing.stream().filter(s -> s.m_7904_().equals(RADIO)).toList();
    }

    private static <T> List<T> sent(ServerPlayer p, Class<T> type) {
        // Packets the channel sent to the player, narrowed to one type; a player with nothing
        // recorded gives an empty list.
        return SimpleChannel.SENT.getOrDefault(p, List.of()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    private void assertRelayed(ServerPlayer p, boolean on) {
        List<VehicleRadioPacket> got = sent(p, VehicleRadioPacket.class);
        assertTrue(!got.isEmpty());
        // Only the newest relay is checked, so earlier relays in the same test do not affect the
        // result.
        VehicleRadioPacket last = got.get(got.size() - 1);
        assertEquals(vehicle.m_19879_(), last.vehicleId);
        assertEquals(on, last.on);
    }

    @Test
    void kWhileRidingTurnsTheRadioOnForTheLevelsPlayersAndKAgainOff() {
        rideVehicle();
        pressK();
        assertRelayed(player, true);
        assertRelayed(other, true);
        assertEquals(1, radios().size());
        SoundInstance sound = radios().get(0);
        assertTrue(sound.m_7775_());
        // The sound starts at the vehicle's x position.
        assertEquals(vehicle.m_20185_(), sound.m_7772_());

        // The sound follows the vehicle's client copy.
        Minecraft.m_91087_().f_91073_.m_6815_(vehicle.m_19879_()).m_6034_(5, 70, 9);
        ExampleHost.tick(1);
        assertEquals(70.0, sound.m_7780_());

        pressK();
        assertRelayed(player, false);
        assertRelayed(other, false);
        assertTrue(radios().isEmpty());
    }

    @Test
    void aPlayerWhoLogsInHearsTheRadiosThatAreOn() {
        rideVehicle();
        pressK();
        ExampleHost.logout();
        ServerPlayer again = ExampleHost.login();
        // After logging in again, the player is sent exactly one radio packet, for this vehicle.
        assertEquals(List.of(vehicle.m_19879_()), sent(again, VehicleRadioPacket.class).stream().map(p -> p.vehicleId).toList());
        ExampleHost.tick(1);
        assertEquals(1, radios().size());
    }

    @Test
    void requestsForAVehicleTheSenderDoesNotRideAreDropped() {
        rideVehicle();
        Entity parked = ModEntities.SUPPLY_STATION.get().m_20615_(ExampleHost.server.m_129783_());
        ExampleHost.server.m_129783_().m_7967_(parked);
        // The sender does not ride this parked entity, so the request is dropped.
        NetworkHandler.sendToServer(new VehicleRadioPacket(parked.m_19879_(), true));
        // After dismounting, a request for the former vehicle is dropped too; nothing reaches the
        // other player and nothing plays.
        player.m_8127_();
        NetworkHandler.sendToServer(new VehicleRadioPacket(vehicle.m_19879_(), true));
        assertTrue(sent(other, VehicleRadioPacket.class).isEmpty());
        assertTrue(radios().isEmpty());
    }

    @Test
    void withTheRuleOffRequestsAreRefusedAndPlayingRadiosStop() {
        rideVehicle();
        pressK();
        assertEquals(1, radios().size());

        // Setting the rule from its text form also tells clients at once: the other player gets
        // enabled = false and the radio stops without a tick.
        ExampleHost.server.m_129900_().m_46170_(ModGameRules.RULE_RADIO_ENABLED).m_46365_("false", ExampleHost.server);
        assertEquals(false, sent(other, RadioEnabledPacket.class).get(0).enabled);
        assertTrue(radios().isEmpty());
        ExampleHost.tick(1);
        assertTrue(radios().isEmpty());

        pressK();
        NetworkHandler.sendToServer(new VehicleRadioPacket(vehicle.m_19879_(), true));
        assertRelayed(other, true); // only the relay from before the rule went off
        // Exactly one relay in total, so neither the key press nor the direct request after the
        // rule change was relayed.
        assertEquals(1, sent(other, VehicleRadioPacket.class).size());
        assertTrue(radios().isEmpty());

        // The server forgot the radio: a player logging in is told of none.
        ExampleHost.server.m_129900_().m_46170_(ModGameRules.RULE_RADIO_ENABLED).m_46365_("true", ExampleHost.server);
        ExampleHost.logout();
        assertTrue(sent(ExampleHost.login(), VehicleRadioPacket.class).isEmpty());
    }

    @Test
    void withDisableRadioOnTheClientPlaysNothing() {
        rideVehicle();
        // The server still relays to the player, but the client plays nothing, even two ticks
        // later.
        ClientFeatures.set("disableRadio", true);
        NetworkHandler.sendToServer(new VehicleRadioPacket(vehicle.m_19879_(), true));
        assertRelayed(player, true);
        assertTrue(radios().isEmpty());
        ExampleHost.tick(2);
        assertTrue(radios().isEmpty());

        // Turning the toggle on also silences a radio already playing; off again, it plays.
        ClientFeatures.set("disableRadio", false);
        ExampleHost.tick(1);
        assertEquals(1, radios().size());
        ClientFeatures.set("disableRadio", true);
        ExampleHost.tick(1);
        assertTrue(radios().isEmpty());
    }
}

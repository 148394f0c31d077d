/*
 * Starts a fresh world and checks in one test that the mod is loaded and that its registrations
 * took effect: item, entity and sound entries, game rule defaults, the network channel, and the
 * key mappings in the client's key list.
 */
package LOL_141.sbw_addition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LOL_141.sbw_addition.init.ModGameRules;
import LOL_141.sbw_addition.init.ModKeyMappings;
import LOL_141.sbw_addition.network.NetworkHandler;

import java.util.List;

import example.ExampleHost;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class ModBootTest {

    @Test
    void theModLoadsAndRegistersItsParts() {
        // Boots the mod once per JVM and then gives a new world with the local player logged in,
        // so the rule values checked below are defaults.
        TestGame.newWorld();
        ResourceLocation station = new ResourceLocation("sbw_addition", "ammo_supply_station");
        assertTrue(ModList.get().isLoaded("sbw_addition"));
        assertTrue(ForgeRegistries.ITEMS.containsKey(station));
        assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(station));
        assertTrue(ForgeRegistries.SOUND_EVENTS.containsKey(new ResourceLocation("sbw_addition", "radio")));

        GameRules rules = ExampleHost.server.m_129900_();
        // A new world has the radio and sight rules on and the vehicle combat rule off.
        assertTrue(rules.m_46207_(ModGameRules.RULE_RADIO_ENABLED));
        assertTrue(rules.m_46207_(ModGameRules.RULE_SIGHT_ALLOWED));
        assertEquals(false, rules.m_46207_(ModGameRules.RULE_VEHICLE_COMBAT));

        assertEquals(new ResourceLocation("sbw_addition", "vehicle_radio"), NetworkHandler.CHANNEL.name);
        assertEquals("1.0.0", NetworkHandler.PROTOCOL_VERSION);
        // Seven message types are registered on the channel, so adding or removing a packet
        // changes this number.
        assertEquals(7, NetworkHandler.CHANNEL.messageTypes().size());

        // Copies the client options array from f_92059_. Each of the nine mappings must be in it,
        // which shows the key registration listener ran.
        List<?> keys = List.of(Minecraft.m_91087_().f_91066_.f_92059_);
        assertEquals(9, ModKeyMappings.all().length);
        for (Object key : ModKeyMappings.all()) assertTrue(keys.contains(key));
    }
}
